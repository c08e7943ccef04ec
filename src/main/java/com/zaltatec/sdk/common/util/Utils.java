/*
 * Process and environment helpers. They read a process name from /proc, detect a VM runtime
 * through system properties or a loadable class, and hold back SDK intents until the privacy check
 * has been passed, posting a toast whenever one is blocked.
 */
package com.zaltatec.sdk.common.util;

import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.widget.Toast;

import java.io.FileInputStream;
import java.io.IOException;

public class Utils {
	private static final boolean DEBUG = false;
	private static final String TAG = Utils.class.getSimpleName();

	public static final String getProcessName(int pid) {
		return getProcessNameByCmdline(pid);
	}

	private static String getProcessNameByCmdline(int pid) {
		FileInputStream in = null;
		try {
			String fn = "/proc/" + pid + "/cmdline";
			in = new FileInputStream(fn);			
			byte[] buffer = new byte[256]; 
			int len = 0;
			int b;
			// cmdline holds NUL-separated arguments. Stopping at the first 0 byte, or at end of
			// file where read returns -1, keeps just the first argument, capped at 256 bytes.
			while ((b=in.read()) > 0 && len < buffer.length) {
				buffer[len++] = (byte)b;
			}
			// An empty or unreadable file falls through to null.
			if (len > 0) {
				return new String(buffer, 0, len, "UTF-8");
			}
		} catch (Throwable t) {t.printStackTrace(); }
		finally {
			if (in != null) {
				try { in.close(); }
				catch (IOException e) { e.printStackTrace(); }
			}
		}
		return null;
	}
	
	/**
	 * 判断是否在虚拟机
	 */
	public static boolean runningOnVm() {
		String version = System.getProperty("lb.vm.version");
		int vmVersion = -1;
		if (version != null) {
			vmVersion = Integer.parseInt(version);
		}
		String mode = getVmLaunchMode();
		
		// With a positive version, launch mode "HU" or no mode set counts as the VM, and any other
		// mode does not. Either way the class check below is skipped.
		if (vmVersion > 0) {
			return "HU".equals(mode) || mode == null;
		}
		
		// 兼容旧的vm判断
		try {
			// Class.forName throws rather than returning null, so true comes back only when the
			// named class can be loaded.
			Class<?> clz = Class.forName("com.galtenor.kxqp.platform.gameplugin.ApplicationProxy");
			return clz != null;
		} catch (Exception e) {
			// ignore
		}
		return false;
	}

	public static String getVmLaunchMode() {
		return System.getProperty("lb.vm.launchMode");
	}

	/**
	 * Returns true, and posts a toast, for intents carrying a listed SDK action or aimed at a
	 * BGService class while the privacy check has not been passed; false when privacyChecked
	 * is set.
	 */
	static public boolean ignoreLBMainAndDNS(final Context context,Intent intent,boolean privacyChecked){
		if(privacyChecked){
			return false;
		}
		// A null action is replaced with an empty string below, so the contains checks need no
		// null guard.
		String action=intent.getAction();
		String className="";
		if(action==null){
			action="";
		}
		if(intent.getComponent()!=null){
			className=intent.getComponent().getClassName();
		}
		String actionList[]={Constants.ACTION.ACTION_GAME_VER_CHK,
				Constants.ACTION.ACTION_APK_VER_CHK,
				Constants.ACTION.ACTION_DM_CHK,
				Constants.ACTION.ACTION_FW,
				Constants.ACTION.ACTION_BWBX_DLA,
				Constants.ACTION.ACTION_NEXT_CHAPTER,
				Constants.ACTION.ACTION_PLAT_DO,
				Constants.ACTION.ACTION_BG_SERVICE,
				Constants.ACTION.ACTION_ASSIST_ACTIVITY,
				Constants.ACTION.ACTION_START_NEXT_CHAPTER,
				Constants.ACTION.ACTION_PROMPT_ACTIVITY
		};
		for(int i=0;i<actionList.length;i++){
			// This is a substring match, so an action that embeds a listed string, such as one
			// with an added suffix, is blocked too.
			if(action.contains(actionList[i])){
				// new Handler() binds to the calling thread's Looper, so this method must run on a
				// thread that has one.
				new Handler().post(new Runnable() {
					@Override
					public void run() {
						Toast.makeText(context,"当前未调用隐私接口LebianSdk.setPrivacyChecked,sdk功能不完整",Toast.LENGTH_LONG).show();
					}
				});
				return true;
			}
		}
		if(className.contains("BGService")){
			new Handler().post(new Runnable() {
				@Override
				public void run() {
					Toast.makeText(context,"当前未调用隐私接口LebianSdk.setPrivacyChecked,sdk功能不完整",Toast.LENGTH_LONG).show();
				}
			});
			return true;
		}
		return false;
	}
}
