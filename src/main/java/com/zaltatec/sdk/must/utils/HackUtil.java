package com.zaltatec.sdk.must.utils;

import android.content.Context;
import android.os.Build;
import android.text.TextUtils;

import com.zaltatec.sdk.common.log.Xlog;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.Array;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Enumeration;
import java.util.List;
import java.util.Locale;
import java.util.regex.Pattern;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

import dalvik.system.DexClassLoader;

/**
 * Loads plugin jars through one shared DexClassLoader spliced into the host's parent chain, and
 * extracts the native libraries of the best matching ABI next to them.
 */
public class HackUtil {
    private static final String TAG = "HackUtil";

    /**
     * Same rule as the platform's file name check: letters, digits and a few punctuation marks.
     */
    private static final Pattern SAFE_FILENAME_PATTERN = Pattern.compile("[\\w%+,./=_-]+");

    /**
     * The system loader and its parent (the boot loader on Android); the splice skips both.
     */
    protected static final ClassLoader systemLoader = ClassLoader.getSystemClassLoader();
    protected static final ClassLoader bootstrapLoader = systemLoader.getParent();

    /**
     * The shared loader, created by the first addJarToClassLoaderList call of HackUtil or HackMain.
     */
    protected static volatile ClassLoader sOurClassLoader;

    /**
     * Returns the shared loader. The first call creates it and splices it into the parent chain.
     * Later calls only add jarFile to it, and the loader argument is then ignored.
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

        // A failed extraction is only logged; a missing library shows up later at load time.
        if (!copyNativeBinariesIfNeededLI(context, jarFile, libraryPath, removeOldLib)) {
            Xlog.e(TAG, "copyNativeBinariesIfNeededLI failed for " + jarFile);
        }
        // Read once, so the null check and the use see the same value.
        ClassLoader ourClassLoader = sOurClassLoader;
        if (ourClassLoader == null) {
            //找到最上层的非系统ClassLoader,把新建的ClassLoader插入为它的parent
            ClassLoader lastUserLoader = baseClassLoader;
            // Walks to the outermost loader that is neither the system nor the boot loader. For
            // example, the chain app -> X -> system -> boot ends with X; with no such parent,
            // baseClassLoader itself is used. The new loader takes X's old parent, so every loader
            // in the chain reaches the plugin jar through delegation, after the system and boot
            // loaders.
            for (ClassLoader parent = lastUserLoader.getParent(); parent != null; parent = parent.getParent()) {
                if (parent != bootstrapLoader && parent != systemLoader) {
                    lastUserLoader = parent;
                }
            }
            ourClassLoader = getNewClassLoader(jarFile, optimizedDirectory, libraryPath,
                    lastUserLoader.getParent());
            if (Xlog.isDebugLevel()) {
                Xlog.d(TAG, "new ClassLoader() @ " + ourClassLoader + ", parent of " + lastUserLoader);
            }
            // The "parent" field is declared on java.lang.ClassLoader, hence the superclass
            // search.
            setObjectFieldRaw(lastUserLoader, "parent", ourClassLoader, true);
            // Set only after the splice. Later calls then add jars to this loader instead of
            // creating another.
            sOurClassLoader = ourClassLoader;
        } else if (addJarToClassLoaderRaw(jarFile, optimizedDirectory, libraryPath,
                ourClassLoader, isAppend) && Xlog.isDebugLevel()) {
            Xlog.d(TAG, "Add jarFile[" + jarFile + "] to ourClassLoader[" + ourClassLoader + "] success!");
        }
        return ourClassLoader;
    }

    /**
     * 按需把jar中的so库提取到libPath,记录文件与jar一致时跳过.
     */
    private static boolean copyNativeBinariesIfNeededLI(final Context context, final String jarFile,
            final String libPath, boolean removeOldLib) {
        File jar = new File(jarFile);
        // A missing jar gives false, which the caller only logs.
        if (!jar.exists()) {
            return false;
        }
        // No lib dir: nothing to extract.
        if (libPath == null) {
            return true;
        }
        //libPath不能和jar文件所在目录相同
        if (libPath.equals(jar.getParent())) {
            throw new RuntimeException(
                    "ERROR: libraryPath shouldn't be the same as jarPath,please using other private directory "
                            + "for libraryPath!");
        }
        new File(libPath).mkdirs();

        // The record sits in libPath, e.g. /a/b/game.jar records to ".game.jar.newsinfo".
        File infoFile = new File(libPath, "." + jar.getName() + ".newsinfo");
        LibraryInfo curInfo = new LibraryInfo(jarFile);
        // Matching path, size and modification time mean the jar is unchanged since the last
        // successful extraction. In that case removeOldLib is not applied either.
        if (infoFile.exists() && curInfo.equals(LibraryInfo.readObjectFromFile(infoFile.getPath()))) {
            if (Xlog.isDebugLevel()) {
                Xlog.i(TAG, "no need to extract libraries for " + jarFile);
            }
            return true;
        }
        boolean ret = cachePackageSharedLibsLI(context, libPath, jar, removeOldLib);
        if (ret) {
            // Written only after a successful extraction, so a failed run retries next time.
            LibraryInfo.writeObjectToFile(infoFile.getPath(), curInfo);
        }
        return ret;
    }

