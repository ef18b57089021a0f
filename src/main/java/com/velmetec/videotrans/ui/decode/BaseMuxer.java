/*
 * Contract for writing H.264 video and PCM audio into a named local file, opened before writing
 * and closed afterwards.
 */
package com.velmetec.videotrans.ui.decode;

/**
 * 混合音视频数据，并写入实体本地文件
 */
public interface BaseMuxer {
    public void writeH264(byte[] data, int offset, int length);
    public void writePcm(byte data, int offset, int length);
    public void openMuxer(String fileName);
    public void closeMuxer();
    public boolean isWriting();
}
