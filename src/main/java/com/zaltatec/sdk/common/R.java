package com.zaltatec.sdk.common;

public final class R {

    private R() {
    }
}
