/*
 * Lazily parses the key/value pairs of <setting> elements into a map and answers path, server and
 * flag queries from it. The XML comes from a packaged file, or from the debug module's assets
 * directory when debug mode is on and that file exists. getSetting loads the map on first use and
 * every getter goes through it, so attach must have set the context first. The typed getters add
 * defaults: a cache path filled in with the package name, an apk path, and boolean flags that are
 * true only for the text "true".
 */
package com.zaltatec.sdk.common.ini;

import android.content.Context;

import com.zaltatec.sdk.common.app.IApplicationModule;
import com.zaltatec.sdk.common.app.ServiceModule;
import com.zaltatec.sdk.common.debug.DebugModule;
import com.zaltatec.sdk.common.log.Xlog;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.HashMap;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserFactory;

public class LocalSetting extends ServiceModule {
    public static final String SERVICE_NAME = "LocalSetting";
    private static final String TAG = "LocalSetting";
    private static final String SETTING_FILE = "lebian/localSettings.xml";

    /**
     * Null until the first getSetting; readSettings assigns it before parsing, so after any
     * attempt it is non-null and a failed parse is not retried.
     */
    private HashMap<String, String> mSettings;
    private Context context;

    @Override
    public void attach(IApplicationModule app) {
        super.attach(app);
        this.context = app.getContext();
    }

    /** 获取存储游戏资源的路径 */
    public String getGameCachePath() {
        String gameCachePath = getSetting("game_cache_path");
        if (gameCachePath == null) {
            // Example: with no setting and package com.example.game, the result is
            // "Android/data/com.example.game/files"; a configured value containing %s is filled in
            // the same way.
            gameCachePath = "Android/data/%s/files";
        }
        if (gameCachePath.contains("%s")) {
            gameCachePath = String.format(gameCachePath, context.getPackageName());
        }
        return gameCachePath;
    }

    /** 获取安装游戏文件时，apk解压的相对路径 */
    public String getGameApkPath() {
        String gameApkPath = getSetting("game_apk_path");
        if (gameApkPath == null) {
            gameApkPath = "assets/";
        }
        return gameApkPath;
    }

    /**
     * Loads on first use. Synchronized, so a second thread waits for the first parse to finish.
     */
    protected synchronized String getSetting(String key) {
        if (mSettings == null) {
            readSettings(context);
        }
        if (mSettings != null) {
            return mSettings.get(key);
        }
        return null;
    }

    private void readSettings(Context context) {
        mSettings = new HashMap<String, String>();
        try {
            InputStream is = getSettingInputStreamForDebug();
            if (is == null)
                is = context.getAssets().open(SETTING_FILE);
            XmlPullParserFactory factory = XmlPullParserFactory.newInstance();
            XmlPullParser xpp = factory.newPullParser();
            xpp.setInput(is, "UTF-8");
            int eventType = xpp.getEventType();
            String attrKey, attrValue;
            while (eventType != xpp.END_DOCUMENT) {
                if (eventType == xpp.START_DOCUMENT) {
                } else if (eventType == xpp.START_TAG) {
                    if (xpp.getName().equals("setting")) {
                        attrKey = xpp.getAttributeValue(null, "key");
                        attrValue = xpp.getAttributeValue(null, "value");
                        // A later duplicate key overwrites an earlier one, and a missing attribute
                        // is stored as null.
                        mSettings.put(attrKey, attrValue);
                    }
                }
                eventType = xpp.next();
            }
            is.close();
        } catch (Exception e) {
            // Any failure is logged, and the map keeps the entries parsed before it.
            Xlog.e(TAG, "parse settings error", e);
        }
    }

    /** 获取通用接口服务器的地址 */
    public String getGeneralApiServer() {
        return getApiServer("api_server_general");
    }

    private String getApiServer(String key) {
        String value = getSetting(key);
        if (value != null) value = value.trim();
        // Trimmed first; a blank value means no server configured, so null is returned.
        return "".equals(value) ? null : value;
    }

    private InputStream getSettingInputStreamForDebug() throws IOException {
        DebugModule debugModule = getService("DebugModule");
        if (!debugModule.isDebugMode()) {
            return null;
        }
        File file = new File(debugModule.getAssetsDir(), SETTING_FILE);
        if (file.isFile()) {
            return new FileInputStream(file);
        }
        return null;
    }

    //获取是否从zip包读取资源
    public boolean isDownloadFromZip() {
        // Defaults to true, so an absent or blank entry means resources are read from the zip.
        return getBooleanSetting("streaming_download_from_zip",true);
    }

    public boolean getBooleanSetting(String key) {
        return getBooleanSetting(key,false);
    }

    public boolean getBooleanSetting(String key,boolean defaultValue) {
        // Lowercases the key because getSetting matches keys exactly; only "true" in any letter
        // case yields true.
        if (key != null) key = key.toLowerCase();
        String value = getSetting(key);
        if (value == null || "".equals(value.trim()))
            return defaultValue;
        return "true".equalsIgnoreCase(value);
    }

    public boolean isMultiObbOrPak(){
        return getBooleanSetting("streaming_multi_obb_pak");
    }
    public String getExternalFilesPakDir(){
        return getSetting("streaming_external_files_pak_dir");
    }
    public String getPakAssetDir(){
        return getSetting("streaming_pak_asset_dir");
    }

    public boolean isDlopenRename(){
        boolean needDlopenRename = getBooleanSetting("compat_dl_rename");
        // Logged on every call, not only once.
        Xlog.i(TAG, "compat dl rename:" + needDlopenRename);
        return needDlopenRename;
    }

}
