/*
 * Works out which CPU instruction set the app was installed for, mostly as one of the four
 * INSTALL_ABI names, with helpers for the family, word size and library folder name. The answer
 * comes from ApplicationInfo. It is the last component of nativeLibraryDir when that is already a
 * known name; otherwise it is read from the ELF header of a library in that folder. When there is
 * no library folder, app bundle split APK names are used. Nothing is cached, so each query repeats
 * the lookup, and subclasses can substitute their own answer through onGetInstallAbi.
 */
package com.zaltatec.sdk.common.app;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.os.Build;
import android.text.TextUtils;
import android.util.Log;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;

public class PlatformModule extends ServiceModule {

    public static final String SERVICE_NAME = "Platform";
    protected static final String TAG = "PlatformModule";

    public static final String INSTALL_ABI_ARM = "arm";
    public static final String INSTALL_ABI_ARM64 = "arm64";
    public static final String INSTALL_ABI_X86 = "x86";
    public static final String INSTALL_ABI_X86_64 = "x86_64";
    private static final String LIB_DIR_ARM = "armeabi-v7a";
    private static final String LIB_DIR_ARM64 = "arm64-v8a";

    /**
     * 获取安装的原始指令集
     *
     * @return 返回类型 {@link PlatformModule#INSTALL_ABI_X86} 或者
     * {@link PlatformModule#INSTALL_ABI_X86_64} 或者
     * {@link PlatformModule#INSTALL_ABI_ARM} 或者
     * {@link PlatformModule#INSTALL_ABI_ARM64}
     * @see PlatformUtil#getInstallAbi
     */
    public String getInstallAbi() {
        // Every other query here goes through this method, so overriding onGetInstallAbi changes
        // all of them together.
        return onGetInstallAbi();
    }

    public boolean isInstallX86() {
        String abi = getInstallAbi();
        // A null or unrecognized ABI such as "MIPS" yields false here, in isInstallArm and in
        // is64.
        return INSTALL_ABI_X86.equals(abi) || INSTALL_ABI_X86_64.equals(abi);
    }

    public boolean isInstallArm() {
        String abi = getInstallAbi();
        return INSTALL_ABI_ARM.equals(abi) || INSTALL_ABI_ARM64.equals(abi);
    }

    /**
     * 当子类继承需要修改原始指令集时，覆写该方法。
     *
     * @see PlatformUtil#getInstallAbi
     */
    protected String onGetInstallAbi() {
        return PlatformUtil.getInstallAbi(getContext());
    }

    protected final String getInstallAbi(ApplicationInfo applicationInfo) {
        return PlatformUtil.getInstallAbi(applicationInfo);
    }

    /**
     * 是否是64bit。
     */
    public boolean is64() {
        String abi = getInstallAbi();
        return INSTALL_ABI_ARM64.equals(abi) || INSTALL_ABI_X86_64.equals(abi);
    }

    /**
     * 获取安装的包含在安装目录下对应指令集的路径
     * 例如：返回：arm 或者 x86 或者 armeabi-v7a 或者 arm64-v8a ...
     *
     * @see PlatformModule#INSTALL_ABI_X86 上面的指令集的名称可能会转换成其它的当地名称比如：armeabi-v7a等等，随着平台的变化而变化。
     */
    public String getInstallDirAbi() {
        String abi = getInstallAbi();
        // Only the two ARM names are translated: arm becomes armeabi-v7a and arm64 becomes
        // arm64-v8a. x86, x86_64, null and any other value come back unchanged.
        if (INSTALL_ABI_ARM.equals(abi)) {
            return LIB_DIR_ARM;
        }
        if (INSTALL_ABI_ARM64.equals(abi)) {
            return LIB_DIR_ARM64;
        }
        return abi;
    }

    public static String identifySo(String dir) {
        if (TextUtils.isEmpty(dir))
            return null;

        File file = new File(dir);
        if (!file.exists() || !file.isDirectory()) {
            return null;
        }

        // Only the first entry listFiles returns is parsed, and listFiles guarantees no order. An
        // empty folder gives null.
        File[] files = file.listFiles();
        if (files != null && files.length > 0) {
            return parseSo(files[0].getAbsolutePath());
        }

        return null;
    }

