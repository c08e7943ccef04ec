package com.zaltatec.sdk.common.lebian;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import android.app.Application;

import com.zaltatec.sdk.SdkTestSupport;
import com.zaltatec.sdk.must.LBSdkHelper;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.stream.Stream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

/**
 * The AssetManager module serving assets from the split zips its subclass names, registered in
 * the started SDK as a caller registers a module.
 */
@RunWith(RobolectricTestRunner.class)
public class AssetManagerTest {
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    @Before
    public void setUp() throws Exception {
        // Singletons are reset before the SDK starts, and again in tearDown, so a module
        // registered by one test never serves the next.
        SdkTestSupport.resetSingletons();
        Application app = RuntimeEnvironment.getApplication();
        LBSdkHelper helper = LBSdkHelper.getInstance(app);
        // The SDK is started for this process's name and attached before any module can be
        // registered on its application.
        helper.init(app.getApplicationInfo().processName);
        helper.attachBaseContext(app, app.getBaseContext());
    }

    @After
    public void tearDown() throws Exception {
        SdkTestSupport.resetSingletons();
    }

    /**
     * Writes a one-entry zip to a fresh temporary file and returns its path. Entry names keep the
     * "assets/" prefix that open() leaves off: "a.txt" is read from "assets/a.txt".
     */
    private String zip(String entry, String content) throws IOException {
        File file = tmp.newFile();
        try (ZipOutputStream zip = new ZipOutputStream(new FileOutputStream(file))) {
            zip.putNextEntry(new ZipEntry(entry));
            zip.write(content.getBytes("UTF-8"));
            zip.closeEntry();
        }
        return file.getPath();
    }

    /**
     * Each call registers a new module under the same service name, and getService returns the
     * latest one. That is why a test can register again partway through.
     */
    private AssetManager register(final String... splits) {
        LBSdkHelper.getApplication().registerServiceModule(AssetManager.SERVICE_NAME, new AssetManager() {
            @Override
            protected String[] onGetAssetSplitPath() {
                return splits;
            }
        });
        return (AssetManager) LBSdkHelper.getApplication().getService(AssetManager.SERVICE_NAME);
    }

    private static String read(InputStream in) throws IOException {
        // The stream is closed once read, so the test itself never holds an asset stream open.
        try (InputStream stream = in) {
            return new String(stream.readAllBytes(), "UTF-8");
        }
    }

    /** Whether this process holds the file open. */
    private static boolean isOpen(String path) throws IOException {
        // toRealPath is needed because the /proc/self/fd links point at resolved paths, and a
        // temporary path through a symlink would never match them. This check relies on Linux's
        // /proc.
        Path file = Paths.get(path).toRealPath();
        try (Stream<Path> fds = Files.list(Paths.get("/proc/self/fd"))) {
            return fds.anyMatch(fd -> {
                try {
                    return Files.readSymbolicLink(fd).equals(file);
                } catch (IOException e) {
                    return false;
                }
            });
        }
    }

    @Test
    public void assetComesFromTheSplitThatHasIt() throws Exception {
        AssetManager assets = register(zip("assets/a.txt", "first"), zip("assets/data/b.txt", "second"));
        assertEquals("second", read(assets.open("data/b.txt")));
        assertEquals("first", read(assets.open("a.txt")));
    }

    @Test
    public void missingAssetIsFileNotFound() throws Exception {
        // Three cases: a split without the entry, no splits, and a null split array. Each one must
        // end in FileNotFoundException.
        String[][] splits = {{zip("assets/a.txt", "first")}, {}, null};
        for (String[] split : splits) {
            AssetManager assets = register(split);
            try {
                assets.open("b.txt");
                fail();
            } catch (FileNotFoundException expected) {
                // expected
            }
        }
    }

    @Test
    public void aSplitThatCannotOpenClosesTheOthersAndThrows() throws Exception {
        String good = zip("assets/a.txt", "first");
        File bad = tmp.newFile();
        Files.write(bad.toPath(), "not a zip".getBytes("UTF-8"));
        // The unreadable split sits between two good ones, so one zip opens before the failure and
        // one is never reached.
        AssetManager assets = register(good, bad.getPath(), zip("assets/c.txt", "third"));
        try {
            assets.open("a.txt");
            fail();
        } catch (FileNotFoundException e) {
            fail("the open failure is thrown, not a missing asset");
        } catch (IOException expected) {
            // expected
        }
        // The split opened before the failure must have been closed again.
        assertFalse(isOpen(good));

        // the zips that opened stay open to serve later assets
        assets = register(good);
        read(assets.open("a.txt"));
        assertTrue(isOpen(good));
    }
}
