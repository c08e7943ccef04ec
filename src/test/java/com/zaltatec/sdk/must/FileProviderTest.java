package com.zaltatec.sdk.must;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.fail;

import android.app.Application;
import android.content.ContentResolver;
import android.database.Cursor;
import android.net.Uri;
import android.os.Environment;
import android.provider.OpenableColumns;

import com.zaltatec.example.ExampleApplication;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.io.File;
import java.io.InputStream;

/**
 * The ":lbmain" process registers the file provider's roots; files under them are served by
 * content URI through the provider the manifest declares.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = ExampleApplication.class)
public class FileProviderTest {
    private Application mApp;
    private String mData;

    @Before
    public void setUp() throws Exception {
        mApp = SdkStart.app();
        // Base URI of the lebian_data_path root. The path after it resolves under external
        // storage's Android/data, so "<pkg>/files/save.dat" is Android/data/<pkg>/files/save.dat.
        mData = "content://" + mApp.getPackageName() + ".lbfileprovider/lebian_data_path/";
        SdkStart.withoutMainJar();
        // Without the main jar, start(":lbmain") returns false, yet the provider's roots are
        // registered all the same.
        assertFalse(SdkStart.start(":lbmain"));
    }

    @After
    public void tearDown() throws Exception {
        SdkStart.reset();
    }

    @Test
    public void fileUnderARootIsServedWhole() throws Exception {
        // 11 characters times 20000 gives 220000, so the whole file is checked as it crosses the
        // provider, not just one buffer.
        String text = "saved game ".repeat(20000);
        File external = Environment.getExternalStorageDirectory();
        EngineFixture.write(new File(external, "Android/data/" + mApp.getPackageName() + "/files/save.dat"), text);
        Uri uri = Uri.parse(mData + mApp.getPackageName() + "/files/save.dat");
        ContentResolver resolver = mApp.getContentResolver();

        try (InputStream in = resolver.openInputStream(uri)) {
            assertEquals(text, new String(in.readAllBytes(), "UTF-8"));
        }
        try (Cursor cursor = resolver.query(uri, null, null, null, null)) {
            cursor.moveToFirst();
            assertEquals("save.dat", cursor.getString(cursor.getColumnIndex(OpenableColumns.DISPLAY_NAME)));
            // The text is ASCII only, so its character count equals the byte size.
            assertEquals(text.length(), cursor.getLong(cursor.getColumnIndex(OpenableColumns.SIZE)));
        }
    }

    @Test
    public void pathsOutOfTheRootsAreRefused() throws Exception {
        // This file sits one level above the root and is reachable only through "..".
        EngineFixture.write(new File(Environment.getExternalStorageDirectory(), "Android/secret.txt"), "secret");
        EngineFixture.write(new File(Environment.getExternalStorageDirectory(), "Android/data/a.txt"), "a");
        ContentResolver resolver = mApp.getContentResolver();
        // Plain "..", percent-encoded "..", and a root that was never registered must all raise
        // SecurityException. a.txt exists, so the third is refused for its root, not for a missing
        // file.
        for (String path : new String[]{mData + "../secret.txt", mData + "%2E%2E/secret.txt",
                "content://" + mApp.getPackageName() + ".lbfileprovider/other_root/a.txt"}) {
            try {
                resolver.openInputStream(Uri.parse(path)).close();
                fail(path);
            } catch (SecurityException expected) {
            }
        }
    }
}