    /**
     * 从jar中提取最合适ABI的本地so库(lib/&lt;abi&gt;/lib*.so)到libraryPath.
     *
     * @param ctx         ApplicationContext上下文
     * @param libraryPath 存放库的目标路径,绝对路径
     * @param packageFile 源jar/apk文件
     * @return true when the libraries of one ABI were extracted or the jar has none, false when
     * none of its ABIs fits or extraction failed
     */
    protected static boolean cachePackageSharedLibsLI(Context ctx, String libraryPath,
            File packageFile, boolean removeOldLib) {
        ZipFile zipFile = null;
        try {
            zipFile = new ZipFile(packageFile);
            // Old libraries are removed only after the jar has opened as a zip, so an unreadable
            // jar leaves the previous libraries in place.
            if (removeOldLib) {
                removeNativeBinariesLI(libraryPath);
            }
            String[] cpuAbiList = selectBestCpuAbis(ctx);
            if (cpuAbiList == null || cpuAbiList.length < 1) {
                return false;
            }
            // The first ABI that yields at least one library wins. Code 2 (native libraries, but
            // none for this ABI) moves on to the next ABI.
            for (String cpuAbi : cpuAbiList) {
                if (cpuAbi == null) {
                    continue;
                }
                int retCode = cachePackageSharedLibsForAbiLI(libraryPath, zipFile, cpuAbi);
                if (retCode == 0) {
                    if (Xlog.isDebugLevel()) {
                        Xlog.i(TAG, "Found matched native library, cpuAbi = " + cpuAbi);
                    }
                    return true;
                }
                if (retCode == 1) {
                    // No native library for any ABI: nothing to do.
                    return true;
                }
                if (Xlog.isDebugLevel()) {
                    Xlog.w(TAG, "Native ABI mismatch from package file, try next cpuAbi");
                }
            }
            Xlog.w(TAG, "No native library of " + packageFile + " fits the cpuAbis");
            return false;
        } catch (Exception e) {
            Xlog.w(TAG, "Failed to cache package shared libs", e);
        } finally {
            if (zipFile != null) {
                try {
                    zipFile.close();
                } catch (IOException ignored) {
                }
            }
        }
        return false;
    }

