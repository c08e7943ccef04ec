/*
 * Loads key/value pairs from the <setting> elements of an XML file once, on the first lookup, and
 * answers typed queries from that map. read prefers the copy under the debug module's assets
 * directory when debug mode is on. Otherwise it falls back to the packaged asset, which needs the
 * context set in attach. getSetting retries a missing or empty key under its newer name from
 * KEY_MAP, and the boolean and int getters lowercase the key and apply defaults. After loading,
 * subclasses see a copy of the map through onDefaultValue and onReadEnd, and initialize reloads it
 * when debug mode was switched on after the first load.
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
import java.util.Map;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserFactory;

public class GlobalSettings extends ServiceModule {
    public static final String SERVICE_NAME = "GlobalSettings";

    private static final String TAG = "GlobalSettings";
    private static final String SETTING_FILE_IN_ASSETS = "lebian/globalSettings.xml";

    /**
     * Maps older key names to current ones and is consulted only when the older key is absent or
     * empty. Example: getSetting("use_bwbx") with no usable entry returns the value stored under
     * "use_streaming", or null if that is missing too.
     */
    private static HashMap<String,String> KEY_MAP = new HashMap<String,String>();
    static {
        KEY_MAP.put("use_bwbx","use_streaming");
        KEY_MAP.put("handle_assetmanager_bwbx","streaming_handle_assetmanager");
        KEY_MAP.put("show_loading_progress_bwbx","streaming_show_loading_progress");
        KEY_MAP.put("show_loading_after_download_missing_time","streaming_show_loading_after_download_missing_time");
        KEY_MAP.put("show_first_dialog_without_wifi_bwbx","streaming_show_first_dialog_without_wifi");
        KEY_MAP.put("show_first_dialog_always_bwbx","streaming_show_first_dialog_always");
        KEY_MAP.put("check_old_user_auto","streaming_check_old_user_auto");
        KEY_MAP.put("old_user_missing_condition","streaming_old_user_missing_condition");
        KEY_MAP.put("show_old_user_count","streaming_show_old_user_count");
        KEY_MAP.put("choose_by_user_bwbx","streaming_twiceload");
        KEY_MAP.put("twload_api_control","streaming_twload_api_control");
        KEY_MAP.put("choose_by_user_bwbx_force","streaming_twiceload_force");
        KEY_MAP.put("download_full_after_second_dialog_bwbx","streaming_download_full_after_second_dialog");
        KEY_MAP.put("show_dialog_network_weak_bwbx","streaming_network_weak");
        KEY_MAP.put("show_dialog_with_wifi_when_twload_bwbx","streaming_show_dialog_with_wifi_when_twload");
        KEY_MAP.put("second_dialog_interval_bwbx","streaming_second_dialog_interval");
        KEY_MAP.put("show_dialog_button_by_old_user","streaming_show_dialog_button_by_old_user");
        KEY_MAP.put("choose_by_user_bwbx_later","streaming_twiceload_later");
        KEY_MAP.put("show_dialog_without_wifi_when_lbres_later","streaming_show_dialog_without_wifi_when_twiceload_later");
        KEY_MAP.put("show_dialog_respatch_in_wifi","streaming_show_dailog_respatch_in_wifi");
        KEY_MAP.put("show_progress_in_downloading_animation","streaming_show_progress_in_downloading_animation");
        KEY_MAP.put("loading_local_res","streaming_load_local_res");
        KEY_MAP.put("missing_size_limit","streaming_missing_size_limit");
        KEY_MAP.put("bwbx_download_speed_limit","streaming_bwbx_download_speed_limit");
        KEY_MAP.put("bwbx_download_use_multi_thread","streaming_bwbx_download_use_multi_thread");
        KEY_MAP.put("start_check_privacy_permission","must_check_privacy");
        KEY_MAP.put("control_first_dialog_bwbx","streaming_control_first_dialog");
        KEY_MAP.put("show_bwbx_float_window","streaming_bwbx_float_window");


    }

    /**
     * Null means not loaded yet; read fills it once, and initialize sets it back to null to force
     * a reload.
     */
    private HashMap<String, String> mSettings;
    protected Context context;

    /**
     * Debug mode as it was when the map was loaded; initialize compares it with the current mode
     * to spot a later switch to debug mode.
     */
    private boolean debugModeOnRead;

    @Override
    public void attach(IApplicationModule app) {
        super.attach(app);
        // read opens the packaged asset through this context, so settings must not be read before
        // attach.
        context = app.getContext();
    }

    public boolean isBwbxSingleRequest(){
        return getBooleanSetting("streaming_bwbx_single_request");
    }

    /**
     * Lookup here matches the key exactly; only the typed getters lowercase it first. read runs on
     * every lookup but returns at once after the first load.
     */
    public String getSetting(String key) {
        read();
        String value = mSettings.get(key);
        if (value == null || "".equals(value)) {
            String newKey = KEY_MAP.get(key);
            if(newKey!=null){
                value = mSettings.get(newKey);
            }
        }
        return value;
    }

    public boolean getBooleanSetting(String key) {
        return getBooleanSetting(key, false);
    }

    protected synchronized void read() {
        // Makes loading one-shot: a failed or partial parse still leaves a non-null map, so it is
        // not retried until initialize clears it.
        if (mSettings != null) return;
        debugModeOnRead = ((DebugModule)getService("DebugModule")).isDebugMode();
        if (mSettings == null) {
            mSettings = new HashMap<String, String>();
        }

        InputStream is = null;
        try {
            is = getSettingInputStreamForDebug();
            if (is == null) {
                is = context.getAssets().open(SETTING_FILE_IN_ASSETS);
            }
            XmlPullParserFactory factory = XmlPullParserFactory.newInstance();
            XmlPullParser xpp = factory.newPullParser();
            xpp.setInput(is, "UTF-8");

            int eventType = xpp.getEventType();
            String attrKey;
            String attrValue;
            while (eventType != xpp.END_DOCUMENT) {
                // Only <setting> start tags count. A missing key or value attribute is stored as
                // null, and a later duplicate key overwrites an earlier one.
                if (eventType != xpp.START_DOCUMENT && eventType == xpp.START_TAG && xpp.getName().equals("setting")) {
                    attrKey = xpp.getAttributeValue(null, "key");
                    attrValue = xpp.getAttributeValue(null, "value");
                    mSettings.put(attrKey, attrValue);
                }
                eventType = xpp.next();
            }
        } catch (IOException e) {
            // Errors are logged and swallowed, and the map keeps whatever entries were parsed
            // before the failure.
            Xlog.e(TAG, "parse settings error", e);
        } catch (Exception e) {
            Xlog.e(TAG, "parse settings error", e);
        } finally {
            if (is != null) {
                try {
                    is.close();
                } catch (IOException ignored) {
                }
            }
        }

        // The hooks get a copy, so their changes never reach getSetting. onDefaultValue calls back
        // into getSetting on this thread; read is reentrant and returns early because mSettings is
        // already set.
        HashMap<String, String> shadowSettings = new HashMap<String, String>(mSettings);
        onDefaultValue(shadowSettings);
        onReadEnd(shadowSettings);
    }

    public String getResourceCdn() {
        String value = getSetting("streaming_resource_cdn");
        if (value != null) value = value.trim();
        // Trimmed first, so a blank or whitespace-only value becomes null and " value " becomes
        // "value".
        return "".equals(value) ? null : value;
    }

    public boolean getBooleanSetting(String key, boolean defaultValue) {
        if (key != null) key = key.toLowerCase();
        String value = getSetting(key);
        if (value == null || "".equals(value.trim())) return defaultValue;
        // Only the text "true", in any letter case, gives true; "1" or "yes" give false, and a
        // missing or blank value gives defaultValue.
        return "true".equalsIgnoreCase(value);
    }

    public int getIntSetting(String key){
        return getIntSetting(key,0);
    }

    public int getIntSetting(String key,int defaultValue) {
        if (key != null) {
            key = key.toLowerCase();
        }
        String value = getSetting(key);
        if (value == null) {
            return defaultValue;
        }else {
            if ("".equals(value.trim())) {
                return defaultValue;
            }
        }
        try {
            // The value is parsed without trimming, so " 5" fails like any non-number: the error
            // is logged and defaultValue is returned.
            return Integer.parseInt(value);
        } catch (NumberFormatException e) {
            Xlog.e(TAG, e);
        }
        return defaultValue;
    }



    private InputStream getSettingInputStreamForDebug() throws IOException {
        DebugModule debugModule = getService("DebugModule");
        // Null tells read to fall back to the packaged asset: either debug mode is off, or no file
        // exists at the same relative path under the debug assets directory.
        if (!debugModule.isDebugMode()) {
            return null;
        }
        File file = new File(debugModule.getAssetsDir(),SETTING_FILE_IN_ASSETS);
        if (file.isFile()) {
            return new FileInputStream(file);
        }
        return null;
    }




    /**
     * 是否使用lebian框架
     * @return
     */
    public boolean isUseLebian() {
        return getBooleanSetting("use_lebian", false);
    }

    /**
     * 是否使用streaming
     * @return
     */
    public boolean isUseStream(){
        return getBooleanSetting("use_streaming", false);
    }

    /**
     * 是否启动时检测隐私隐私权限
     * @return
     */
    public boolean isCheckPrivacy(){
        return getBooleanSetting("must_check_privacy", false);
    }

    public int getGameArea() {
        return getIntSetting("selected_area",0);
    }


    /**
     * 是否使用流式下载两次弹框
     * @return
     */
    public boolean isStreamTwiceload() {
        return getBooleanSetting("streaming_twiceload", false);
    }




    @Override
    public void initialize() {
        super.initialize();
        DebugModule debugModule = getService("DebugModule");
        // Reloads only if settings were loaded while debug mode was off, debug mode is on now, and
        // a debug settings file exists.
        if (debugModule.isDebugMode()&& mSettings != null && !debugModeOnRead) {
            File file = new File(debugModule.getAssetsDir(),SETTING_FILE_IN_ASSETS);
            if (file.isFile()) {
                mSettings = null;
                read();
            }
        }
    }

    /**
     * 是否使用regeng
     * @return
     */
    public boolean isUseRegeng() {
        return getBooleanSetting("use_regeng", false);
    }

    /**
     * 使用http还是https
     * @return
     */
    public int getUseHttpOrHttps() {
        // Maps 1 to 2 and passes every other value through: 0 gives 0, 1 gives 2, 2 gives 2, and a
        // missing entry gives 0.
        int result = getIntSetting("use_http_or_https", 0);
        if (1 == result) {
            result = 2;
        }
        return result;
    }
    public boolean isAutoVerify(){
        return getBooleanSetting("enable_auto_verify");
    }



    /**
     * Subclass hook, called after onDefaultValue with the same copy of the loaded map.
     */
    protected void onReadEnd(Map<String, String> shadowSettings) {

    }

    protected void onDefaultValue(Map<String, String> shadowSettings) {
        // Writes the normalized value into the copy only; mSettings keeps the raw value, e.g. it
        // still holds "1" while the copy gets "2".
        int httpsOrHttp = getUseHttpOrHttps();
        if (shadowSettings != null) {
            shadowSettings.put("use_http_or_https", String.valueOf(httpsOrHttp));
        }
    }

    /**
     * 日志的打印级别
     * @return
     */
    public String getLogLevel() {
        return getSetting("log_level");
    }

}
