/*
 * Tracks and switches between downloaded game package versions by reading small XML config files
 * whose paths are kept in shared preferences under the current, next, preinstall, installed and
 * resource-only keys. parseLocalConfig turns one config file into a GameDetail. enableNext reads
 * the staged next path and, depending on what is already recorded, drops stale keys, installs
 * through enablePackage, prompts for or forces an update, or promotes next to current and deletes
 * the replaced version's directory. enablePackage and installPackage record a successful install
 * under the installed key, which enableNext then checks. setContext must be called before any
 * instance method, since they all read preferences through the shared context field.
 */
package com.zaltatec.sdk.must.base;

import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;
import android.util.Xml;

import com.zaltatec.sdk.common.sp.ShareMemory;
import com.zaltatec.sdk.must.PluginManagerWrapper;
import com.zaltatec.sdk.must.PreferencesHelper;
import com.zaltatec.sdk.must.TopActivityManager;
import com.zaltatec.sdk.must.utils.HackUtil;
import com.zaltatec.sdk.common.log.Xlog;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.Collections;
import java.util.zip.ZipFile;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

public class VersionManager {
	
	public static final int PICKLVL = 3;
	private final String TAG = "VersionManager";
	/**
	 * Created lazily by getInstance; the instance starts with no context until setContext is
	 * called.
	 */
	private static VersionManager instance = null;
	private Context context = null;
	private String uid	= null;
	private Object mGetUserSync = new Object();

	public int pickRetryCount = 1;
	
	/**
	 * Keys in the extract-info preferences whose values are config file paths: K_CURR and K_NEXT
	 * for full packages, K_HU_LIST_CURR and K_HU_LIST_NEXT for resource-only updates, K_PREINST
	 * for a package waiting to be installed, and K_INSTALLED for one that installed successfully.
	 */
	public static final String K_CURR = "current";
	public static final String K_NEXT = "next";
	public static final String K_PREINST = "preinstall";
	public static final String K_INSTALLED = "installed";
	public static final String K_HU_LIST_CURR = "hulistcurrent";
	public static final String K_HU_LIST_NEXT = "hulistnext";
	private static final String APK_SUFFIX = ".odex.apk";

	/**
	 * Bits of the decimal "flag" config attribute; of these, enablePackage tests only F_UNITY_PRO
	 * and F_FAKE_SYS_INSTALL_APP.
	 */
	public static final int F_DEFAULT = 0x00000000;
	public static final int F_SHOW_NOTIFY = 0x00000001;
	public static final int F_NOTIFY_CLEARABLE = 0x00000002;
	public static final int F_NOWIFI_DOWNLOAD = 0x00000004;
	public static final int F_WIFI_AUTO_DOWNLOAD = 0x00000008;
	public static final int F_UNITY_PRO = 0x00800000;
	public static final int F_FAKE_SYS_INSTALL_APP = 0x01000000;
	public static final int F_UPGRADE_NOTIFICATION = 0x00004000;


	public static final int DS_IDLE = 0;
	public static final int DS_DONE = 1;
	public static final int DS_ONGOING = 2;
	public static final int PERMIT_MOBILE_UPDATE = 0x00008000;
	public static final int UPDATE_WIFI = 0x00010000;
	public static final int UPDATE_MOBILE = 0x00020000;
	public static final int UPDATED_HINT = 0x00040000;

	/**
	 * Named values for the integer read from the "patch" and "exppatch" config attributes.
	 */
	public static final int PATCH_TYPE_APK = 0;
	public static final int PATCH_TYPE_BIN = 1;
	public static final int PATCH_TYPE_FILE = 2;

	public static final int UF_AUTO_DLOAD = 0x1;
	public static final int UF_WIFI = 0x2;
	public static final int UF_FULL_PACKAGE = 0x4;

	private VersionManager() {}

	/**
	 * Synchronized so two threads racing on the first call cannot each create an instance.
	 */
	public static synchronized VersionManager getInstance() {
		if (instance == null) {
			instance = new VersionManager();
		}

		return instance;
	}

	public void setContext(Context cx) {
		context = cx;
	}