    /**
     * 把压缩包中 lib/&lt;abiFolder&gt;/lib*.so 的条目提取到libraryRoot.
     *
     * @return <b>0</b> 提取成功, <b>1</b> 不是Native类库, <b>2</b> 有Native类库但没有该ABI的
     */
    private static int cachePackageSharedLibsForAbiLI(String libraryRoot, ZipFile zipFile,
            String abiFolder) throws IOException {
        File targetDir = new File(libraryRoot);
        String prefix = "lib/" + abiFolder + "/";
        boolean hasNative = false;
        boolean installed = false;
        for (Enumeration<? extends ZipEntry> zipEntries = zipFile.entries(); zipEntries.hasMoreElements(); ) {
            ZipEntry zipEntry = zipEntries.nextElement();
            if (zipEntry.isDirectory()) {
                continue;
            }
            String entryName = zipEntry.getName();
            // One "../" entry aborts the whole extraction for every ABI, not just that entry.
            // Files already copied stay.
            if (entryName.contains("../")) {
                throw new IOException("entry name contains illegal characters ../: " + entryName);
            }
            if (!entryName.startsWith("lib/") || !entryName.endsWith(".so")) {
                continue;
            }
            // n is the last slash, so the file name must start with "lib", as in
            // lib/arm64-v8a/libfoo.so.
            int n = entryName.lastIndexOf('/');
            if (!entryName.regionMatches(n + 1, "lib", 0, 3)) {
                continue;
            }
            // Set for libraries of any ABI, so a jar whose libraries are all for other ABIs
            // returns 2, not 1.
            hasNative = true;
            // Only lib/<abiFolder>/<name>, nothing deeper.
            if (n != prefix.length() - 1 || !entryName.startsWith(prefix)) {
                continue;
            }
            String fileName = entryName.substring(n + 1);
            if (!isFilenameSafe(new File(fileName))) {
                continue;
            }
            if (Xlog.isDebugLevel()) {
                Xlog.d(TAG, "Caching shared lib " + entryName);
            }
            targetDir.mkdirs();
            // An existing file of the same name is replaced.
            cacheNativeBinaryLI(zipFile, zipEntry, targetDir, new File(targetDir, fileName));
            installed = true;
        }
        if (!hasNative) {
            return 1;
        }
        return installed ? 0 : 2;
    }

    /**
     * Copies one zip entry to sharedLibraryFile through a temporary file in sharedLibraryDir, so the
     * target is replaced in one rename and never seen half written.
     */
    protected static void cacheNativeBinaryLI(ZipFile zipFile, ZipEntry entry,
            File sharedLibraryDir, File sharedLibraryFile) throws IOException {
        // The temp file sits in the target folder so that renameTo stays on one file system.
        File tempFile = File.createTempFile("tmp", ".tmp", sharedLibraryDir);
        boolean done = false;
        InputStream in = null;
        FileOutputStream out = null;
        try {
            in = zipFile.getInputStream(entry);
            out = new FileOutputStream(tempFile);
            byte[] buffer = new byte[8192];
            int len;
            while ((len = in.read(buffer)) != -1) {
                out.write(buffer, 0, len);
            }
            out.flush();
            // Synced before the rename, so the target name never points at data that has not
            // reached the disk.
            out.getFD().sync();
            out.close();
            out = null;
            // The false argument grants read and execute to everyone, not only the owner.
            tempFile.setReadable(true, false);
            tempFile.setExecutable(true, false);
            // On failure, the finally block deletes the temp file.
            if (!tempFile.renameTo(sharedLibraryFile)) {
                throw new IOException("Couldn't rename " + tempFile + " to " + sharedLibraryFile);
            }
            done = true;
        } finally {
            if (in != null) {
                try {
                    in.close();
                } catch (IOException ignored) {
                }
            }
            if (out != null) {
                try {
                    out.close();
                } catch (IOException ignored) {
                }
            }
            if (!done) {
                tempFile.delete();
            }
        }
    }

    /**
     * True when the path holds only letters, digits and %+,./=_- and no "." or ".." part.
     */
    protected static boolean isFilenameSafe(File file) {
        String path = file.getPath();
        if (!SAFE_FILENAME_PATTERN.matcher(path).matches()) {
            return false;
        }
        // Only whole "." or ".." parts are refused. For example, "lib..so" passes.
        for (String part : path.split("/")) {
            if (".".equals(part) || "..".equals(part)) {
                return false;
            }
        }
        return true;
    }

    /**
     * Deletes the .so files directly inside nativeLibraryPath.
     */
    protected static void removeNativeBinariesLI(String nativeLibraryPath) {
        if (nativeLibraryPath == null) {
            return;
        }
        File[] files = new File(nativeLibraryPath).listFiles();
        if (files == null) {
            return;
        }
        for (File file : files) {
            // Only regular .so files directly inside the folder are deleted. Subfolders and the
            // record file stay.
            if (file.isFile() && file.getName().endsWith(".so")) {
                if (Xlog.isDebugLevel()) {
                    Xlog.d(TAG, "Deleting native binary " + file.getPath());
                }
                if (!file.delete()) {
                    Xlog.w(TAG, "Could not delete native binary: " + file.getPath());
                }
            }
        }
    }

