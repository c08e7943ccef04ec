package com.zaltatec.sdk.common.debug;

import com.zaltatec.sdk.common.app.ServiceModule;

import java.io.File;

/**
 * Debug mode is on while the folder "debug" exists under the app's external files dir. Checked on
 * every call, so creating the folder later turns debug mode on for the next reader.
 */
public class DebugModule extends ServiceModule {
    private static final String DEBUG_DIR = "debug";
    private static final String ASSETS_DIR = "assets";

    public boolean isDebugMode() {
        String dir = getDebugDir();
        // isDirectory, not exists: a plain file named "debug" does not turn debug mode on.
        return dir != null && new File(dir).isDirectory();
    }

    /**
     * The debug folder, or null when the app has no external files dir.
     */
    public String getDebugDir() {
        // getExternalFilesDir(null) can return null when shared storage is unavailable; every
        // getter passes that on as null.
        File externalDir = getContext().getExternalFilesDir(null);
        if (externalDir == null) {
            return null;
        }
        return new File(externalDir, DEBUG_DIR).getAbsolutePath();
    }

    /**
     * The "assets" folder inside the debug folder; settings files and SDK jars placed there replace
     * the bundled ones in debug mode.
     */
    public String getAssetsDir() {
        String dir = getDebugDir();
        // Only the path is built; the folder is neither created nor checked, so callers must test
        // that it exists.
        return dir == null ? null : new File(dir, ASSETS_DIR).getAbsolutePath();
    }
}
