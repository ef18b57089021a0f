package com.velmetec.videotrans.gles;

/**
 * The shader programs TexFrameBufferProgram can build: FILTER_NORMAL draws the external (OES)
 * video texture as it is, FILTER_LUT draws it through a 3D LUT tiled into a 2D texture.
 */
public enum ProgramType {
    FILTER_NORMAL,
    FILTER_LUT
}