    /**
     * ABI folders to try, best first: the install ABI, then Build.SUPPORTED_ABIS, without repeats.
     */
    protected static String[] selectBestCpuAbis(Context ctx) {
        List<String> abis = new ArrayList<String>();
        try {
            String installAbi = PlatformUtil.getInstallDirAbi();
            if (!TextUtils.isEmpty(installAbi)) {
                abis.add(installAbi);
            }
        } catch (Exception e) {
            // The Platform service is not up yet; the device list alone is used.
            Xlog.w(TAG, "install abi unknown: " + e);
        }
        String[] supported = Build.SUPPORTED_ABIS;
        if (supported != null) {
            for (String abi : supported) {
                // Repeats are skipped. For example, install ABI arm64-v8a with SUPPORTED_ABIS
                // [arm64-v8a, armeabi-v7a, armeabi] gives [arm64-v8a, armeabi-v7a, armeabi].
                if (!TextUtils.isEmpty(abi) && !abis.contains(abi)) {
                    abis.add(abi);
                }
            }
        }
        return abis.toArray(new String[abis.size()]);
    }

    /**
     * True on x86 hardware, when an x86 ABI is supported, or on an emulator build (by fingerprint or
     * hardware name).
     */
    public static boolean isEmulator(Context context) {
        String arch = System.getProperty("os.arch", "").toLowerCase(Locale.US);
        // matches needs the whole string, for example "i686", which contains no "x86".
        if (arch.contains("x86") || arch.contains("amd64") || arch.matches("i[3-6]86")) {
            return true;
        }
        String[] supported = Build.SUPPORTED_ABIS;
        if (supported != null) {
            for (String abi : supported) {
                if (abi != null && abi.contains("x86")) {
                    return true;
                }
            }
        }
        String fingerprint = Build.FINGERPRINT == null ? "" : Build.FINGERPRINT.toLowerCase(Locale.US);
        if (fingerprint.startsWith("generic") || fingerprint.startsWith("unknown")
                || fingerprint.contains("emulator") || fingerprint.contains("sdk_gphone")
                || fingerprint.contains("vbox")) {
            return true;
        }
        String hardware = Build.HARDWARE == null ? "" : Build.HARDWARE.toLowerCase(Locale.US);
        return hardware.contains("goldfish") || hardware.contains("ranchu")
                || hardware.contains("vbox86") || hardware.contains("nox") || hardware.contains("ttvm");
    }

    protected static ClassLoader getNewClassLoader(String jarFile, String optimizedDirectory,
            String libraryPath, ClassLoader parent) {
        // parent is the delegation parent, and the new loader holds no link to the loaders that
        // get spliced above it.
        return new DexClassLoader(jarFile, optimizedDirectory, libraryPath, parent);
    }

    /**
     * Sets a (possibly private or final) field of obj; with searchSupers the field may be declared
     * in a superclass. Returns false when it is missing or cannot be set.
     */
    protected static boolean setObjectFieldRaw(Object obj, String fieldName, Object value,
            boolean searchSupers) {
        try {
            Field field = findField(obj.getClass(), fieldName, searchSupers);
            field.set(obj, value);
            return true;
        } catch (Exception e) {
            Xlog.w(TAG, "setObjectFieldRaw " + fieldName + " of " + obj + " failed", e);
            return false;
        }
    }

    /**
     * Adds jarFile (and libDir, when given) to the path list of an existing BaseDexClassLoader. With
     * isAppend the jar goes after the loader's entries, otherwise before them.
     */
    protected static boolean addJarToClassLoaderRaw(String jarFile, String optimizedDirectory,
            String libDir, ClassLoader loader, boolean isAppend) {
        try {
            // pathList may be declared on a superclass, so supers are searched. dexElements is
            // looked up on the exact class of pathList.
            Object pathList = findField(loader.getClass(), "pathList", true).get(loader);
            Field elementsField = findField(pathList.getClass(), "dexElements", false);
            Object[] oldElements = (Object[]) elementsField.get(pathList);
            // Where addDexPath(String, File) is missing, NoSuchMethodException ends the method
            // here with false.
            Method addDexPath = pathList.getClass().getMethod("addDexPath", String.class, File.class);
            addDexPath.invoke(pathList, jarFile,
                    optimizedDirectory == null ? null : new File(optimizedDirectory));
            Object[] newElements = (Object[]) elementsField.get(pathList);
            // No new element means the jar gave no dex. isAppend and libDir are then not applied.
            if (newElements == null || newElements.length == oldElements.length) {
                Xlog.w(TAG, "addJarToClassLoaderRaw: " + jarFile + " gave no dex element");
                return false;
            }
            if (!isAppend) {
                // addDexPath appends; move the new elements to the front.
                int added = newElements.length - oldElements.length;
                Object[] reordered = (Object[]) Array.newInstance(
                        newElements.getClass().getComponentType(), newElements.length);
                System.arraycopy(newElements, oldElements.length, reordered, 0, added);
                System.arraycopy(newElements, 0, reordered, added, oldElements.length);
                elementsField.set(pathList, reordered);
            }
            if (libDir != null) {
                Method addNativePath = pathList.getClass().getMethod("addNativePath", Collection.class);
                addNativePath.invoke(pathList, Collections.singletonList(libDir));
            }
            return true;
        } catch (Exception e) {
            Xlog.w(TAG, "addJarToClassLoaderRaw " + jarFile + " to " + loader + " failed", e);
            return false;
        }
    }

