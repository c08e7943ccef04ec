package com.zaltatec.sdk.must;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Context;
import android.content.pm.ServiceInfo;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.util.AndroidRuntimeException;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * LBCallImpl as the SDK's other jars use it: one call(method, arg, Bundle) to a content provider.
 */
@RunWith(RobolectricTestRunner.class)
public class LBCallImplTest {
    private static final String AUTHORITY = "com.zaltatec.example.test.call";
    private final Context context = RuntimeEnvironment.getApplication();

    @Test
    public void callReturnsTheProvidersBundle() throws Exception {
        Robolectric.setupContentProvider(AnswerProvider.class, AUTHORITY);
        LBCallImpl call = new LBCallImpl(context, AUTHORITY, null);

        Bundle extras = new Bundle();
        extras.putInt("n", 41);
        Bundle result = call.call("add", "1", extras);
        assertEquals("add", result.getString("method"));
        assertEquals(42, result.getInt("result"));
        assertTrue(call.isAvailable());
    }

    @Test
    public void noProviderAndNoServiceIsNotSupported() throws Exception {
        // the client is retried for about 1.2 s before the lookup gives up for good
        LBCallImpl call = new LBCallImpl(context, "com.zaltatec.example.test.absent", null);
        try {
            call.call("add", "1", new Bundle());
            fail();
        } catch (AndroidRuntimeException e) {
            assertEquals("Call is not supported !!", e.getMessage());
        }
        assertFalse(call.isAvailable());
    }

    @Test
    public void serviceCountsOnlyInAnotherProcess() throws Exception {
        String pkg = context.getPackageName();
        addService("com.zaltatec.example.test.RemoteCall", pkg + ":remote");
        addService("com.zaltatec.example.test.LocalCall", pkg);

        // binding a service of the caller's own process would wait forever on this thread
        LBCallImpl local = new LBCallImpl(context, null, "com.zaltatec.example.test.LocalCall");
        assertFalse(local.isAvailable());
        LBCallImpl remote = new LBCallImpl(context, null, "com.zaltatec.example.test.RemoteCall");
        assertTrue(remote.isAvailable());
        LBCallImpl missing = new LBCallImpl(context, null, "com.zaltatec.example.test.NoCall");
        assertFalse(missing.isAvailable());
    }

    private void addService(String name, String process) {
        ServiceInfo si = new ServiceInfo();
        si.packageName = context.getPackageName();
        si.name = name;
        si.processName = process;
        si.applicationInfo = context.getApplicationInfo();
        shadowOf(context.getPackageManager()).addOrUpdateService(si);
    }

    /** A provider that answers with arg + extras "n". */
    public static class AnswerProvider extends ContentProvider {
        @Override
        public Bundle call(String method, String arg, Bundle extras) {
            Bundle result = new Bundle();
            result.putString("method", method);
            result.putInt("result", Integer.parseInt(arg) + extras.getInt("n"));
            return result;
        }

        @Override
        public boolean onCreate() {
            return true;
        }

        @Override
        public Cursor query(Uri uri, String[] projection, String selection, String[] args, String order) {
            return null;
        }

        @Override
        public String getType(Uri uri) {
            return null;
        }

        @Override
        public Uri insert(Uri uri, ContentValues values) {
            return null;
        }

        @Override
        public int delete(Uri uri, String selection, String[] args) {
            return 0;
        }

        @Override
        public int update(Uri uri, ContentValues values, String selection, String[] args) {
            return 0;
        }
    }
}
