package com.zaltatec.sdk.must;

import android.content.ContentProviderClient;
import android.content.Context;
import android.net.Uri;

import com.galtenor.kxqp.platform.CoreProvider;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Enumeration;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;
import java.util.zip.ZipOutputStream;

/**
 * Test data for version and overlay paths: apks built with aapt, zips, config XML with a ginfo
 * element, the extract-info preferences, and the engine stand-in that the merged manifest registers.
 */
public final class EngineFixture {
    public static final String EXTRACT = PreferencesHelper.MODULE_EXTRACTINFO;
    public static final String OVERLAY = PreferencesHelper.MODULE_OVERLAYINFO;

    private EngineFixture() {
    }

    /** The live engine core provider of this app. */
    public static CoreProvider engine(Context context) {
        // Only a provider living in this process is returned; for any other,
        // getLocalContentProvider gives null. The client is closed on return.
        try (ContentProviderClient client = context.getContentResolver().acquireContentProviderClient(
                Uri.parse("content://" + context.getPackageName() + ".platform.core"))) {
            return (CoreProvider) client.getLocalContentProvider();
        }
    }

    /**
     * An apk of the host's package built with aapt; attributes are the manifest element's (e.g.
     * its versionCode), application holds its application children; extra holds zip entry names
     * and contents added after (e.g. lib/abi/x.so, assets/x).
     */
    public static File apk(Context context, File out, String attributes, String application, String... extra)
            throws Exception {
        // aapt reads the manifest from disk, so it is written to a temporary directory that is
        // removed at the end.
        File dir = Files.createTempDirectory("aapt").toFile();
        File manifest = write(new File(dir, "AndroidManifest.xml"), "<manifest xmlns:android=\"http://schemas.android.com/apk/res/android\" package=\""
                + context.getPackageName() + "\" " + attributes + "><application>"
                + application + "</application></manifest>");
        File built = new File(dir, "built.apk");
        // Links against framework resources at this fixed path, so both aapt and that file must
        // exist where the tests run.
        Process aapt = new ProcessBuilder("aapt", "package", "-f", "-M", manifest.getPath(),
                "-I", "/usr/share/android-framework-res/framework-res.apk", "-F", built.getPath())
                .redirectErrorStream(true).start();
        // Output is drained before waitFor so a full pipe cannot stall aapt; stderr is merged so
        // one drain covers both streams.
        aapt.getInputStream().readAllBytes();
        if (aapt.waitFor() != 0) {
            throw new IllegalStateException("aapt failed");
        }
        out.getParentFile().mkdirs();
        // Entries are copied by name into a fresh zip, and the extra entries are appended after
        // them. An extra name already in the built apk makes ZipOutputStream throw for a duplicate
        // entry.
        try (ZipFile in = new ZipFile(built);
             ZipOutputStream zip = new ZipOutputStream(new FileOutputStream(out))) {
            for (Enumeration<? extends ZipEntry> e = in.entries(); e.hasMoreElements(); ) {
                ZipEntry entry = e.nextElement();
                zip.putNextEntry(new ZipEntry(entry.getName()));
                zip.write(in.getInputStream(entry).readAllBytes());
            }
            put(zip, extra);
        }
        // dir.delete only succeeds on an empty directory, so both files are deleted first.
        manifest.delete();
        built.delete();
        dir.delete();
        return out;
    }

    /** A zip of names and contents; a name ending in "/" is a directory entry. */
    public static File zip(File out, String... entries) throws Exception {
        out.getParentFile().mkdirs();
        try (ZipOutputStream zip = new ZipOutputStream(new FileOutputStream(out))) {
            put(zip, entries);
        }
        return out;
    }

    private static void put(ZipOutputStream zip, String... entries) throws Exception {
        // Entries come as name/content pairs. An odd count fails with an index error on the last
        // name.
        for (int i = 0; i < entries.length; i += 2) {
            zip.putNextEntry(new ZipEntry(entries[i]));
            zip.write(entries[i + 1].getBytes(StandardCharsets.UTF_8));
        }
    }

    /** A config file with one ginfo element of the given attributes. */
    public static File config(File out, String attributes) throws Exception {
        // id "g1" and version "2" are fixed; the attributes add the rest, such as savepath.
        return write(out, "<?xml version=\"1.0\" encoding=\"utf-8\"?><config><ginfo id=\"g1\" version=\"2\" "
                + attributes + "/></config>");
    }

    public static File write(File out, String text) throws Exception {
        out.getParentFile().mkdirs();
        Files.write(out.toPath(), text.getBytes(StandardCharsets.UTF_8));
        return out;
    }

    public static void putExtract(Context context, String key, String value) {
        PreferencesHelper.putString(context, EXTRACT, key, value);
    }

    public static String extract(Context context, String key) {
        // Returns null when the key is absent.
        return PreferencesHelper.getString(context, EXTRACT, key, null);
    }
}
