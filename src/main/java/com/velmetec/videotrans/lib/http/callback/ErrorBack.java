/*
 * Failure callback receiving a status code, or -1 for transport errors.
 */
package com.velmetec.videotrans.lib.http.callback;

public interface ErrorBack {
    void onFailure(int status);
}
