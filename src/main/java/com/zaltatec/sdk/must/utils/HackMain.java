/*
 * Extracts native libraries from a jar or zip package into a private library directory, and
 * splices a class loader for that package into an existing loader's parent chain.
 * addJarToClassLoaderList first runs copyNativeBinariesIfNeededLI, which keeps a hidden record
 * file beside the libraries so that an unchanged package is not extracted again. It then either
 * creates and inserts one shared loader or adds the jar to the loader already held in
 * sOurClassLoader. Extraction tries ABIs in the order given by supportSelectBestCpuAbis, which
 * moves x86 ABIs to the front. On an ARM install detected as an emulator, when the package has no
 * liblbfb_x86.so, a two-pass path runs instead: it extracts every other library for the first
 * matching ABI, then installs liblbfb.so from each ABI folder under a name taken from
 * INSTALLABI_ZIPABI_LIBNAME_MAP, so ARM and x86 builds sit side by side.
 */
package com.zaltatec.sdk.must.utils;

import android.content.Context;
import android.text.TextUtils;

import com.zaltatec.sdk.common.log.Xlog;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Enumeration;
import java.util.List;
import java.util.zip.ZipEntry;
import java.util.zip.ZipException;
import java.util.zip.ZipFile;

public class HackMain extends HackUtil {
    private static final String LIB_LBFB_X86 = "liblbfb_x86.so";
    private static final String LIB_LBFB = "liblbfb.so";
    private static final String TAG = "HackMain";

    //每一项: {安装ABI, 压缩包中的ABI目录, 提取后的库名}
    private static final String[][] INSTALLABI_ZIPABI_LIBNAME_MAP = {
            {"x86", "x86", LIB_LBFB_X86},
            {"x86", "armeabi-v7a", LIB_LBFB},
            {"x86_64", "x86_64", LIB_LBFB_X86},
            {"x86_64", "arm64-v8a", LIB_LBFB},
            {"armeabi-v7a", "armeabi-v7a", LIB_LBFB},
            {"armeabi-v7a", "x86", LIB_LBFB_X86},
            {"arm64-v8a", "arm64-v8a", LIB_LBFB},
            {"arm64-v8a", "x86_64", LIB_LBFB_X86}
    };

    /**
     * Returns the single loader this class inserts, creating it on the first call and reusing it
     * afterwards. A failed native extraction is only logged, so the jar is still loaded. On the
     * first call isAppend is not used. On later calls the same loader is returned even when adding
     * the jar fails.
     */
    public static ClassLoader addJarToClassLoaderList(final Context context,
            final String jarFile,
            final String optimizedDirectory,
            final String libraryPath,
            final ClassLoader baseClassLoader,
            final boolean isAppend,
            final boolean removeOldLib) {
        if (Xlog.isDebugLevel()) {
            Xlog.d(TAG, "addJarToClassLoaderList: jarPath = " + jarFile
                    + ", optimizedDirectory = " + optimizedDirectory
                    + ", libraryPath = " + libraryPath
                    + ", loader = " + baseClassLoader
                    + ", isAppend = " + isAppend
                    + ", removeOldLib = " + removeOldLib);
        }

        boolean ret =
                copyNativeBinariesIfNeededLI(context, jarFile,
                        libraryPath, removeOldLib);
        if (!ret && Xlog.isDebugLevel()) {
            Xlog.e(TAG, "copyNativeBinariesIfNeededLI failed!");
        }
        if (Xlog.isDebugLevel()) {
            Xlog.d(TAG, "Try add to new ClassLoader!");
        }
        // sOurClassLoader is a static field of HackUtil, so while it is set, every later jar goes
        // into this same loader instead of a new one.
        ClassLoader ourClassLoader = sOurClassLoader;
        if (ourClassLoader == null) {
            //找到最上层的非系统ClassLoader,把新建的ClassLoader插入为它的parent
            ClassLoader lastUserLoader = baseClassLoader;
            // Walks to the top of the parent chain and keeps the last loader that is neither
            // bootstrapLoader nor systemLoader. If every parent is one of those two,
            // baseClassLoader itself is kept. Example: base -> A -> system gives A.
            for (ClassLoader parent = lastUserLoader.getParent(); parent != null; parent = parent.getParent()) {
                if (Xlog.isDebugLevel()) {
                    Xlog.d(TAG, " Searching last user ClassLoader, this one is " + parent);
                }
                if (parent != bootstrapLoader && parent != systemLoader) {
                    lastUserLoader = parent;
                }
            }
            // The new loader takes lastUserLoader's old parent as its own. Then lastUserLoader's
            // parent field is rewritten to point at it, so base -> A -> system becomes base -> A
            // -> ours -> system.
            ourClassLoader = getNewClassLoader(jarFile, optimizedDirectory, libraryPath,
                    lastUserLoader.getParent());
            if (Xlog.isDebugLevel()) {
                Xlog.d(TAG, "Can't find ourClassLoader in this list, new ClassLoader() @ " + ourClassLoader);
            }
            setObjectFieldRaw(lastUserLoader, "parent", ourClassLoader, true);
            sOurClassLoader = ourClassLoader;
        } else if (addJarToClassLoaderRaw(jarFile, optimizedDirectory, libraryPath,
                ourClassLoader, isAppend) && Xlog.isDebugLevel()) {
            Xlog.d(TAG, "Add jarFile[" + jarFile + "] to ourClassLoader[" + ourClassLoader + "] success!");
        }
        return ourClassLoader;
    }