	/**
	 * Returns null for a null path, a missing file or an empty file. Otherwise reads the whole
	 * file into memory, decodes it as UTF-8 and builds a GameDetail from the attributes of each
	 * "ginfo" element. If several such elements appear, the last one wins.
	 */
	public GameDetail parseLocalConfig(String configPath) {
		if (configPath == null) {
			return null;
		}
		File configFile = new File(configPath);
		if (!configFile.exists()) {
			return null;
		}
		Xlog.i(TAG, "parseLocalConfig:" + configPath);

		GameDetail detail = null;

		StringBuilder sb = new StringBuilder();
		ByteArrayOutputStream content = new ByteArrayOutputStream();

		InputStream is = null;
		// A read failure is only printed; whatever bytes were read so far are still parsed, and an
		// empty result returns null below.
		try {
			is = new FileInputStream(configFile);
			byte[] bytes = new byte[1024];
			int bytesRead;
			// The loop ends when read returns -1 at end of file, or 0.
			while ((bytesRead = is.read(bytes)) > 0) {
				content.write(bytes, 0, bytesRead);
			}

			is.close();
		} catch (Exception e) {
			e.printStackTrace();
		}
		// The bytes are decoded at once, so a multi-byte UTF-8 character is never split.
		sb.append(new String(content.toByteArray(), StandardCharsets.UTF_8));

		String configText= sb.toString();

		// configText cannot be null here, so only the empty case returns early, with detail still
		// null.
		if (configText == null || configText.length() == 0) {
			return detail;
		}

		ByteArrayInputStream xmlInput = null;
		try {
			if (configText != null && !configText.trim().equals(""))
				xmlInput = new ByteArrayInputStream(configText.getBytes(StandardCharsets.UTF_8));
		} catch (Exception e) {
			Xlog.i(TAG, "parseLocalConfig e", e);
			e.printStackTrace();
			return null;
		}

		XmlPullParser parser = Xml.newPullParser();
		try {
			parser.setInput(xmlInput, "UTF-8");
			int evtType = parser.getEventType();
			String gameId = null;
			String gameLib = null;
			String gameUrl = null;
			String gameUrlBk = null;
			String gameUrlBkhd = null;
			String savePath = null;
			String size = null;
			// Locals hold defaults for attributes the element may omit: flag 0, patch types 0,
			// signing enabled, and every other switch off.
			String version = "";
			String omd5 = null;
			String nmd5 = null;
			String level = null;
			String metaVersion = null;
			String dmd5 = null;
			String expOmd5 = null;
			String expNmd5 = null;
			String expDmd5 = null;
			String expSize = null;
			String expUrl = null;
			String expUrlBackup = null;
			String expSavePath = null;
			String patchAttr = null;
			String expPatchAttr = null;
			String ntfTitle = null;
			String ntfMsg = null;
			String adlAttr = null;
			String installAttr = null;
			String predlAttr = null;
			String flagAttr = null;
			String gfUpAttr = null;
			String signAttr = null;
			String prepayAttr = null;
			int flag = F_DEFAULT;
			int patchType = 0;
			int expPatchType = 0;
			boolean autoDownload = false;
			boolean isInstall = false;
			boolean preDownload = false;
			boolean enableSign = true;
			boolean prepay = false;
			boolean forceUpdate = false;
			while (evtType != XmlPullParser.END_DOCUMENT) {
				String tag;
				switch (evtType) {
					// Only start tags are examined, and only "ginfo" in any letter case; all other
					// elements and events are skipped.
					case XmlPullParser.START_TAG:
						tag = parser.getName();
						if (tag.equalsIgnoreCase("ginfo")) {
							gameId = parser.getAttributeValue(null, "id");
							version = parser.getAttributeValue(null, "version");
							gameLib = parser.getAttributeValue(null, "abbr");
							savePath = parser.getAttributeValue(null, "savepath");
							gameUrl = parser.getAttributeValue(null, "url");
							gameUrlBk = parser.getAttributeValue(null, "urlBk");
							gameUrlBkhd = parser.getAttributeValue(null, "urlbksecond");
							patchAttr = parser.getAttributeValue(null, "patch");
							omd5 = parser.getAttributeValue(null, "omd5");
							nmd5 = parser.getAttributeValue(null, "nmd5");
							dmd5 = parser.getAttributeValue(null, "dmd5");
							size = parser.getAttributeValue(null, "size");
							expOmd5 = parser.getAttributeValue(null, "expomd5");
							expDmd5 = parser.getAttributeValue(null, "expdmd5");
							expNmd5 = parser.getAttributeValue(null, "expnmd5");
							expSize = parser.getAttributeValue(null, "expsize");
							expUrl = parser.getAttributeValue(null, "expurl");
							expUrlBackup = parser.getAttributeValue(null, "expurlbk");
							expSavePath = parser.getAttributeValue(null, "expsavepath");
							expPatchAttr = parser.getAttributeValue(null, "exppatch");
							// Missing sizes default to "0" so Long.parseLong below gets a number.
							// A non-numeric size throws NumberFormatException, which the outer
							// catch prints, ending the parse.
							if (size == null) {
								size = "0";
							}
							if (expSize == null) {
								expSize = "0";
							}
							flagAttr = parser.getAttributeValue(null, "flag");
							if (flagAttr != null) {
								// The flag is parsed as decimal, e.g. "8388609" is 0x00800000 plus
								// 1, giving F_UNITY_PRO together with F_SHOW_NOTIFY.
								flag = Integer.parseInt(flagAttr);
							}
							ntfTitle = parser.getAttributeValue(null, "ntftitle");
							ntfMsg = parser.getAttributeValue(null, "ntfmsg");
							level = parser.getAttributeValue(null, "level");
							// Absent level and metaversion both default to "1".
							if (level == null) {
								level = "1";
							}
							metaVersion = parser.getAttributeValue(null, "metaversion");
							if (metaVersion == null) {
								metaVersion = "1";
							}
							gfUpAttr = parser.getAttributeValue(null, "gfup");
							// Only the exact value "1" turns on forced update; "true" or "yes"
							// leave it off. The adl, install, predl and prepay attributes below
							// follow the same rule.
							if ("1".equals(gfUpAttr)) {
								forceUpdate = true;
							}
							// An empty patch attribute keeps type 0 instead of failing in
							// parseInt.
							if (patchAttr != null && patchAttr.length() > 0) {
								patchType = Integer.parseInt(patchAttr);
							}
							if (expPatchAttr != null) {
								expPatchType = Integer.parseInt(expPatchAttr);
							}
							adlAttr = parser.getAttributeValue(null, "adl");
							if (adlAttr != null && adlAttr.equals("1")) {
								autoDownload = true;
							}
							installAttr = parser.getAttributeValue(null, "install");
							if (installAttr != null && installAttr.equals("1")) {
								isInstall = true;
							}
							predlAttr = parser.getAttributeValue(null, "predl");
							if (predlAttr != null && predlAttr.equals("1")) {
								preDownload = true;
							}
							signAttr = parser.getAttributeValue(null, "sign");
							// An absent sign attribute keeps signing on; when present, only "1"
							// keeps it on.
							if (signAttr != null) {
								enableSign = signAttr.equals("1");
							}
							prepayAttr = parser.getAttributeValue(null, "prepay");
							if ("1".equals(prepayAttr)) {
								prepay = true;
							}

							// fall back to the apk in the jar directory matching this config file
							if (savePath == null || !new File(savePath).exists()) {
								// Worked example: "/data/x/config/game.xml" becomes
								// "/data/x/jar/game.xml", then "/data/x/jar/game" after cutting at
								// the last dot, then "/data/x/jar/game.odex.apk". replace changes
								// every "/config/" in the path.
								savePath = configPath.replace("/config/", "/jar/");
								savePath = savePath.substring(0, savePath.lastIndexOf('.'));
								savePath = savePath + APK_SUFFIX;
								if (!new File(savePath).exists()) {
									// When the derived apk is also missing, the attribute value
									// comes back, and it may be null or a missing file; callers
									// check existence of savePath themselves.
									savePath = parser.getAttributeValue(null, "savepath");
								}
							}

							Xlog.i(TAG, "gameId="+gameId+" version="+version+" level="+level+" gameLib="+gameLib);
							detail = new GameDetail(gameId, gameLib, gameUrl, gameUrlBk, gameUrlBkhd, savePath, configPath, Long.parseLong(size), version, level, metaVersion, forceUpdate,
									patchType, omd5, nmd5, dmd5, autoDownload, flag, ntfTitle, ntfMsg, isInstall, preDownload, enableSign, expOmd5, expDmd5, expNmd5, Long.parseLong(expSize), expUrl, expUrlBackup, expSavePath, expPatchType
							, prepay);
							// Values are reset to the defaults so a later ginfo element does not
							// inherit this one's attributes; the attribute strings not reset here
							// are read again on each element.
							gameId = null;
							gameLib = null;
							version = "";
							gameUrl = null;
							gameUrlBk = null;
							gameUrlBkhd = null;
							savePath = null;
							size = null;
							omd5 = null;
							nmd5 = null;
							metaVersion = null;
							expOmd5 = null;
							expNmd5 = null;
							expDmd5 = null;
							expSize = null;
							expUrl = null;
							expUrlBackup = null;
							expSavePath = null;
							expPatchAttr = null;
							ntfTitle = null;
							ntfMsg = null;
							flagAttr = null;
							signAttr = null;
							prepayAttr = null;
							flag = F_DEFAULT;
							level = null;
							forceUpdate = false;
							patchType = 0;
							expPatchType = 0;
							patchAttr = null;
							prepay = false;
							enableSign = true;
							autoDownload = false;
							isInstall = false;
							preDownload = false;
						}

						break;
				}

				// Advances to the next parser event; the loop ends at END_DOCUMENT.
				evtType = parser.next();
			}

			xmlInput.close();
		} catch (XmlPullParserException ex) {
			ex.printStackTrace();
		} catch (Exception e) {
			e.printStackTrace();
		}

		return detail;
	}

