package com.velmetec.videotrans.lib.bean;

/**
 * The envelope of a server reply: a result code and the payload in msg.
 */
public class BaseResponse<E> {

    private int result;
    private E msg;

    public int getResult() {
        return result;
    }

    public E getMsg() {
        return msg;
    }
}
