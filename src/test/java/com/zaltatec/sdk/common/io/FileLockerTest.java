package com.zaltatec.sdk.common.io;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.stream.Stream;

@RunWith(RobolectricTestRunner.class)
public class FileLockerTest {
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    @Test
    public void secondLockerWaitsItsTimeoutThenGetsTheFileAfterClose() throws Exception {
        String path = new File(tmp.getRoot(), "sdk.lock").getPath();
        FileLocker first = new FileLocker(path);
        // Two lockers on one path in one process: the second must still be refused while the first
        // holds the lock.
        FileLocker second = new FileLocker(path);
        assertTrue(first.tryLock(0));
        assertTrue(first.isLocked());

        long start = System.currentTimeMillis();
        assertFalse(second.tryLock(150));
        long waited = System.currentTimeMillis() - start;
        // The upper bound catches a wait that ignores the timeout.
        assertTrue("waited " + waited, waited >= 150 && waited < 2000);
        assertFalse(second.isLocked());
        // a timeout of 0 makes one attempt only
        assertFalse(second.tryLock(0));

        first.close();
        assertFalse(first.isLocked());
        // After close, a single attempt is enough.
        assertTrue(second.tryLock(0));
        assertTrue(second.isLocked());
        second.close();
    }

    @Test
    public void unlockReleasesTheLockAndCloseLeavesNoDescriptorOpen() throws Exception {
        File file = new File(tmp.getRoot(), "sdk.lock");
        FileLocker locker = new FileLocker(file.getPath());
        assertTrue(locker.lock());
        assertTrue(locker.unlock());
        assertFalse(locker.isLocked());
        FileLocker other = new FileLocker(file.getPath());
        // A fresh locker succeeds at once, so unlock really released the lock.
        assertTrue(other.tryLock(0));
        other.close();

        locker.close();
        // Descriptor links under /proc/self/fd point at the resolved path, and the temporary
        // folder may sit behind a symlink.
        Path real = file.toPath().toRealPath();
        try (Stream<Path> descriptors = Files.list(Paths.get("/proc/self/fd"))) {
            // After close, no descriptor of this process still refers to the lock file.
            assertEquals(0, descriptors.filter(fd -> {
                try {
                    return Files.readSymbolicLink(fd).equals(real);
                } catch (IOException e) {
                    return false;
                }
            }).count());
        }
    }
}
