/*
 * Success callback receiving a status code and a typed payload.
 */
package com.velmetec.videotrans.lib.http.callback;

public interface CallBack<E> {
    void onResponse(int code, E object);
}
