/*
 * Holds a numeric status code and response text from an HTTP call.
 */
package com.zaltatec.sdk.common.http;

public class HttpResult {

    public int code;

    public String response;

}
