package com.zaltatec.sdk.must;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.pm.ServiceInfo;
import android.os.Bundle;
import android.util.AndroidRuntimeException;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * LBCallImpl's lookup where neither a content provider nor a service in another process answers
 * (the provider path is taken by PluginManagerWrapper's calls to the engine core).
 */
@RunWith(RobolectricTestRunner.class)
public class LBCallImplTest {
    private final Context context = RuntimeEnvironment.getApplication();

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
}
