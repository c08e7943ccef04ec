package com.zaltatec.sdk.common.bg;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ComponentName;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.os.Build;
import android.os.Looper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.util.ReflectionHelpers;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

/**
 * How ServiceStarter starts a service: foreground or plain, and again after a failure.
 */
@RunWith(RobolectricTestRunner.class)
public class ServiceStarterTest {
    /**
     * Always reports the app as being in the foreground.
     */
    private static final IForegroundApplication FOREGROUND = c -> true;

    @Test
    public void backgroundStartOnNewPlatformIsForeground() {
        // Target 34 on Robolectric's default platform (O or later), with no foreground check
        // given. The start goes through startForegroundService and sets the "startForground"
        // extra, spelled as the code reads it.
        Recorder ctx = new Recorder(34);
        Intent intent = intent();
        new ServiceStarter().startService(ctx, intent);
        assertEquals("[foreground]", ctx.calls.toString());
        assertTrue(intent.getBooleanExtra("startForground", false));
    }

    @Test
    public void plainStartWhenForegroundOldTargetOrOldPlatform() {
        Recorder foreground = new Recorder(34);
        Intent marked = intent().putExtra("startForground", true);
        new ServiceStarter(FOREGROUND).startService(foreground, marked);
        assertEquals("plain", foreground.calls.get(0));
        // A plain start removes the mark, even one the caller set.
        assertFalse(marked.hasExtra("startForground"));

        // A target below O never starts in the foreground.
        Recorder oldTarget = new Recorder(Build.VERSION_CODES.N_MR1);
        new ServiceStarter().startService(oldTarget, intent());
        assertEquals("plain", oldTarget.calls.get(0));

        int sdk = Build.VERSION.SDK_INT;
        // Must be restored in finally. Otherwise later tests in the same sandbox would run on this
        // older platform.
        ReflectionHelpers.setStaticField(Build.VERSION.class, "SDK_INT", Build.VERSION_CODES.N_MR1);
        try {
            Recorder oldPlatform = new Recorder(34);
            new ServiceStarter().startService(oldPlatform, intent());
            assertEquals("plain", oldPlatform.calls.get(0));
        } finally {
            ReflectionHelpers.setStaticField(Build.VERSION.class, "SDK_INT", sdk);
        }
    }

    @Test
    public void refusedForegroundStartFallsBackToPlain() {
        Recorder ctx = new Recorder(34);
        // Refused foreground start: the attempt is still recorded, then the plain start follows,
        // and the mark is gone.
        ctx.failForeground = true;
        Intent intent = intent();
        new ServiceStarter().startService(ctx, intent);
        assertEquals("[foreground, plain]", ctx.calls.toString());
        assertFalse(intent.hasExtra("startForground"));
    }

    @Test
    public void failedStartIsRetriedLaterThenGivenUp() throws Exception {
        // on the main thread the retry is posted a second later
        Recorder ctx = new Recorder(34);
        ctx.failures = 1;
        new ServiceStarter(FOREGROUND).startService(ctx, intent());
        assertEquals(1, ctx.calls.size());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertEquals(2, ctx.calls.size());

        Recorder broken = new Recorder(34);
        // Every attempt fails. Retries stop after a bounded number, so the second minute adds no
        // call.
        broken.failures = Integer.MAX_VALUE;
        new ServiceStarter(FOREGROUND).startService(broken, intent());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(60));
        int tries = broken.calls.size();
        assertTrue("tries " + tries, tries > 5);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(60));
        assertEquals(tries, broken.calls.size());

        // off the main thread the caller waits for the retry
        Recorder worker = new Recorder(34);
        worker.failures = 1;
        Thread thread = new Thread(() -> new ServiceStarter(FOREGROUND).startService(worker, intent()));
        thread.start();
        // The timeout keeps a hung start from blocking the run; the size check then fails instead.
        thread.join(5000);
        assertEquals(2, worker.calls.size());
    }

    private static Intent intent() {
        return new Intent().setComponent(new ComponentName("com.zaltatec.example", "com.zaltatec.example.Work"));
    }

    /** Records the start calls; fails the first {@code failures} of them. */
    private static class Recorder extends ContextWrapper {
        final List<String> calls = new ArrayList<>();
        final ApplicationInfo info;
        /**
         * Set on the test thread and decremented in record, which may run on the worker thread.
         */
        volatile int failures;
        boolean failForeground;

        Recorder(int targetSdk) {
            super(RuntimeEnvironment.getApplication());
            // A copy, so changing targetSdkVersion leaves the shared application's info untouched.
            info = new ApplicationInfo(getBaseContext().getApplicationInfo());
            info.targetSdkVersion = targetSdk;
        }

        @Override
        public ApplicationInfo getApplicationInfo() {
            return info;
        }

        @Override
        public ComponentName startService(Intent service) {
            return record("plain", service);
        }

        @Override
        public ComponentName startForegroundService(Intent service) {
            if (failForeground) {
                calls.add("foreground");
                throw new IllegalStateException("not allowed to start in the foreground");
            }
            return record("foreground", service);
        }

        /**
         * The call is recorded before it can fail, so calls counts every attempt, failed ones
         * included.
         */
        private ComponentName record(String how, Intent service) {
            calls.add(how);
            if (failures > 0) {
                failures--;
                throw new IllegalStateException("start refused");
            }
            return service.getComponent();
        }
    }
}
