/*
 * Answers runtime questions about the current process and package. It reports whether this is the
 * app's main process and whether two marker files are present, each looked for among packaged
 * assets and then under DebugModule's debug folder. Answers are computed on first use and stored
 * in fields.
 */
package com.zaltatec.sdk.common.app;

import android.content.Context;
import android.os.Process;

import com.zaltatec.sdk.common.debug.DebugModule;
import com.zaltatec.sdk.common.log.Xlog;
import com.zaltatec.sdk.common.util.Utils;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;

public class RuntimeModule extends ServiceModule {
    public static final String SERVICE_NAME = "Runtime";
    protected static final String TAG = "RuntimeModule";
    private static final String RECORD_MODE_FILENAME = "assets/zmunity.small";
    private static final String ONLY_DOWNLOADING_FILENAME = "assets/lebian/zmdownload";


    /**
     * 0 means not yet known and 2 means confirmed main process. A false answer is never stored, so
     * the name comparison repeats on each call in another process.
     */
    private int mMainProcess;
    private String mProcessName;
    /**
     * Null until first checked; after that the true or false answer is kept, so a marker file
     * added later is not seen.
     */
    private Boolean isRecordPkg;
    private Boolean isOnlyDownload;

    public boolean isMainProcess() {
        if (mMainProcess > 0) {
            return 2 == mMainProcess;
        }
        Context context = getContext();

        if (mProcessName == null) {
            mProcessName = Utils.getProcessName(Process.myPid());
        }
        String processName = mProcessName;

        boolean mainProcess = processName != null && processName.equals(context.getApplicationInfo().processName);
        if (mainProcess) {
            mMainProcess = 2;
        }
        return mainProcess;
    }

    public boolean isRecordMode() {
        if (this.isRecordPkg != null) {
            return this.isRecordPkg;
        }
        boolean hasAsset = hasAsset(getContext(), RECORD_MODE_FILENAME);

        if (!hasAsset) {
            hasAsset = hasFileInDebugDir(RECORD_MODE_FILENAME);
        }

        this.isRecordPkg = hasAsset;
        return hasAsset;
    }

    public boolean isOnlyDownloading() {
        if (this.isOnlyDownload != null) {
            return this.isOnlyDownload;
        }
        boolean hasAsset = hasAsset(getContext(), ONLY_DOWNLOADING_FILENAME);

        if (!hasAsset) {
            hasAsset = hasFileInDebugDir(ONLY_DOWNLOADING_FILENAME);
        }

        this.isOnlyDownload = hasAsset;
        return hasAsset;
    }

    private boolean hasAsset(Context context, String filename) {
        // Asset paths are relative to the assets root, so "assets/lebian/zmdownload" is opened as
        // "lebian/zmdownload". A successful open proves the file exists, and the stream is closed
        // right away.
        filename = filename.replace("assets/", "");
        InputStream is = null;
        boolean hasFile = false;
        try {
            is = context.getAssets().open(filename);
            hasFile = true;
        } catch (IOException e) {
            // Ignore...
        }
        if (is != null) {
            try {
                is.close();
            } catch (IOException e) {
                Xlog.e(TAG, e);
            }
        }

        return hasFile;
    }

    private boolean hasFileInDebugDir(String filename) {
        DebugModule debugModule = getService("DebugModule");
        String dir = debugModule.getDebugDir();
        File file = null;
        if (dir != null) {
            // This lookup keeps the "assets/" prefix, for example <debug
            // dir>/assets/zmunity.small, and the path must be a regular file. A null debug dir
            // gives false.
            file = new File(dir, filename);
        }
        return file != null && file.isFile();

    }

}
