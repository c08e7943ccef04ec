package com.zaltatec.sdk.crashhandler;

public final class R {

    static public final class string {
        static public final int app_name = 0x7f020000;

        private string() {
        }
    }

    private R() {
    }
}
