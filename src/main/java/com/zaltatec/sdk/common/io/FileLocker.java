package com.zaltatec.sdk.common.io;

import com.zaltatec.sdk.common.log.Xlog;

import java.io.File;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.nio.channels.FileChannel;
import java.nio.channels.FileLock;
import java.nio.channels.OverlappingFileLockException;

/**
 * Holds one advisory lock on a file through a RandomAccessFile, its channel and the FileLock;
 * close() releases all three, lock first.
 */
public class FileLocker {

    private static final String TAG = "FileLocker";

    /**
     * Sleep between tryLock attempts, in milliseconds.
     */
    private static final long RETRY_INTERVAL = 10;
    private final File lockFile;

    private RandomAccessFile randomAccessFile;
    private FileChannel fileChannel;
    private FileLock fileLock;

    public FileLocker(String lockFileName) {
        this.lockFile = new File(lockFileName);

    }

    /**
     * Lock a file, try until timeout
     *
     * @param timeoutMillis max lock time in millis,
     * @return true, if success to lock, otherwise false.
     */
    public boolean tryLock(long timeoutMillis) {
        if (!initLockFile()) {
            return false;
        }
        // On failure the opened file and channel are closed so a failed attempt holds no
        // descriptors.
        if (tryAcquireLock(timeoutMillis)) {
            return true;
        }
        close();
        return false;
    }

    /**
     * 打开锁文件及其通道
     * @return true, if the file and its channel were opened, otherwise false.
     */
    private boolean initLockFile() {
        try {
            this.randomAccessFile = new RandomAccessFile(lockFile, "rw");
            this.fileChannel = randomAccessFile.getChannel();
            return true;
        } catch (IOException e) {
            Xlog.e(TAG, "Failed to init lock file", e);
            close();
            return false;
        }
    }

    /**
     * Polls fileChannel.tryLock() every RETRY_INTERVAL ms until the timeout passes; an IOException,
     * or the lock being held by another locker in this process, counts as a failed attempt and is
     * retried. Always makes at least one attempt, and a timeout of 0 makes exactly one.
     */
    private boolean tryAcquireLock(long timeoutInMillis) {
        long startMillis = System.currentTimeMillis();
        do {
            try {
                fileLock = fileChannel.tryLock();
                if (fileLock != null) {
                    return true;
                }
            } catch (IOException | OverlappingFileLockException ignored) {
            }
            // if timeout is 0, then don't wait
            if (timeoutInMillis == 0) {
                break;
            }
            Xlog.i(TAG, "can not acquire lock, try again");
            try {
                Thread.sleep(RETRY_INTERVAL);
            } catch (InterruptedException e) {
                // Restores the interrupt flag so callers still see it, and gives up at once.
                Thread.currentThread().interrupt();
                return false;
            }
        } while (System.currentTimeMillis() - startMillis < timeoutInMillis);
        return false;
    }

    /**
     * Long.MAX_VALUE makes the wait effectively unbounded; startMillis subtraction cannot overflow
     * before then.
     */
    public boolean lock() {
        return tryLock(Long.MAX_VALUE);
    }

    /**
     * Releases in reverse order of acquisition and nulls each field, so calling it twice is
     * harmless.
     */
    public void close() {
        if (fileLock != null) {
            try {
                fileLock.release();
            } catch (IOException e) {
                Xlog.e(TAG, "Error releasing file lock", e);
            }
            fileLock = null;
        }
        if (fileChannel != null) {
            try {
                fileChannel.close();
            } catch (IOException e) {
                Xlog.e(TAG, "Error closing file channel", e);
            }
            fileChannel = null;
        }
        if (randomAccessFile != null) {
            try {
                randomAccessFile.close();
            } catch (IOException e) {
                Xlog.e(TAG, "Error closing random access file", e);
            }
            randomAccessFile = null;
        }
    }

    public boolean isLocked() {
        // A lock becomes invalid once released or its channel closes, so a non-null field alone is
        // not enough.
        return fileLock != null && fileLock.isValid();
    }

    @Override
    protected void finalize() throws Throwable {
        super.finalize();
        close();
    }

    /**
     * Opens the file and channel first when none is open and returns false if that fails; the
     * channel and file stay open afterwards until close().
     */
    public boolean unlock () {
        boolean result = fileChannel != null || initLockFile();
        if (!result) {
            return result;
        }
        if (fileLock!= null ) {
            try {
                fileLock.release();
            } catch (IOException e) {
                Xlog.e(TAG, e);
            }
            fileLock = null;
        }
        return true;
    }
}
