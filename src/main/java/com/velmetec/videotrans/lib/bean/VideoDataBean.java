/*
 * Holds a region of a byte buffer as an array with a start offset and length. The array is stored
 * as given, not copied, and nothing checks that offset plus length fits inside it.
 */
package com.velmetec.videotrans.lib.bean;

import java.util.Arrays;

public class VideoDataBean {
    private byte[] mBytes;
    private int mOffset;
    private int mLength;

    public VideoDataBean() {
    }

    public VideoDataBean(byte[] bytes, int offset, int length) {
        this.mBytes = bytes;
        this.mOffset = offset;
        this.mLength = length;
    }

    public byte[] getBytes() {
        return mBytes;
    }

    public void setBytes(byte[] mBytes) {
        this.mBytes = mBytes;
    }

    public int getOffset() {
        return mOffset;
    }

    public void setOffset(int mOffset) {
        this.mOffset = mOffset;
    }

    public int getLength() {
        return mLength;
    }

    public void setLength(int mLength) {
        this.mLength = mLength;
    }

    @Override
    public String toString() {
        // Prints the whole array, not just the region from offset to offset plus length.
        return "VideoDataBean{" +
                "mBytes=" + Arrays.toString(mBytes) +
                ", mOffset=" + mOffset +
                ", mLength=" + mLength +
                '}';
    }
}
