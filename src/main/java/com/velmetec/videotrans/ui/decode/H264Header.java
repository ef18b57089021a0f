/*
 * Keeps an H.264 SPS and PPS pair together, storing the given arrays by reference.
 */
package com.velmetec.videotrans.ui.decode;

public class H264Header {
    public byte[] sps;
    public byte[] pps;

    public H264Header(byte[] sps, byte[] pps)
    {
        this.sps = sps;
        this.pps = pps;
    }
}
