/*
 * Holds intent action strings shared across the SDK. Interface fields are implicitly public static
 * final, so these are compile-time constants.
 */
package com.zaltatec.sdk.common.util;

public interface Constants {
    
    interface ACTION {

        /**
         * Not among the actions Utils.ignoreLBMainAndDNS blocks. ACTION_BG_SERVICE is blocked
         * there, and components whose class name contains "BGService" are blocked separately.
         */
        String ACTION_BASE_SERVICE = "com.zaltatec.sdk.action.BaseService";
        String ACTION_BG_SERVICE = "com.zaltatec.sdk.action.BGService";
        String ACTION_PLAT_DO = "com.zaltatec.open.action.PLAT_DO";
        /** DM检测 */
        String ACTION_DM_CHK = "com.zaltatec.open.action.dmchk";
        /** 新版本游戏检测 */
        String ACTION_GAME_VER_CHK = "com.zaltatec.open.action.gameverchk";
        /** APK版本检查 */
        String ACTION_APK_VER_CHK = "com.zaltatec.open.action.apkverchk";
        String ACTION_BWBX_DLA = "com.zaltatec.open.action.bwbxdla";
        String ACTION_FW = "com.zaltatec.open.action.fw";
        /** 启动新的章节的广播 */
        String ACTION_NEXT_CHAPTER = "com.zaltatec.open.NEXT_CHAPTER";
        String ACTION_START_NEXT_CHAPTER = "com.zaltatec.open.action.startNextChapter";
        String ACTION_PROMPT_ACTIVITY = "com.zaltatec.open.action.startPromptActivity";
        String ACTION_ASSIST_ACTIVITY = "com.zaltatec.open.action.startAssistActivity";
        
    }

}
