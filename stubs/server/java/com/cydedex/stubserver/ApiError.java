/*
 * Replacement server (stand-in for the vendor's HTTP servers): an application error, answered as
 * HTTP 200 with {"result":"<code>"} as the app expects.
 */
package com.cydedex.stubserver;

public class ApiError extends RuntimeException {
    public final int code;

    public ApiError(int code, String message) {
        super(message);
        this.code = code;
    }
}