	/**
	 * True only when the current config points at an existing apk that is not flagged for install.
	 */
	public boolean hasNewVersion() {
		return getNewVersionPath() != null;
	}

	public void enableNext() {
		// A staged full package takes priority; the resource-only next key is consulted only when
		// no full package is staged.
		String next = PreferencesHelper.getString(context,
				"lebian_module_extractinfo", K_NEXT, null);
		Xlog.i(TAG, "enableNext next:" + next);
		boolean isHuReplace = false;
		if (next == null) {
			next = PreferencesHelper.getString(context,
					"lebian_module_extractinfo", K_HU_LIST_NEXT, null);
			if (next != null) {
				isHuReplace = true;
			}
		}
		// A null path yields a null detail, so for no staged update only the notification cleanup
		// below runs.
		GameDetail nextDetail = this.parseLocalConfig(next);
		// When the flag is set, every notification is cancelled here and the flag cleared, so the
		// cancel at the later step is skipped and not repeated.
		boolean dlfNotify = PreferencesHelper.getBoolean(context,
				"lebian_module_extractinfo", "dlfnotifyed", false);
		NotificationManager nm = (NotificationManager) context
				.getSystemService(Context.NOTIFICATION_SERVICE);
		if (dlfNotify) {
			nm.cancelAll();

			PreferencesHelper.putBoolean(context, "lebian_module_extractinfo",
					"dlfnotifyed", false);
		}
		// Nothing is applied for pre-download configs or when the staged apk file does not exist.
		if (nextDetail != null && !nextDetail.preDownload && nextDetail.savePath != null
				&& new File(nextDetail.savePath).exists()) {

			if (!dlfNotify) {
				nm.cancelAll();
			}
			// Resource-only path: either recognise the update as already applied, or delete the
			// old resource version and promote next to current.
			if (isHuReplace) {
				String hulistCurrent = PreferencesHelper.getString(context,
						"lebian_module_extractinfo", K_HU_LIST_CURR, null);
				if (hulistCurrent != null && !nextDetail.isInstall) {
					GameDetail currentDetail = this.parseLocalConfig(hulistCurrent);
					// Same config and same apk as the current resource-only version means the
					// update was already applied. In that case only the staged and version-check
					// keys are dropped. currentDetail may be null if the current config file is gone.
					if (next.equals(hulistCurrent) && nextDetail.savePath.equals(currentDetail.savePath)) {
						PreferencesHelper.remove(context,
								"lebian_module_extractinfo", K_HU_LIST_NEXT);

						PreferencesHelper.remove(context,
								"lebian_module_extractinfo", "apk-vercode");
						PreferencesHelper.remove(context,
								"lebian_module_extractinfo", "mf-vercode");
						PreferencesHelper.remove(context,
								"lebian_module_extractinfo", "apk-mf-false-vercode");
						PreferencesHelper.remove(context,
								"lebian_module_extractinfo", "resonly_patch");
						PreferencesHelper.remove(context,
								"lebian_module_extractinfo", "resonly_check");

						return;
					}
				}

				// Deletes the whole parent directory of the current resource-only config, e.g.
				// ".../hu/v1/config.xml" removes ".../hu/v1". This must run before the current key
				// is overwritten below, since afterwards the old path is lost.
				if (hulistCurrent != null) {
					File deleteDirFile = new File(hulistCurrent).getParentFile();
					if (deleteDirFile != null) {
						Xlog.i(TAG, "enableNext: deleteDir="
								+ deleteDirFile.getAbsolutePath());
						BaseUtil.deleteDir(deleteDirFile);
					}
				}

				PreferencesHelper.remove(context, "lebian_module_extractinfo",
						K_HU_LIST_NEXT);
				// Promotes the staged path to current and clears the resource check keys, then
				// marks the cache for checking and drops the stored update query result and last
				// notify date.
				PreferencesHelper.putString(context, "lebian_module_extractinfo",
						K_HU_LIST_CURR, next);
				PreferencesHelper.remove(context, "lebian_module_extractinfo",
						"resonly_patch");
				PreferencesHelper.remove(context, "lebian_module_extractinfo",
						"resonly_check");
				Xlog.i(TAG, "checkCache set in enable");
				PreferencesHelper.putBoolean(context,
						"lebian_module_bwbxinfo", "checkCache", true);
				PreferencesHelper.remove(context, "lebian_module_gameinfo",
						"queryUpdateResult");
				PreferencesHelper.remove(context, "lebian_module_userinfo",
						"lastNotifyDate");
			} else {
				// Full package path: if next equals current and the stored nmd5 matches the
				// current config's nmd5, the update is treated as already applied and only its
				// staging keys are dropped.
				String current = PreferencesHelper.getString(context,
						"lebian_module_extractinfo", K_CURR, null);
				if (current != null && !nextDetail.isInstall) {
					GameDetail currentDetail = this.parseLocalConfig(current);
					if (next.equals(current)) {
						String nmd5 = PreferencesHelper.getString(context,
								"lebian_module_extractinfo", "nmd5", null);
						if (nmd5 != null && nmd5.equals(currentDetail.nmd5)) {
							PreferencesHelper.remove(context,
									"lebian_module_extractinfo", K_PREINST);
							PreferencesHelper.remove(context,
									"lebian_module_extractinfo", K_INSTALLED);
							PreferencesHelper.remove(context,
									"lebian_module_extractinfo", K_NEXT);

							return;
						}
					}
				}
				// Preinstall and installed keys decide the next step: a path equal to preinst is
				// installed now; a path not yet installed with forceUpdate either opens prompt
				// dialog type 8 when the app is in the foreground, or kills the game processes in
				// the background unless Launcher.isPost().
				String preinst = PreferencesHelper.getString(context,
						"lebian_module_extractinfo", K_PREINST, null);
				String installed = PreferencesHelper.getString(context,
						"lebian_module_extractinfo", K_INSTALLED, null);
				boolean nextInstalled = false;
				if (!nextDetail.isInstall) {
					if (next.equals(preinst)) {
						enablePackage(next, nextDetail.savePath, nextDetail.flag);
					} else if (!next.equals(installed)) {
						if (nextDetail.forceUpdate
								&& BaseUtil.isForeground(context)) {
							if (!TopActivityManager.isLBMainOnTop(context)) {
								Intent promptIntent = new Intent(
										"com.zaltatec.open.action.startPromptActivity");
								promptIntent.putExtra("dialogtype", 8);
								promptIntent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP
										| Intent.FLAG_ACTIVITY_NEW_TASK
										| Intent.FLAG_ACTIVITY_CLEAR_TOP);
								promptIntent.setPackage(context.getPackageName());
								Launcher.with(context).startActivity(promptIntent);
							}
						} else if (nextDetail.forceUpdate) {
							Xlog.i(TAG, "enableNext: why");
							if (!Launcher.isPost()) {
								BaseUtil.killGameProcesses(context);
							}
						}
					}
					// Read again rather than using installed, because enablePackage just above may
					// have written this key.
					if (next.equals(PreferencesHelper.getString(context,
							"lebian_module_extractinfo", K_INSTALLED, null))) {
						nextInstalled = true;
					}
				}
				// Once installed, next becomes current: the preinstall and installed keys are
				// cleared and the old version's config directory is deleted.
				if (nextInstalled) {
					PreferencesHelper.remove(context,
							"lebian_module_extractinfo", K_PREINST);
					PreferencesHelper.remove(context,
							"lebian_module_extractinfo", K_INSTALLED);
					String hulistCurrent = PreferencesHelper.getString(context,
							"lebian_module_extractinfo", K_HU_LIST_CURR, null);
					// Without a resource-only current version, the full current config's directory
					// is the one deleted.
					if (hulistCurrent == null) {
						hulistCurrent = current;
					}
					if (!nextDetail.isInstall) {
						if (hulistCurrent != null) {
							File deleteDirFile = new File(hulistCurrent)
									.getParentFile();
							if (deleteDirFile != null) {
								Xlog.i(TAG, "enableNext: deleteDir="
										+ deleteDirFile.getAbsolutePath());
								BaseUtil.deleteDir(deleteDirFile);
							}
						}

						PreferencesHelper.remove(context,
								"lebian_module_extractinfo", K_NEXT);
						// The new apk is made read-only both before and after the current key is
						// switched to it.
						File nextFile = new File(nextDetail.savePath);
						nextFile.setReadOnly();
						PreferencesHelper.putString(context,
								"lebian_module_extractinfo", K_CURR, next);
						nextFile = new File(nextDetail.savePath);
						nextFile.setReadOnly();
						// On an emulator, clears the backup directory except the backup of the
						// running version code, e.g. "lbapk_" + code + ".bak".
						if (HackUtil.isEmulator(context)) {
							String resRoot = VersionManager.getResRoot(context);
							File backupDir = new File(resRoot,"backup");
							String versionCode = BaseUtil.getInstance(context).getRunningVersionCode(false,true);
							File runFile = new File(backupDir,"lbapk_"+versionCode+".bak");
							BaseUtil.deleteDir(backupDir,Collections.singleton(runFile));
						}
						Xlog.i(TAG, "checkCache set in enable");
						PreferencesHelper.putBoolean(context,
								"lebian_module_bwbxinfo", "checkCache",
								true);
						PreferencesHelper.remove(context, "lebian_module_gameinfo",
								"queryUpdateResult");
						PreferencesHelper.remove(context, "lebian_module_userinfo",
								"lastNotifyDate");
						PreferencesHelper.remove(context,
								"lebian_module_extractinfo", K_HU_LIST_CURR);
					}
					// Records in shared memory that a hot upgrade took place.
					new ShareMemory(context).putBoolean("hotUpgrade", true);
					Xlog.i(TAG, "enableNext(), is hot upgrade");
				}
			}
		}
	}

	/**
	 * Installs the apk through the plugin manager with a fixed flag value. A result of 1 counts as
	 * success: preinstall moves to installed, the overlay is enabled, and capability bits are set
	 * for Android 8.0 and 8.1 apks carrying an arm64 native library, for apks whose meta-data
	 * marks them, and for the F_UNITY_PRO and F_FAKE_SYS_INSTALL_APP flag bits.
	 */
	public void enablePackage(String next, String apk,int flag) {
		int ret = PluginManagerWrapper.getInstance(context).installPackage(0,apk,
				589826);
		Xlog.i(TAG, "enpkg=" + ret);
		if (ret == 1) {
			PreferencesHelper.remove(context, "lebian_module_extractinfo",
					K_PREINST);
			PreferencesHelper.putString(context, "lebian_module_extractinfo",
					K_INSTALLED, next);
			OverlayManager.getInstance(context).enableOverlay();
			// Any error while opening the apk as a zip or updating capability bits is only
			// printed; the install has already been recorded.
			try {
				if ((Build.VERSION.SDK_INT == Build.VERSION_CODES.O ||
						Build.VERSION.SDK_INT == Build.VERSION_CODES.O_MR1)
						&& new ZipFile(apk).getEntry("lib/arm64-v8a/libNetHTProtect.so") != null) {
					PluginManagerWrapper.getInstance(context).updatePackageCapFlag(0,context.getPackageName(),1L<< 41,false);
				}
				if (isChanyouBuYu(apk)) {
					PluginManagerWrapper.getInstance(context).updatePackageCapFlag(0,context.getPackageName(),1L << 39,false);
				}
				if ((flag & F_UNITY_PRO) != 0) {
					Xlog.i(TAG, "enablePackage: is unity pro");
					PluginManagerWrapper.getInstance(context).updatePackageCapFlag(0,context.getPackageName(),1L << 46,false);
				}
				if ((flag & F_FAKE_SYS_INSTALL_APP) != 0) {
					Xlog.i(TAG, "set SYS_INSTALL_APP");
					PluginManagerWrapper.getInstance(context).updatePackageCapFlag(0,context.getPackageName(),1L << 51,true);
					PluginManagerWrapper.getInstance(context).updatePackageCapFlag(0,context.getPackageName(),1L << 57,false);
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
		} else {
			// On failure a reinstall prompt opens and game processes are killed, but only when the
			// main activity is not already on top.
			if (!TopActivityManager.isLBMainOnTop(context)) {
				Intent reinstallIntent = new Intent(
						"com.zaltatec.open.action.startPromptActivity");
				reinstallIntent.putExtra("dialogtype", 8);
				reinstallIntent.putExtra("reinstall",true);
				reinstallIntent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
				reinstallIntent.setPackage(context.getPackageName());
				Launcher.with(context).startActivity(reinstallIntent);
				BaseUtil.killGameProcesses(context);
			}
		}
	}

	/**
	 * Same success bookkeeping as enablePackage, with a different install flag value, no
	 * capability bits, and no action on failure.
	 */
	public void installPackage(String next, String apk) {
		int ret = PluginManagerWrapper.getInstance(context).installPackage(0,apk,65538);
		Xlog.i(TAG, "inst=" + ret);
		if (ret == 1) {
			PreferencesHelper.remove(context, "lebian_module_extractinfo",
					K_PREINST);
			PreferencesHelper.putString(context, "lebian_module_extractinfo",
					K_INSTALLED, next);
			OverlayManager.getInstance(context).enableOverlay();
		}
	}

	/**
	 * Removes the backup directory under the resource root; does nothing if it is missing or is a
	 * plain file.
	 */
	public void deleteBackup() {
		String resRoot = VersionManager.getResRoot(context);
		File backupDir = new File(resRoot, "backup");
		if (!backupDir.exists())
			return;
		if (backupDir.isDirectory()) {
			BaseUtil.deleteDir(backupDir);
		}
	}

	/**
	 * Computed once and cached in preferences, e.g. "/data/data/pkg" + "/lebian/". Later calls
	 * return the stored value even if the data directory changes.
	 */
	public static String getResRoot(Context context) {
		String resRoot = PreferencesHelper.getString(context,"lebian_module_bwbxinfo", "resRoot", null);
		if (resRoot==null){
			String dataDir = context.getApplicationInfo().dataDir;
			resRoot = dataDir+"/lebian/";
			PreferencesHelper.putString(context,"lebian_module_bwbxinfo","resRoot",resRoot);
		}
		return resRoot;
	}
	
	/**
	 * Returns null when no current key is stored, the config cannot be parsed, or its apk no
	 * longer exists.
	 */
	public GameDetail getCurrentDetail() {
		GameDetail currentDetail = parseLocalConfig(PreferencesHelper.getString(context,
				"lebian_module_extractinfo", K_CURR, null));
		if (currentDetail != null && currentDetail.savePath != null
				&& new File(currentDetail.savePath).exists()) {
			return currentDetail;
		}
		return null;
	}

	/**
	 * Same rule as getCurrentDetail, applied to the current resource-only config.
	 */
	public GameDetail getCurrentResOnlyDetail() {
		GameDetail currentDetail = parseLocalConfig(PreferencesHelper.getString(context,
				"lebian_module_extractinfo", K_HU_LIST_CURR, null));
		if (currentDetail != null && currentDetail.savePath != null
				&& new File(currentDetail.savePath).exists()) {
			return currentDetail;
		}
		return null;
	}

	/**
	 * Same checks as getCurrentDetail, and also returns null for configs flagged for install.
	 */
	public String getNewVersionPath() {
		GameDetail currentDetail = this.parseLocalConfig(PreferencesHelper.getString(
				context, "lebian_module_extractinfo", K_CURR, null));
		if (currentDetail == null || currentDetail.savePath == null
				|| !new File(currentDetail.savePath).exists() || currentDetail.isInstall) {
			return null;
		}
		return currentDetail.savePath;
	}

	/**
	 * Reads the archive's manifest meta-data without installing it; true only when
	 * "include_unity_lb" equals "buyu". An unreadable archive or any exception gives false.
	 */
	public boolean isChanyouBuYu(String path) {
		try {
			PackageManager pm = context.getPackageManager();
			PackageInfo pi = pm.getPackageArchiveInfo(path, PackageManager.GET_META_DATA);
			if (pi == null)
				return false;
			Bundle metaData = pi.applicationInfo.metaData;
			if (metaData != null && metaData.getString("include_unity_lb","").equals("buyu")) {
				return true;
			}
		} catch (Exception e) {
		}
		return false;
	}

	/**
	 * Each stored setting is compared with the last value applied and is pushed to the plugin
	 * manager only when it differs.
	 */
	public void enableVmFlag(String pkg) {
		int sandbox = PreferencesHelper.getInt(context, "lebian_module_extractinfo", "sandbox_flag", 0);
		int sandboxLast = PreferencesHelper.getInt(context, "lebian_module_extractinfo", "sandbox_flag_last", 0);
		// The last sandbox value is saved only when setSandboxType succeeds, so a failed call is
		// tried again on the next run.
		if (sandbox != sandboxLast) {
			if (PluginManagerWrapper.getInstance(context).setSandboxType(0,pkg,sandbox)) {
				Xlog.i(TAG, "enableVmFlag sandbox:" + sandbox);
				PreferencesHelper.putInt(context, "lebian_module_extractinfo",
						"sandbox_flag_last", sandbox);
			}
		}
		long capFlag = PreferencesHelper.getLong(context,"lebian_module_extractinfo","cap_flag",0);
		long capFlagLast = PreferencesHelper.getLong(context,"lebian_module_extractinfo","cap_flag_last",0);
		if (capFlag != capFlagLast) {
			// Previously applied capability bits are passed with true, logged as a clear, before
			// the new bits are applied. A last value of 0 skips this step.
			if (capFlagLast != 0) {
				Xlog.i(TAG, "enableVmFlag cap flag clear:" + capFlagLast);
				PluginManagerWrapper.getInstance(context).updatePackageCapFlag(0,pkg,capFlagLast,true);
			}
			if (PluginManagerWrapper.getInstance(context).updatePackageCapFlag(0,pkg,capFlag,false)) {
				Xlog.i(TAG, "enableVmFlag cap flag:" + capFlag);
				PreferencesHelper.putLong(context, "lebian_module_extractinfo", "cap_flag_last", capFlag);
			}
		}

		// The defaults differ, -1 for last and 2 for current, so the first call with nothing
		// stored applies 2. The last value is saved whatever the call returns.
		int lastForeFlag = PreferencesHelper.getInt(context, "lebian_module_extractinfo", "lastforeflag", -1);
		int foreFlag = PreferencesHelper.getInt(context, "lebian_module_extractinfo", "foreflag", 2);
		if (foreFlag != lastForeFlag) {
			Xlog.i(TAG,"setAmsForeground foreFlag:" + foreFlag);
			PluginManagerWrapper.getInstance(context).setAmsForeground(foreFlag);
			PreferencesHelper.putInt(context, "lebian_module_extractinfo", "lastforeflag", foreFlag);
		}
	}
}
