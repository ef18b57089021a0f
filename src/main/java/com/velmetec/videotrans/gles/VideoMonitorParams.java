/*
 * Holds monitoring and preview settings as public fields with defaults. Most are index selections
 * or on/off flags, and three are float levels, two of which default to 0.7.
 */
package com.velmetec.videotrans.gles;

public class VideoMonitorParams {
    public boolean centerMarkIsOpen = false;
    public int  safeMarkIndex = 0;
    public int ratioMarkIndex = 0;
    public int markColorIndex = 0;
    public int lineWidthIndex = 0;
    public int previewScaleIndex= 1;
    public int heightScaleIndex = 0;
    public boolean audioSwitchIsOpen = false;
    public int singleColorIndex = 0;
    public int focusColorIndex = 0;
    public float zebraExposureValue = 0.7f;
    public float focusThresholdValue = 0.7f;
    public float shadowBlackAlpha =0.0f;
    public boolean fullRangeIsOpen = false;
    public boolean waveFormOpen;
}
