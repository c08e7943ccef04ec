package com.zaltatec.example;

import android.app.Application;
import android.content.Context;

import com.zaltatec.sdk.must.LBSdkHelper;

/**
 * The example host: a game app's Application that builds the SDK in, as the SDK asks of its host.
 */
public class ExampleApplication extends Application {
    private boolean mRunOwnAttach;

    @Override
    protected void attachBaseContext(Context base) {
        // Calling super first attaches base to this Application before the SDK is handed both of
        // them.
        super.attachBaseContext(base);
        LBSdkHelper helper = LBSdkHelper.getInstance(base);
        helper.init(getProcessName());
        // The SDK's answer is only stored here; this class takes no other action on it.
        mRunOwnAttach = helper.attachBaseContext(this, base);
    }

    @Override
    public void onCreate() {
        super.onCreate();
        LBSdkHelper.getInstance(this).onCreate(this);
    }

    /**
     * What attachBaseContext of the SDK answered: whether the game runs its own start-up code.
     */
    public boolean runsOwnAttach() {
        return mRunOwnAttach;
    }
}
