/*
 * Carries one media chunk as a slice of a byte array plus a timestamp, with TYPE_VIDEO and
 * TYPE_AUDIO available as type constants.
 */
package com.velmetec.videotrans.ui.decode;

public class MediaDataPacket {
    public static final int TYPE_VIDEO = 0x01;
    public static final int TYPE_AUDIO = 0x02;

    public byte[] data;
    public int offset;
    /**
     * Counts bytes from offset, so the chunk spans data[offset] to data[offset + length - 1].
     */
    public int length;
    public long timeStamp;

    public MediaDataPacket(byte[] data, int offset, int length, long timeStamp)
    {
        this.data = data;
        this.offset = offset;
        this.length = length;
        this.timeStamp = timeStamp;
    }
}