    private static Field findField(Class<?> clazz, String name, boolean searchSupers)
            throws NoSuchFieldException {
        // Without searchSupers the loop stops after clazz itself.
        for (Class<?> c = clazz; c != null; c = searchSupers ? c.getSuperclass() : null) {
            try {
                Field field = c.getDeclaredField(name);
                field.setAccessible(true);
                return field;
            } catch (NoSuchFieldException ignored) {
            }
        }
        throw new NoSuchFieldException(name + " in " + clazz);
    }

    /**
     * Path, size and modification time of a jar, kept as a record next to its extracted libraries.
     */
    public static class LibraryInfo {
        /**
         * Written first in the record. A record with another version reads as null, which triggers
         * a new extraction.
         */
        private static final int VERSION = 1;
        private final String path;
        private final long size;
        private final long lastModified;

        public LibraryInfo(String jarFile) {
            File file = new File(jarFile);
            // Absolute, so the same jar reached through a relative path still matches its record.
            this.path = file.getAbsolutePath();
            this.size = file.length();
            this.lastModified = file.lastModified();
        }

        private LibraryInfo(String path, long size, long lastModified) {
            this.path = path;
            this.size = size;
            this.lastModified = lastModified;
        }

        /**
         * Returns null when the file is missing, unreadable or not a record.
         */
        public static LibraryInfo readObjectFromFile(String file) {
            DataInputStream in = null;
            try {
                in = new DataInputStream(new FileInputStream(file));
                if (in.readInt() != VERSION) {
                    return null;
                }
                // Java evaluates arguments left to right, which matches the write order: path,
                // size, lastModified.
                return new LibraryInfo(in.readUTF(), in.readLong(), in.readLong());
            } catch (IOException e) {
                Xlog.w(TAG, "readObjectFromFile " + file + " failed: " + e);
                return null;
            } finally {
                if (in != null) {
                    try {
                        in.close();
                    } catch (IOException ignored) {
                    }
                }
            }
        }

        public static boolean writeObjectToFile(String file, LibraryInfo info) {
            DataOutputStream out = null;
            try {
                out = new DataOutputStream(new FileOutputStream(file));
                out.writeInt(VERSION);
                out.writeUTF(info.path);
                out.writeLong(info.size);
                out.writeLong(info.lastModified);
                out.flush();
                return true;
            } catch (IOException e) {
                Xlog.w(TAG, "writeObjectToFile " + file + " failed", e);
                // Deleted so that no partly written record remains to be read back.
                new File(file).delete();
                return false;
            } finally {
                if (out != null) {
                    try {
                        out.close();
                    } catch (IOException ignored) {
                    }
                }
            }
        }

        @Override
        public boolean equals(Object o) {
            if (this == o) {
                return true;
            }
            if (!(o instanceof LibraryInfo)) {
                return false;
            }
            LibraryInfo other = (LibraryInfo) o;
            return size == other.size && lastModified == other.lastModified && path.equals(other.path);
        }

        @Override
        public int hashCode() {
            int result = path.hashCode();
            result = 31 * result + (int) (size ^ (size >>> 32));
            return 31 * result + (int) (lastModified ^ (lastModified >>> 32));
        }
    }
}