    /**
     * Returns null when the file cannot be opened, is shorter than 20 bytes or lacks the ELF
     * magic; the stream is closed on every path.
     */
    public static String parseSo(String filePath)  {
        try (FileInputStream fis = new FileInputStream(new File(filePath))) {

        // Read the ELF header to verify it's a valid ELF file
        byte[] elfHeader = new byte[20];
        if (fis.read(elfHeader) != elfHeader.length) {
            throw new IOException("Failed to read ELF header");
        }

        if (elfHeader[0] != 0x7f || elfHeader[1] != 'E' || elfHeader[2] != 'L' || elfHeader[3] != 'F') {
            throw new IOException("Not a valid ELF file");
        }

        // The e_machine field is located at offset 0x12 (18) in the ELF header (2 bytes, little-endian)
        ByteBuffer byteBuffer = ByteBuffer.wrap(elfHeader, 18, 2);
        // The two bytes are read low byte first. Bytes B7 00 give 0x00B7 = 183 and map to "arm64";
        // bytes 28 00 give 40 and map to "arm".
        byteBuffer.order(ByteOrder.LITTLE_ENDIAN);

        // Read e_machine value (machine architecture)
        short eMachine = byteBuffer.getShort();

        // Map the e_machine value to an architecture name
        if (eMachine == 3) {
            return "x86";
        } else if (eMachine == 8) {
            return "MIPS";
        } else if (eMachine == 20) {
            return "PowerPC";
        } else if (eMachine == 22) {
            return "S390";
        } else if (eMachine == 40) {
            return "arm";
        } else if (eMachine == 62) {
            return "x86_64";
        } else if (eMachine == 183) {
            return "arm64";
        } else if (eMachine == 243) {
            return "RISC-V";
        } else {
            // Any other machine code comes back as text, for example 0x0102 as "Unknown (0x0102)".
            // Callers thus get a non-null string that matches none of the INSTALL_ABI constants.
            return "Unknown (" + String.format("0x%04X", eMachine) + ")";
        }
        } catch (Exception e) {
            return null;
        }
    }

    private static class PlatformUtil {
        private static final String AAB_SPLIT_CONFIG_PREFIX = "split_config.";

        private PlatformUtil(Context context) {
        }

        /**
         * 获取安装的原始指令集
         *
         * @return 返回类型 {@link PlatformModule#INSTALL_ABI_X86} 或者
         * {@link PlatformModule#INSTALL_ABI_X86_64} 或者
         * {@link PlatformModule#INSTALL_ABI_ARM} 或者
         * {@link PlatformModule#INSTALL_ABI_ARM64} 或者 null
         */
        public static String getInstallAbi(Context context) {
            return getInstallAbi(context.getApplicationInfo());
        }

        public static String getInstallAbi(ApplicationInfo applicationInfo) {
            String abi = null;

            String nativeLibraryDir = applicationInfo.nativeLibraryDir;
            Log.i(TAG, "nativeLibraryDir=" + nativeLibraryDir);
            String abiName = null;
            if (nativeLibraryDir == null) {
                // nativeLibraryDir 为空时，从 AAB 的 split_config 包名推断指令集
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                    // splitSourceDirs exists from API 21 onward, hence the version gate; on older
                    // releases the result stays null.
                    String[] splitSourceDirs = applicationInfo.splitSourceDirs;
                    // splitSourceDirs is null when the app has no splits; there is then nothing
                    // to read and the ABI stays null.
                    for (String splitSourceDir : splitSourceDirs != null ? splitSourceDirs : new String[0]) {
                        // A split whose suffix matches no known set, such as "split_config.en.apk"
                        // giving "en.apk", becomes the provisional result and the scan continues.
                        // A later match replaces it; otherwise the last unmatched suffix is
                        // returned.
                        if (splitSourceDir.contains(AAB_SPLIT_CONFIG_PREFIX)) {
                            int i = splitSourceDir.lastIndexOf(AAB_SPLIT_CONFIG_PREFIX);
                            // Only the text after the last "split_config." is matched. For
                            // example, ".../split_config.arm64_v8a.apk" gives "arm64_v8a.apk",
                            // which contains "arm64_v8a" and yields "arm64".
                            abiName = splitSourceDir.substring(i + AAB_SPLIT_CONFIG_PREFIX.length());

                            // x86_64 is tested before x86 because "x86" is a substring of
                            // "x86_64"; the reverse order would report a 64-bit split as x86.
                            if (abiName.contains(INSTALL_ABI_X86_64)) {
                                abi = INSTALL_ABI_X86_64;
                                break;
                            }
                            if (abiName.contains(INSTALL_ABI_X86)) {
                                abi = INSTALL_ABI_X86;
                                break;
                            }
                            if (abiName.contains(LIB_DIR_ARM64) || abiName.contains("arm64_v8a")) {
                                abi = INSTALL_ABI_ARM64;
                                break;
                            }
                            if (abiName.contains(LIB_DIR_ARM) || abiName.contains("armeabi")) {
                                abi = INSTALL_ABI_ARM;
                                break;
                            }
                            // 未识别的 split 名称保留原值，继续查找
                            abi = abiName;
                        }
                    }
                }
            } else {
                File file = new File(nativeLibraryDir);
                // Only the last path component counts. For example, ".../lib/arm64" gives "arm64",
                // which is returned as is; an empty name is returned as the empty string.
                abiName = file.getName();

                if (TextUtils.isEmpty(abiName)
                        || "arm".equals(abiName)
                        || "arm64".equals(abiName)
                        || "x86".equals(abiName)
                        || "x86_64".equals(abiName)) {
                    abi = abiName;
                } else {
                    // 目录名不是指令集名称时，解析目录下的 so 文件
                    abi = identifySo(nativeLibraryDir);
                    // For a folder such as ".../lib/armeabi-v7a", a library inside is parsed, and
                    // machine 40 turns the result into "arm". If parsing fails, the folder name
                    // itself is returned.
                    if (TextUtils.isEmpty(abi)) {
                        abi = abiName;
                    }
                }
                Log.i(TAG, "identifyNativeLibraryDir=" + nativeLibraryDir);
            }
            Log.i(TAG, "nativeLibrary abi=" + abi);

            return abi;
        }

    }

}