    /**
     * 从源文件中提取本地so库到目标路径.
     *
     * @param ctx         ApplicationContext上下文
     * @param libraryPath 存放库的目标路径,绝对路径
     * @param packageFile 源apk文件
     * @return true if success false if fail
     */
    protected static boolean cachePackageSharedLibsLI(Context ctx, String libraryPath,
            File packageFile, boolean removeOldLib) {
        // The zip is closed when this method returns. Any exception, including the IOException
        // thrown for a ../ entry name, yields false.
        try (ZipFile zipfile = new ZipFile(packageFile)) {
            boolean result;
            // The two-pass path runs only on an ARM install that reports as an emulator, and only
            // when no lib/.../liblbfb_x86.so entry exists. Passing the ZipFile selects the private
            // overload further down.
            if (isNeedLoadDoubleLiblbfb(ctx) && hasOnlyLiblbfb(zipfile)) {
                result = cachePackageSharedLibsLI(ctx, libraryPath, zipfile, removeOldLib);
            } else {
                // Qualified with HackUtil so that the base class's File-taking version runs. This
                // method hides it with the same signature, so without the prefix the call would
                // recurse into itself.
                result = HackUtil.cachePackageSharedLibsLI(ctx, libraryPath, packageFile, removeOldLib);
            }
            return result;
        } catch (ZipException e) {
            Xlog.w(TAG, "Failed to extract data from package file", e);
        } catch (IOException e) {
            Xlog.w(TAG, "Failed to cache package shared libs", e);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return false;
    }

    /**
     * 按需把jar中的so库提取到libPath,已提取且未变化时跳过.
     */
    private static boolean copyNativeBinariesIfNeededLI(final Context context, final String jarFile,
            final String libPath, boolean removeOldLib) {
        // False means the jar is missing or extraction failed. True means either that libPath is
        // null, so nothing was extracted, or that the libraries in libPath are taken to match the
        // jar.
        boolean ret;
        //if jarFile not exists,no need to extract libraries!
        File file_jarFile = new File(jarFile);
        if (!file_jarFile.exists()) {
            return false;
        }
        //if libPath is null,no need to extract libraries!
        if (libPath == null) {
            return true;
        }
        File file_libPath = new File(libPath);
        file_libPath.mkdirs();

        // The record is named after the jar's last path segment, so /data/x/plugin.jar gives
        // .plugin.jar.newsinfo inside libPath. Two jars with the same file name in different
        // folders therefore share one record.
        String info_file_name = "." + jarFile.substring(jarFile.lastIndexOf('/') + 1) + ".newsinfo";
        File info_file = new File(libPath, info_file_name);
        LibraryInfo saved_info = null;
        if (info_file.exists()) {
            saved_info = LibraryInfo.readObjectFromFile(info_file.getPath());
        }

        LibraryInfo cur_jarfile_info = new LibraryInfo(jarFile);
        // A stored record that is equal, by LibraryInfo.equals, to one built from the current jar
        // means the last successful extraction came from this jar, so copying is skipped.
        if ((saved_info != null) && saved_info.equals(cur_jarfile_info)) {
            if (Xlog.isDebugLevel()) {
                Xlog.i(TAG, "no need to extract libraries for " + jarFile);
            }
            // Only jars whose names end in "zaltatec.jar" get the extra check that at least one .so
            // file still exists. For other jars, a matching record alone is enough.
            if (TextUtils.isEmpty(jarFile) || !jarFile.endsWith("zaltatec.jar")) {
                return true;
            }
            File libDir = new File(libPath);
            boolean hasSo = false;
            if (libDir.exists()) {
                File[] files = libDir.listFiles();
                // listFiles returns null when the directory can't be listed, and that case reports
                // failure instead of re-extracting.
                if (files == null) {
                    return false;
                }
                for (File file : files) {
                    if (file.isFile()) {
                        String fileName = file.getName();
                        // The suffix test ignores case, so a file named LIBX.SO also counts as a
                        // library.
                        if (fileName.toLowerCase().endsWith(".so")) {
                            hasSo = true;
                        }
                    }
                }
            }
            if (hasSo) {
                return true;
            }
            //so库已丢失,重新提取
            info_file.delete();
        }
        //libPath不能和jar文件所在目录相同
        if (file_jarFile.getParent().equals(libPath)) {
            throw new RuntimeException(
                    "ERROR: libraryPath shouldn't be the same as jarPath,please using other private directory "
                            + "for libraryPath!");
        }
        ret = cachePackageSharedLibsLI(context, libPath, new File(jarFile), removeOldLib);
        // The record is written only after a successful extraction, so a failed run leaves no
        // matching record and the next call extracts again. The old record is removed before the
        // new one is written.
        if (ret) {
            if (info_file.exists()) {
                info_file.delete();
            }
            LibraryInfo.writeObjectToFile(info_file.getPath(), cur_jarfile_info);
        }
        return ret;
    }

    /**
     * 遍历压缩文件的每一个条目找到其中指定ABI的Native类库安装到相应的目录下.
     *
     * @param libraryRoot   类库安装的根路径<br/>
     * @param abiFolder     类库存放的目录<br/>
     * @param zipFile       原始的apk文件<br/>
     * @param exceptLibrary 不安装的类库名列表,可为null<br/>
     * @return <b>0</b>类库提取成功<br/>
     * <b>1</b> 不是Native类库<br/>
     * <b>2</b> 类库选择的系统架构ABI不对应<br/>
     */
    private static int cachePackageSharedLibsForAbiLI(String libraryRoot,
            ZipFile zipFile, String abiFolder, List<String> exceptLibrary)
            throws ZipException, IOException {
        File targetDir = new File(libraryRoot);
        boolean hasNativeLibs = false;
        boolean installed = false;
        final int abiFolderLen = abiFolder.length();
        try {
            for (Enumeration<? extends ZipEntry> zipEntries = zipFile.entries();
                    zipEntries.hasMoreElements(); ) {

                final ZipEntry zipEntry = zipEntries.nextElement();
                if (zipEntry.isDirectory()) {
                    continue;
                }
                final String entryName = zipEntry.getName();
                // Rejects path traversal in entry names. The IOException is printed below and
                // passed on, so the extraction fails as a whole.
                if (entryName.contains("../")) {
                    throw new IOException("entry name contains illegal characters ../");
                }
                //比较的最短长度lib/++/?************.so
                if (entryName.length() < 13) {
                    continue;
                }
                if (!entryName.endsWith(".so")) {
                    continue;
                }

                if (!entryName.startsWith("lib/")) {
                    continue;
                }
                int n = entryName.lastIndexOf('/');
                if (n < 0) {
                    continue;
                }
                if (!entryName.regionMatches(n + 1, "lib", 0, 3)) {
                    continue;
                }
                // This is set before the ABI check, so any lib/.../lib*.so entry counts as native.
                // A package whose libraries are all for other ABIs therefore returns 2, not 1.
                hasNativeLibs = true;
                // Accepts only entries whose last slash falls right after lib/<abiFolder>. For
                // abiFolder x86 (length 3), lib/x86/libfoo.so passes with n = 7, while
                // lib/x86_64/libfoo.so has n = 10 and is skipped even though it starts with
                // lib/x86.
                if (n != (4 + abiFolderLen) || !entryName.regionMatches(4, abiFolder, 0, abiFolderLen)) {
                    continue;
                }
                String fileName = entryName.substring(n + 1);

                if (!isFilenameSafe(new File(fileName))) {
                    continue;
                }

                // 判断该so库文件是否在禁安装文件列表中.
                if (exceptLibrary != null && exceptLibrary.contains(fileName)) {
                    continue;
                }
                // This is set before copying, so it means that at least one entry was chosen for
                // this ABI. A copy that fails throws and ends the whole call.
                installed = true;

                String filePath = targetDir.getPath() + File.separator + fileName;
                File sharedLibraryFile = new File(filePath);
                if (Xlog.isDebugLevel()) {
                    Xlog.d(TAG, "Caching shared lib " + zipEntry.getName());
                }
                // The directory is created only when an entry is about to be copied, so an ABI
                // with no match creates nothing here.
                targetDir.mkdirs();
                cacheNativeBinaryLI(zipFile, zipEntry, targetDir, sharedLibraryFile);
            }
        } catch (IOException e) {
            // The exception is rethrown unchanged after printing. Files copied before the failure
            // stay in libraryRoot.
            e.printStackTrace();
            throw e;
        }
        if (!hasNativeLibs) {
            //非native类库
            return 1;
        }
        if (!installed) {
            //native类库,但不兼容该ABI
            return 2;
        }
        //native类,兼容该ABI
        return 0;
    }


    /**
     * True only for an ARM install that isEmulator reports as an emulator. Every other install
     * skips the two-pass path.
     */
    private static boolean isNeedLoadDoubleLiblbfb(Context ctx) {
        if (!PlatformUtil.isInstallArm()) {
            return false;
        }

        return isEmulator(ctx);
    }

    /**
     * Returns false as soon as any entry under lib/ named liblbfb_x86.so is found, and true
     * otherwise, including for a package with no native libraries at all. It applies the same
     * entry filters as the extraction loops, and a name containing ../ throws instead of being
     * skipped.
     */
    private static boolean hasOnlyLiblbfb(ZipFile zipFile) throws IOException {
        for (Enumeration<? extends ZipEntry> zipEntries = zipFile.entries();
                zipEntries.hasMoreElements(); ) {

            final ZipEntry zipEntry = zipEntries.nextElement();
            if (zipEntry.isDirectory()) {
                continue;
            }
            final String entryName = zipEntry.getName();
            if (entryName.contains("../")) {
                throw new IOException("entry name contains illegal characters ../");
            }
            //比较的最短长度lib/++/?************.so
            if (entryName.length() < 13) {
                continue;
            }
            if (!entryName.endsWith(".so")) {
                continue;
            }

            if (!entryName.startsWith("lib/")) {
                continue;
            }
            int n = entryName.lastIndexOf('/');
            if (n < 0) {
                continue;
            }
            if (!entryName.regionMatches(n + 1, "lib", 0, 3)) {
                continue;
            }
            // from: lib/abi1/*.so
            // to: *.so
            String fileName = entryName.substring(n + 1);

            if (!isFilenameSafe(new File(fileName))) {
                continue;
            }

            if (LIB_LBFB_X86.equals(fileName)) {
                return false;
            }
        }
        return true;
    }

    /**
     * Copies only the entries named in onlyLibraries, from any ABI folder, and names each copy by
     * getLibName using the install ABI abiFolder and the entry's folder. With abiFolder
     * armeabi-v7a, lib/armeabi-v7a/liblbfb.so is written as liblbfb.so and lib/x86/liblbfb.so as
     * liblbfb_x86.so. lib/arm64-v8a/liblbfb.so has no table row, so it is skipped. Return codes
     * are as in cachePackageSharedLibsForAbiLI.
     */
    private static int cachePackageSharedLibsForAbiLIForlbfb(String libraryRoot,
                                                      ZipFile zipFile, String abiFolder, List<String> onlyLibraries) throws IOException {
        File targetDir = new File(libraryRoot);
        boolean hasNativeLibs = false;
        boolean installed = false;
        try {
            for (Enumeration<? extends ZipEntry> zipEntries = zipFile.entries();
                 zipEntries.hasMoreElements(); ) {

                final ZipEntry zipEntry = zipEntries.nextElement();
                if (zipEntry.isDirectory()) {
                    continue;
                }
                final String entryName = zipEntry.getName();
                if (entryName.contains("../")) {
                    throw new IOException("entry name contains illegal characters ../");
                }
                //比较的最短长度lib/++/?************.so
                if (entryName.length() < 13) {
                    continue;
                }
                if (!entryName.endsWith(".so")) {
                    continue;
                }

                if (!entryName.startsWith("lib/")) {
                    continue;
                }
                int n = entryName.lastIndexOf('/');
                if (n < 0) {
                    continue;
                }
                if (!entryName.regionMatches(n + 1, "lib", 0, 3)) {
                    continue;
                }

                hasNativeLibs = true;

                // from: lib/abi1/*.so
                // to: *.so
                String fileName = entryName.substring(n + 1);

                if (!isFilenameSafe(new File(fileName))) {
                    continue;
                }

                //只处理列表中的so库
                if (!onlyLibraries.contains(fileName)) {
                    continue;
                }

                // from: lib/abi1/*.so
                // to: abi1
                String zipAbi = entryName.substring(entryName.indexOf('/') + 1, n);

                // zipAbi is everything between the first and the last slash. A deeper entry such
                // as lib/a/b/liblbfb.so yields a/b, finds no row and is skipped.
                String target = getLibName(abiFolder, zipAbi);
                if (target == null) {
                    continue;
                }

                installed = true;

                String filePath = targetDir.getPath() + File.separator + target;
                File sharedLibraryFile = new File(filePath);
                if (Xlog.isDebugLevel()) {
                    Xlog.d(TAG, "Caching shared lib " + zipEntry.getName());
                }
                targetDir.mkdirs();
                cacheNativeBinaryLI(zipFile, zipEntry, targetDir, sharedLibraryFile);
            }
        } catch (IOException e) {
            e.printStackTrace();
            throw e;
        }
        if (!hasNativeLibs) {
            //非native类库
            return 1;
        }
        if (!installed) {
            //native类库,但不兼容该ABI
            return  2;
        }
        //native类,兼容该ABI
        return 0;
    }

    /**
     * Maps an x86 ABI folder to the ARM ABI of the same word size: x86_64 gives arm64-v8a, x86
     * gives armeabi-v7a, and anything else gives null.
     */
    private static String targetCpuAbi(String abiFolder) {
        if ("x86_64".equals(abiFolder)) {
            return "arm64-v8a";
        } else if ("x86".equals(abiFolder)) {
            return "armeabi-v7a";
        }
        return null;
    }

    /**
     * Reorders the ABIs from selectBestCpuAbis so that x86_64 and then x86 come first whenever any
     * x86 ABI is present, keeping the other entries in their order. A null list is returned as is.
     */
    protected static String[] supportSelectBestCpuAbis(Context ctx) {
        String []cpuabis = selectBestCpuAbis(ctx);
        if (cpuabis != null) {
            boolean isSupportx86 = false;
            for (String cpuabi: cpuabis) {
                // contains also matches x86_64, so a list with only x86_64 is reordered too.
                if (cpuabi.contains("x86")) {
                    isSupportx86 = true;
                }
            }
            if (isSupportx86) {
                ArrayList<String> list = new ArrayList<String>(Arrays.asList(cpuabis));
                //x86优先
                if (list.contains("x86")) {
                    // x86 is moved to the front first, then x86_64 is moved in front of it. For
                    // example, arm64-v8a, x86_64, x86 becomes x86_64, x86, arm64-v8a.
                    list.remove("x86");
                    list.add(0, "x86");
                }
                //x86_64优先
                if (list.contains("x86_64")) {
                    list.remove("x86_64");
                    list.add(0, "x86_64");
                }
                // The list has the same length as cpuabis, so toArray copies into that same array
                // and returns it.
                cpuabis = list.toArray(cpuabis);
            }
        }
        return cpuabis;
    }

    /**
     * Runs two passes over the same ABI order. The first pass extracts every library except
     * liblbfb.so for the first ABI whose folder matches. The second pass copies only liblbfb.so,
     * under names chosen by getLibName, and returns true at the first ABI for which it copies one.
     */
    private static boolean cachePackageSharedLibsLI(Context ctx, String libraryRoot,
            ZipFile zipFile, boolean removeOldLib) {
        if (removeOldLib) {
            // This runs before any check, so old libraries are removed even when no ABI list is
            // found.
            removeNativeBinariesLI(libraryRoot);
        }
        try {
            String cpuAbiList[] = supportSelectBestCpuAbis(ctx);
            if ((cpuAbiList == null) || (cpuAbiList.length < 1)) {
                return false;
            }

            List<String> exceptLibraries = new ArrayList<String>();
            // liblbfb.so is excluded from the first pass, and in the second pass this same list
            // becomes the only name that is copied.
            exceptLibraries.add(LIB_LBFB);
            boolean fits = false;
            for (String cpuAbi : cpuAbiList) {
                if (Xlog.isDebugLevel()) {
                    Xlog.d(TAG, "cachePackageSharedLibsLI: try cpuAbi " + cpuAbi);
                }
                if (cpuAbi == null) {
                    continue;
                }
                int retCode = cachePackageSharedLibsForAbiLI(libraryRoot, zipFile, cpuAbi,
                        exceptLibraries);
                // fits is overwritten on each try and ends up holding the result for the last ABI
                // tried: either the one that broke the loop with 0, or the last one in the list.
                // Code 1 neither breaks the loop nor sets fits to false.
                fits = retCode != 2;

                if (retCode == 2) {
                    if (Xlog.isDebugLevel()) {
                        Xlog.w(TAG, "Native ABI mismatch from package file, try next cpuAbi");
                    }
                } else if (retCode == 0) {
                    if (Xlog.isDebugLevel()) {
                        Xlog.i(TAG, "Found matched native library, cpuAbi = " + cpuAbi);
                    }
                    break;
                }
            }

            // 保留liblbfb，加入liblbfb_x86
            for (String cpuAbi : cpuAbiList) {
                if (Xlog.isDebugLevel()) {
                    Xlog.d(TAG, "cachePackageSharedLibsLI: try cpuAbi " + cpuAbi);
                }
                if (cpuAbi == null) {
                    continue;
                }
                int retCode = cachePackageSharedLibsForAbiLIForlbfb(libraryRoot, zipFile, cpuAbi, exceptLibraries);
                if (retCode == 2) {
                    if (Xlog.isDebugLevel()) {
                        Xlog.w(TAG, "Native ABI mismatch from package file, try next cpuAbi");
                    }
                } else if (retCode == 0) {
                    if (Xlog.isDebugLevel()) {
                        Xlog.i(TAG, "Found matched native library, cpuAbi = " + cpuAbi);
                    }
                    // Returns true here whatever fits holds. If no ABI copies liblbfb.so, the
                    // result falls back to fits from the first pass.
                    return true;
                }
            }

            return fits;
        } catch (ZipException e) {
            Xlog.w(TAG, "Failed to extract data from package file", e);
            return false;
        } catch (IOException e) {
            Xlog.w(TAG, "Failed to cache package shared libs", e);
            return false;
        } catch (Exception e) {
            e.printStackTrace();
            return false;
        }
    }

    /**
     * Does a linear search for an exact pair. Install x86 with zip armeabi-v7a gives liblbfb.so,
     * and install arm64-v8a with zip x86_64 gives liblbfb_x86.so. A pair that is not listed, such
     * as install x86 with zip arm64-v8a, gives null.
     */
    private static String getLibName(String installAbi, String zipAbi) {
        for (int i = 0; i < INSTALLABI_ZIPABI_LIBNAME_MAP.length; i++) {
            String[] row = INSTALLABI_ZIPABI_LIBNAME_MAP[i];
            //如果进程ABI和libs ABI配置完全匹配
            if (row[0].equals(installAbi) && row[1].equals(zipAbi)) {
                return row[2];
            }
        }
        return null;
    }
}
