package com.zaltatec.example;

import android.content.Intent;

import com.zaltatec.sdk.common.app.ApplicationModule;
import com.zaltatec.sdk.common.log.Xlog;
import com.zaltatec.sdk.must.LBSdkHelper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.annotation.Config;

import java.lang.reflect.Field;
import java.util.Map;

/**
 * Starts the example host under Robolectric (which plays the platform) in its main process and
 * prints what the SDK did. Run it with the README's start command; it is not a test.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = ExampleApplication.class)
public class StartHost {

    @Test
    public void start() throws Exception {
        ExampleApplication app = (ExampleApplication) RuntimeEnvironment.getApplication();
        // Application.getProcessName exists only from API 28 on, so the Robolectric SDK level must
        // be at least 28.
        System.out.println("process: " + android.app.Application.getProcessName());
        System.out.println("attachBaseContext returned (host runs its own attach): " + app.runsOwnAttach());
        // mServiceMap is private in ApplicationModule, so it is read by reflection; renaming that
        // field makes this line throw NoSuchFieldException.
        Field services = ApplicationModule.class.getDeclaredField("mServiceMap");
        services.setAccessible(true);
        System.out.println("modules: " + ((Map<?, ?>) services.get(LBSdkHelper.getApplication())).keySet());
        System.out.println("log level: " + Xlog.getLogLevel());
        System.out.println("default uncaught-exception handler: " + Thread.getDefaultUncaughtExceptionHandler());
        Intent intent;
        int started = 0;
        // Each getNextStartedService call removes the intent it returns, so this loop drains the
        // recorded starts and a second loop would find none.
        while ((intent = Shadows.shadowOf(app).getNextStartedService()) != null) {
            System.out.println("service start asked: " + intent + " extras " + intent.getExtras());
            started++;
        }
        System.out.println("service starts asked: " + started);
    }
}
