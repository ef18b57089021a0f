package com.velmetec.videotrans.gles;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.SurfaceTexture;
import android.net.Uri;
import android.opengl.GLES20;
import android.opengl.GLSurfaceView;
import android.opengl.Matrix;
import android.os.Handler;
import android.util.Log;

import java.io.BufferedReader;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.FloatBuffer;
import java.nio.IntBuffer;

import javax.microedition.khronos.egl.EGLConfig;
import javax.microedition.khronos.opengles.GL10;

/**
 * Draws the decoded video of the SurfaceTexture it creates in three steps: the external texture
 * goes into a frame buffer of the frame's size, through the LUT when one is loaded and turned on
 * (pre-filter 10); that picture is drawn into the picture rectangle of the view through the
 * selected filter and preview zoom; the marks (centre cross, safe area, ratio mask) go on top.
 * <p>
 * Setters and getters are called from the UI thread; the GL work runs on the GL thread in the
 * Renderer callbacks. Messages to the handler: {@link #MSG_SURFACE_TEXTURE_CREATE} with the
 * SurfaceTexture, {@link #MSG_LOAD_LUT_START}, {@link #MSG_LOAD_LUT_SUCCESS},
 * {@link #MSG_LOAD_LUT_FAIL} with an Integer error and {@link #MSG_STOP_OFF_SCREEN}.
 */
public class SurfaceRender implements GLSurfaceView.Renderer {
    private static final String TAG = "SurfaceRender";

    public static final int MSG_SURFACE_TEXTURE_CREATE = 1;
    public static final int MSG_STOP_OFF_SCREEN = 30;
    public static final int MSG_LOAD_LUT_SUCCESS = 31;
    public static final int MSG_LOAD_LUT_FAIL = 35;
    public static final int MSG_LOAD_LUT_START = 36;

    /** The .cube file can't be opened or read. */
    public static final int LUT_ERROR_READ = 1;
    /** A line is neither a known keyword nor three numbers, or LUT_3D_SIZE is missing or invalid. */
    public static final int LUT_ERROR_FORMAT = 2;
    /** The number of entries is not LUT_3D_SIZE cubed. */
    public static final int LUT_ERROR_SIZE = 3;

    public static final int FILTER_NONE = 0;
    public static final int FILTER_GREY = 1;
    public static final int FILTER_FOCUS = 6;
    public static final int FILTER_SINGLE_COLOR = 7;
    public static final int FILTER_ZEBRA = 8;
    public static final int FILTER_PSEUDO_COLOR = 9;
    public static final int PRE_FILTER_LUT = 10;

    /** Size of the picture read back for setNeedDrawOnceOffScreen: about a thousand pixels. */
    public static final int OFF_SCREEN_WIDTH = 40;
    public static final int OFF_SCREEN_HEIGHT = 24;

    /** Safe area as part of the picture, by safe mark index: 96, 92, 90, 88 and 85 %. */
    private static final float[] SAFE_MARKS = {0.96f, 0.92f, 0.90f, 0.88f, 0.85f};
    /** Ratio masks, by ratio mark index: 2.35:1, 1.85:1, 16:9, 15:9, 14:9, 13:9 and 4:3. */
    private static final float[] RATIO_MARKS = {2.35f, 1.85f, 16f / 9, 15f / 9, 14f / 9, 13f / 9, 4f / 3};
    /** Preview zoom around the picture's centre, by preview scale index. */
    private static final float[] PREVIEW_SCALES = {1f, 1.5f, 2f, 3f, 4f};
    /** Colours of the marks, by mark colour index: white, red, green, blue. */
    private static final float[][] MARK_COLORS = {{1, 1, 1}, {1, 0, 0}, {0, 1, 0}, {0, 0, 1}};
    /** Focus peaking colours, by focus colour index: red, green, blue, white. */
    private static final float[][] FOCUS_COLORS = {{1, 0, 0}, {0, 1, 0}, {0, 0, 1}, {1, 1, 1}};
    /** Channels kept by the single colour filter, by single colour index: red, green, blue. */
    private static final float[][] SINGLE_COLORS = {{1, 0, 0}, {0, 1, 0}, {0, 0, 1}};

    /** Called on the GL thread with one read-back of the picture, 0xAARRGGBB, top row first. */
    public interface OnCompleteOffScreenHandle {
        void onComplete(IntBuffer pixels);
    }

    /** Called on the GL thread with the picture of the next frame. */
    public interface OnTakePhotoListener {
        void onTakePhoto(Bitmap bitmap);
    }

    private final Handler mHandler;
    private GLSurfaceView mGLView;

    private volatile int filterMode = FILTER_NONE;
    private volatile int preFilterMode = 0;
    private volatile float threshold;
    private volatile float exposure;
    private volatile int focusColorIndex;
    private volatile int singleColorIndex;
    private volatile boolean needDrawCross;
    private volatile boolean needDrawSafeRect;
    private volatile int safeMarkIndex;
    private volatile boolean needDrawShadow;
    private volatile int ratioMarkIndex;
    private volatile int previewScaleIndex;
    private volatile boolean openRange;
    private final float shadowBlackAlpha;
    private final float[] markColor;
    private final int lineWidth;

    private volatile boolean needDrawOnceOffScreen;
    private OnCompleteOffScreenHandle completeOffScreenHandle;
    private volatile OnTakePhotoListener takePhotoListener;
    private volatile CubeLut pendingLut;

    /** The picture's rectangle inside the view, in view pixels; y from the top. */
    public int renderWidth;
    public int renderHeight;
    public int renderOffsetX;
    public int renderOffsetY;

    private int viewWidth;
    private int viewHeight;
    private int frameWidth;
    private int frameHeight;

    private SurfaceTexture mSurfaceTexture;
    private int oesTextureId;
    private TexFrameBufferProgram normalProgram;
    private TexFrameBufferProgram lutProgram;
    private int lutTextureId;
    private final int[] frameBuffer = new int[2];
    private final int[] frameTexture = new int[2];
    private int frameBufferWidth;
    private int frameBufferHeight;

    private int filterProgram;
    private int fPositionLoc, fTexCoordLoc, fTextureLoc, fScaleLoc, fModeLoc, fTexelLoc, fColorLoc,
            fThresholdLoc, fExposureLoc;
    private int colorProgram;
    private int cPositionLoc, cColorLoc;

    private final float[] identity = new float[16];
    private final float[] texMatrix = new float[16];
    private final FloatBuffer fullQuad = GlUtil.createFloatBuffer(new float[]{-1, -1, 1, -1, -1, 1, 1, 1});
    private final FloatBuffer fullTexCoords = GlUtil.createFloatBuffer(new float[]{0, 0, 1, 0, 0, 1, 1, 1});
    private final FloatBuffer pictureQuad = GlUtil.createFloatBuffer(new float[8]);
    private final FloatBuffer rectQuad = GlUtil.createFloatBuffer(new float[8]);

    public SurfaceRender(Handler handler, VideoMonitorParams params) {
        mHandler = handler;
        threshold = params.focusThresholdValue;
        exposure = params.zebraExposureValue;
        focusColorIndex = params.focusColorIndex;
        singleColorIndex = params.singleColorIndex;
        needDrawCross = params.centerMarkIsOpen;
        safeMarkIndex = params.safeMarkIndex;
        ratioMarkIndex = params.ratioMarkIndex;
        previewScaleIndex = params.previewScaleIndex;
        openRange = params.fullRangeIsOpen;
        shadowBlackAlpha = params.shadowBlackAlpha;
        markColor = MARK_COLORS[clamp(params.markColorIndex, MARK_COLORS.length)];
        lineWidth = (params.lineWidthIndex + 1) * 2;
        Matrix.setIdentityM(identity, 0);
        Matrix.setIdentityM(texMatrix, 0);
    }

    public void setGLView(GLSurfaceView glView) {
        mGLView = glView;
    }

    private void requestRender() {
        if (mGLView != null) {
            mGLView.requestRender();
        }
    }

    // ---------------------------------------------------------------- GL thread

    @Override
    public void onSurfaceCreated(GL10 gl, EGLConfig config) {
        normalProgram = new TexFrameBufferProgram(ProgramType.FILTER_NORMAL);
        oesTextureId = normalProgram.createTextureObject();
        filterProgram = GlUtil.createProgram(FILTER_VERTEX_SHADER, FILTER_FRAGMENT_SHADER);
        fPositionLoc = GLES20.glGetAttribLocation(filterProgram, "aPosition");
        fTexCoordLoc = GLES20.glGetAttribLocation(filterProgram, "aTextureCoord");
        fTextureLoc = GLES20.glGetUniformLocation(filterProgram, "sTexture");
        fScaleLoc = GLES20.glGetUniformLocation(filterProgram, "uScale");
        fModeLoc = GLES20.glGetUniformLocation(filterProgram, "mode");
        fTexelLoc = GLES20.glGetUniformLocation(filterProgram, "texel");
        fColorLoc = GLES20.glGetUniformLocation(filterProgram, "filterColor");
        fThresholdLoc = GLES20.glGetUniformLocation(filterProgram, "threshold");
        fExposureLoc = GLES20.glGetUniformLocation(filterProgram, "exposure");
        colorProgram = GlUtil.createProgram(COLOR_VERTEX_SHADER, COLOR_FRAGMENT_SHADER);
        cPositionLoc = GLES20.glGetAttribLocation(colorProgram, "aPosition");
        cColorLoc = GLES20.glGetUniformLocation(colorProgram, "uColor");
        // A new context has none of the old objects: the LUT texture and frame buffers are made
        // again when needed.
        lutProgram = null;
        lutTextureId = 0;
        frameBufferWidth = 0;
        frameBufferHeight = 0;

        mSurfaceTexture = new SurfaceTexture(oesTextureId);
        mHandler.obtainMessage(MSG_SURFACE_TEXTURE_CREATE, mSurfaceTexture).sendToTarget();
    }

    @Override
    public void onSurfaceChanged(GL10 gl, int width, int height) {
        viewWidth = width;
        viewHeight = height;
        updateRenderRect();
    }

    /**
     * Size of the picture before the first frame tells its real size.
     */
    public void setPreviewSize(int width, int height) {
        updateFrameSize(width, height);
    }

    /**
     * The decoded frame's size; the picture keeps its aspect inside the view.
     */
    public void updateFrameSize(int width, int height) {
        if (width <= 0 || height <= 0) {
            return;
        }
        frameWidth = width;
        frameHeight = height;
        updateRenderRect();
    }

    private void updateRenderRect() {
        if (viewWidth <= 0 || viewHeight <= 0) {
            return;
        }
        int w = frameWidth > 0 ? frameWidth : viewWidth;
        int h = frameHeight > 0 ? frameHeight : viewHeight;
        if ((long) w * viewHeight > (long) h * viewWidth) {
            renderWidth = viewWidth;
            renderHeight = (int) ((long) viewWidth * h / w);
        } else {
            renderHeight = viewHeight;
            renderWidth = (int) ((long) viewHeight * w / h);
        }
        renderOffsetX = (viewWidth - renderWidth) / 2;
        renderOffsetY = (viewHeight - renderHeight) / 2;
    }

    @Override
    public void onDrawFrame(GL10 gl) {
        if (mSurfaceTexture == null || normalProgram == null) {
            return;
        }
        mSurfaceTexture.updateTexImage();
        mSurfaceTexture.getTransformMatrix(texMatrix);
        uploadPendingLut();
        int fw = frameWidth > 0 ? frameWidth : Math.max(viewWidth, 1);
        int fh = frameHeight > 0 ? frameHeight : Math.max(viewHeight, 1);
        ensureFrameBuffers(fw, fh);

        // 1: the video, through the LUT when it's on, into the frame's buffer
        GLES20.glBindFramebuffer(GLES20.GL_FRAMEBUFFER, frameBuffer[0]);
        GLES20.glViewport(0, 0, fw, fh);
        TexFrameBufferProgram program = preFilterMode == PRE_FILTER_LUT && lutProgram != null ? lutProgram : normalProgram;
        program.setOpenRange(openRange);
        program.drawTexture(identity, fullQuad, 0, 4, 2, 8, texMatrix, fullTexCoords, oesTextureId, 8, lutTextureId);

        if (needDrawOnceOffScreen) {
            needDrawOnceOffScreen = false;
            GLES20.glBindFramebuffer(GLES20.GL_FRAMEBUFFER, frameBuffer[1]);
            GLES20.glViewport(0, 0, OFF_SCREEN_WIDTH, OFF_SCREEN_HEIGHT);
            drawPicture(fullQuad, FILTER_NONE, 1f, fw, fh);
            int[] pixels = readPixels(0, 0, OFF_SCREEN_WIDTH, OFF_SCREEN_HEIGHT);
            OnCompleteOffScreenHandle handle = completeOffScreenHandle;
            if (handle != null) {
                handle.onComplete(IntBuffer.wrap(pixels));
            }
        }

        // 2: the picture into its rectangle of the view, through the filter
        GLES20.glBindFramebuffer(GLES20.GL_FRAMEBUFFER, 0);
        GLES20.glViewport(0, 0, viewWidth, viewHeight);
        GLES20.glClearColor(0f, 0f, 0f, 1f);
        GLES20.glClear(GLES20.GL_COLOR_BUFFER_BIT);
        float left = 2f * renderOffsetX / viewWidth - 1f;
        float right = 2f * (renderOffsetX + renderWidth) / viewWidth - 1f;
        float top = 1f - 2f * renderOffsetY / viewHeight;
        float bottom = 1f - 2f * (renderOffsetY + renderHeight) / viewHeight;
        pictureQuad.put(new float[]{left, bottom, right, bottom, left, top, right, top}).position(0);
        drawPicture(pictureQuad, filterMode, PREVIEW_SCALES[clamp(previewScaleIndex, PREVIEW_SCALES.length)], fw, fh);

        OnTakePhotoListener photo = takePhotoListener;
        if (photo != null && renderWidth > 0 && renderHeight > 0) {
            takePhotoListener = null;
            int[] pixels = readPixels(renderOffsetX, viewHeight - renderOffsetY - renderHeight, renderWidth, renderHeight);
            photo.onTakePhoto(Bitmap.createBitmap(pixels, renderWidth, renderHeight, Bitmap.Config.ARGB_8888));
        }

        // 3: the marks
        drawMarks();
    }

    private void uploadPendingLut() {
        CubeLut lut = pendingLut;
        if (lut == null) {
            return;
        }
        pendingLut = null;
        if (lutTextureId == 0) {
            int[] tex = new int[1];
            GLES20.glGenTextures(1, tex, 0);
            lutTextureId = tex[0];
        }
        GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, lutTextureId);
        GLES20.glTexParameteri(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_MIN_FILTER, GLES20.GL_LINEAR);
        GLES20.glTexParameteri(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_MAG_FILTER, GLES20.GL_LINEAR);
        GLES20.glTexParameteri(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_WRAP_S, GLES20.GL_CLAMP_TO_EDGE);
        GLES20.glTexParameteri(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_WRAP_T, GLES20.GL_CLAMP_TO_EDGE);
        GLES20.glTexImage2D(GLES20.GL_TEXTURE_2D, 0, GLES20.GL_RGBA, lut.size * lut.quadX, lut.size * lut.quadY, 0,
                GLES20.GL_RGBA, GLES20.GL_UNSIGNED_BYTE, lut.rgba);
        GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, 0);
        if (lutProgram == null) {
            lutProgram = new TexFrameBufferProgram(ProgramType.FILTER_LUT);
        }
        lutProgram.setLut3DSize(lut.size, lut.quadX, lut.quadY);
    }

    /**
     * Buffer 0 holds the frame at its size, buffer 1 the small read-back picture.
     */
    private void ensureFrameBuffers(int width, int height) {
        if (width == frameBufferWidth && height == frameBufferHeight) {
            return;
        }
        releaseFrameBuffers();
        GLES20.glGenFramebuffers(2, frameBuffer, 0);
        GLES20.glGenTextures(2, frameTexture, 0);
        int[][] sizes = {{width, height}, {OFF_SCREEN_WIDTH, OFF_SCREEN_HEIGHT}};
        for (int i = 0; i < 2; i++) {
            GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, frameTexture[i]);
            GLES20.glTexImage2D(GLES20.GL_TEXTURE_2D, 0, GLES20.GL_RGBA, sizes[i][0], sizes[i][1], 0,
                    GLES20.GL_RGBA, GLES20.GL_UNSIGNED_BYTE, null);
            GLES20.glTexParameteri(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_MIN_FILTER, GLES20.GL_LINEAR);
            GLES20.glTexParameteri(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_MAG_FILTER, GLES20.GL_LINEAR);
            GLES20.glTexParameteri(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_WRAP_S, GLES20.GL_CLAMP_TO_EDGE);
            GLES20.glTexParameteri(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_WRAP_T, GLES20.GL_CLAMP_TO_EDGE);
            GLES20.glBindFramebuffer(GLES20.GL_FRAMEBUFFER, frameBuffer[i]);
            GLES20.glFramebufferTexture2D(GLES20.GL_FRAMEBUFFER, GLES20.GL_COLOR_ATTACHMENT0,
                    GLES20.GL_TEXTURE_2D, frameTexture[i], 0);
        }
        GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, 0);
        GLES20.glBindFramebuffer(GLES20.GL_FRAMEBUFFER, 0);
        frameBufferWidth = width;
        frameBufferHeight = height;
    }

    private void releaseFrameBuffers() {
        if (frameBufferWidth > 0) {
            GLES20.glDeleteFramebuffers(2, frameBuffer, 0);
            GLES20.glDeleteTextures(2, frameTexture, 0);
        }
        frameBufferWidth = 0;
        frameBufferHeight = 0;
    }

    /**
     * Draws the frame buffer's picture into the given quad of the current viewport.
     */
    private void drawPicture(FloatBuffer quad, int mode, float scale, int texWidth, int texHeight) {
        GLES20.glUseProgram(filterProgram);
        GLES20.glActiveTexture(GLES20.GL_TEXTURE0);
        GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, frameTexture[0]);
        GLES20.glUniform1i(fTextureLoc, 0);
        GLES20.glUniform1f(fScaleLoc, scale);
        GLES20.glUniform1i(fModeLoc, mode);
        GLES20.glUniform2f(fTexelLoc, 1f / texWidth, 1f / texHeight);
        float[] color = mode == FILTER_SINGLE_COLOR
                ? SINGLE_COLORS[clamp(singleColorIndex, SINGLE_COLORS.length)]
                : FOCUS_COLORS[clamp(focusColorIndex, FOCUS_COLORS.length)];
        GLES20.glUniform3f(fColorLoc, color[0], color[1], color[2]);
        GLES20.glUniform1f(fThresholdLoc, threshold);
        GLES20.glUniform1f(fExposureLoc, exposure);
        GLES20.glEnableVertexAttribArray(fPositionLoc);
        GLES20.glVertexAttribPointer(fPositionLoc, 2, GLES20.GL_FLOAT, false, 8, quad);
        GLES20.glEnableVertexAttribArray(fTexCoordLoc);
        GLES20.glVertexAttribPointer(fTexCoordLoc, 2, GLES20.GL_FLOAT, false, 8, fullTexCoords);
        GLES20.glDrawArrays(GLES20.GL_TRIANGLE_STRIP, 0, 4);
        GLES20.glDisableVertexAttribArray(fPositionLoc);
        GLES20.glDisableVertexAttribArray(fTexCoordLoc);
        GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, 0);
        GLES20.glUseProgram(0);
    }

    private void drawMarks() {
        if (!needDrawCross && !needDrawSafeRect && !needDrawShadow) {
            return;
        }
        GLES20.glEnable(GLES20.GL_BLEND);
        GLES20.glBlendFunc(GLES20.GL_SRC_ALPHA, GLES20.GL_ONE_MINUS_SRC_ALPHA);
        GLES20.glUseProgram(colorProgram);
        float x = renderOffsetX, y = renderOffsetY, w = renderWidth, h = renderHeight;
        if (needDrawShadow) {
            float ratio = RATIO_MARKS[clamp(ratioMarkIndex, RATIO_MARKS.length)];
            GLES20.glUniform4f(cColorLoc, 0f, 0f, 0f, shadowBlackAlpha);
            if (ratio > w / h) {
                float bar = (h - w / ratio) / 2;
                drawRect(x, y, x + w, y + bar);
                drawRect(x, y + h - bar, x + w, y + h);
            } else {
                float bar = (w - h * ratio) / 2;
                drawRect(x, y, x + bar, y + h);
                drawRect(x + w - bar, y, x + w, y + h);
            }
        }
        GLES20.glUniform4f(cColorLoc, markColor[0], markColor[1], markColor[2], 1f);
        float half = lineWidth / 2f;
        if (needDrawSafeRect) {
            float part = SAFE_MARKS[clamp(safeMarkIndex, SAFE_MARKS.length)];
            float l = x + w * (1 - part) / 2, r = x + w - w * (1 - part) / 2;
            float t = y + h * (1 - part) / 2, b = y + h - h * (1 - part) / 2;
            drawRect(l - half, t - half, r + half, t + half);
            drawRect(l - half, b - half, r + half, b + half);
            drawRect(l - half, t - half, l + half, b + half);
            drawRect(r - half, t - half, r + half, b + half);
        }
        if (needDrawCross) {
            float cx = x + w / 2, cy = y + h / 2, arm = Math.min(w, h) / 10;
            drawRect(cx - arm, cy - half, cx + arm, cy + half);
            drawRect(cx - half, cy - arm, cx + half, cy + arm);
        }
        GLES20.glUseProgram(0);
        GLES20.glDisable(GLES20.GL_BLEND);
    }

    /**
     * Fills a rectangle given in view pixels, y from the top, with the colour program's colour.
     */
    private void drawRect(float left, float top, float right, float bottom) {
        float l = 2f * left / viewWidth - 1f, r = 2f * right / viewWidth - 1f;
        float t = 1f - 2f * top / viewHeight, b = 1f - 2f * bottom / viewHeight;
        rectQuad.put(new float[]{l, b, r, b, l, t, r, t}).position(0);
        GLES20.glEnableVertexAttribArray(cPositionLoc);
        GLES20.glVertexAttribPointer(cPositionLoc, 2, GLES20.GL_FLOAT, false, 8, rectQuad);
        GLES20.glDrawArrays(GLES20.GL_TRIANGLE_STRIP, 0, 4);
        GLES20.glDisableVertexAttribArray(cPositionLoc);
    }

    /**
     * Reads a rectangle of the bound frame buffer (x, y from its bottom left) as 0xAARRGGBB ints,
     * top row first.
     */
    private static int[] readPixels(int x, int y, int width, int height) {
        ByteBuffer buffer = ByteBuffer.allocateDirect(width * height * 4).order(ByteOrder.nativeOrder());
        GLES20.glReadPixels(x, y, width, height, GLES20.GL_RGBA, GLES20.GL_UNSIGNED_BYTE, buffer);
        int[] pixels = new int[width * height];
        for (int row = 0; row < height; row++) {
            int out = (height - 1 - row) * width;
            for (int col = 0; col < width; col++) {
                int i = (row * width + col) * 4;
                int r = buffer.get(i) & 0xFF, g = buffer.get(i + 1) & 0xFF;
                int b = buffer.get(i + 2) & 0xFF, a = buffer.get(i + 3) & 0xFF;
                pixels[out + col] = (a << 24) | (r << 16) | (g << 8) | b;
            }
        }
        return pixels;
    }

    /**
     * Frees the GL objects and the SurfaceTexture; read-backs stop until a new surface is made.
     */
    public void notifyPausing() {
        if (mSurfaceTexture != null) {
            mSurfaceTexture.release();
            mSurfaceTexture = null;
        }
        if (normalProgram != null) {
            normalProgram.releaseTextureProgram();
            normalProgram = null;
        }
        if (lutProgram != null) {
            lutProgram.releaseTextureProgram();
            lutProgram = null;
        }
        int[] textures = {oesTextureId, lutTextureId};
        GLES20.glDeleteTextures(2, textures, 0);
        oesTextureId = 0;
        lutTextureId = 0;
        releaseFrameBuffers();
        if (filterProgram != 0) {
            GLES20.glDeleteProgram(filterProgram);
            filterProgram = 0;
        }
        if (colorProgram != 0) {
            GLES20.glDeleteProgram(colorProgram);
            colorProgram = 0;
        }
        mHandler.sendEmptyMessage(MSG_STOP_OFF_SCREEN);
    }

    // ---------------------------------------------------------------- read-backs

    public void setCompleteOffScreenHandle(OnCompleteOffScreenHandle handle) {
        completeOffScreenHandle = handle;
    }

    /**
     * The next frame is also drawn into a small picture that goes to the off-screen handle.
     */
    public void setNeedDrawOnceOffScreen() {
        needDrawOnceOffScreen = true;
        requestRender();
    }

    public void setNeedTakePhoto(OnTakePhotoListener listener) {
        takePhotoListener = listener;
        requestRender();
    }

    // ---------------------------------------------------------------- LUT

    /**
     * Reads a .cube 3D LUT on a thread of its own. Sends {@link #MSG_LOAD_LUT_START} at once,
     * then {@link #MSG_LOAD_LUT_SUCCESS} when it's ready for the next frame or
     * {@link #MSG_LOAD_LUT_FAIL} with one of the LUT_ERROR_ values. The messages go to
     * replyHandler, or to the renderer's handler when it's null.
     */
    public void loadCube3DFile(Context context, Uri uri, Handler replyHandler) {
        Handler target = replyHandler != null ? replyHandler : mHandler;
        target.sendEmptyMessage(MSG_LOAD_LUT_START);
        new Thread(() -> {
            int error;
            try (InputStream in = "file".equals(uri.getScheme())
                    ? new FileInputStream(uri.getPath())
                    : context.getContentResolver().openInputStream(uri)) {
                if (in == null) {
                    throw new IOException("no stream for " + uri);
                }
                pendingLut = CubeLut.parse(new BufferedReader(new InputStreamReader(in)));
                requestRender();
                target.sendEmptyMessage(MSG_LOAD_LUT_SUCCESS);
                return;
            } catch (IOException e) {
                Log.e(TAG, "loadCube3DFile: " + e);
                error = LUT_ERROR_READ;
            } catch (CubeFormatException e) {
                Log.e(TAG, "loadCube3DFile: " + e.getMessage());
                error = e.error;
            }
            target.obtainMessage(MSG_LOAD_LUT_FAIL, error).sendToTarget();
        }, "loadCube3DFile").start();
    }

    public void changePreFilterMode(int mode) {
        preFilterMode = mode;
        requestRender();
    }

    static class CubeFormatException extends Exception {
        final int error;

        CubeFormatException(int error, String message) {
            super(message);
            this.error = error;
        }
    }

    /**
     * A 3D LUT laid out as the LUT shader reads it: slice b of size×size cells (red across, green
     * down) is tile (b % quadX, b / quadX) of an RGBA texture.
     */
    static class CubeLut {
        final int size;
        final int quadX;
        final int quadY;
        final ByteBuffer rgba;

        CubeLut(int size) {
            this.size = size;
            quadX = (int) Math.ceil(Math.sqrt(size));
            quadY = (size + quadX - 1) / quadX;
            rgba = ByteBuffer.allocateDirect(size * quadX * size * quadY * 4).order(ByteOrder.nativeOrder());
        }

        /**
         * Entries come red fastest, then green, then blue. The input domain is taken as 0..1.
         */
        static CubeLut parse(BufferedReader reader) throws IOException, CubeFormatException {
            CubeLut lut = null;
            int count = 0;
            String line;
            int lineNumber = 0;
            while ((line = reader.readLine()) != null) {
                lineNumber++;
                line = line.trim();
                if (line.isEmpty() || line.startsWith("#")) {
                    continue;
                }
                String[] parts = line.split("\\s+");
                if (Character.isLetter(line.charAt(0))) {
                    switch (parts[0]) {
                        case "LUT_3D_SIZE":
                            int size;
                            try {
                                size = Integer.parseInt(parts[1]);
                            } catch (RuntimeException e) {
                                throw new CubeFormatException(LUT_ERROR_FORMAT, "bad LUT_3D_SIZE, line " + lineNumber);
                            }
                            if (size < 2 || size > 128 || lut != null) {
                                throw new CubeFormatException(LUT_ERROR_FORMAT, "bad LUT_3D_SIZE " + size);
                            }
                            lut = new CubeLut(size);
                            break;
                        case "TITLE":
                        case "DOMAIN_MIN":
                        case "DOMAIN_MAX":
                            break;
                        default:
                            throw new CubeFormatException(LUT_ERROR_FORMAT, "unknown keyword " + parts[0]);
                    }
                    continue;
                }
                if (lut == null) {
                    throw new CubeFormatException(LUT_ERROR_FORMAT, "entry before LUT_3D_SIZE, line " + lineNumber);
                }
                if (parts.length != 3) {
                    throw new CubeFormatException(LUT_ERROR_FORMAT, "line " + lineNumber + " isn't three numbers");
                }
                if (count >= lut.size * lut.size * lut.size) {
                    throw new CubeFormatException(LUT_ERROR_SIZE, "more than " + count + " entries");
                }
                try {
                    lut.put(count, Float.parseFloat(parts[0]), Float.parseFloat(parts[1]), Float.parseFloat(parts[2]));
                } catch (NumberFormatException e) {
                    throw new CubeFormatException(LUT_ERROR_FORMAT, "line " + lineNumber + " isn't three numbers");
                }
                count++;
            }
            if (lut == null) {
                throw new CubeFormatException(LUT_ERROR_FORMAT, "no LUT_3D_SIZE");
            }
            if (count != lut.size * lut.size * lut.size) {
                throw new CubeFormatException(LUT_ERROR_SIZE, count + " entries for size " + lut.size);
            }
            return lut;
        }

        private void put(int index, float r, float g, float b) {
            int red = index % size;
            int green = index / size % size;
            int blue = index / (size * size);
            int x = blue % quadX * size + red;
            int y = blue / quadX * size + green;
            int at = (y * size * quadX + x) * 4;
            rgba.put(at, toByte(r)).put(at + 1, toByte(g)).put(at + 2, toByte(b)).put(at + 3, (byte) 255);
        }

        private static byte toByte(float v) {
            return (byte) Math.round(Math.max(0f, Math.min(1f, v)) * 255);
        }
    }

    // ---------------------------------------------------------------- state (UI thread)

    /**
     * 0 none, 1 grey, 6 focus peaking, 7 single colour, 8 zebra, 9 pseudo colour.
     */
    public void changeFilterMode(int mode) {
        filterMode = mode;
        requestRender();
    }

    public int getNewFilter() {
        return filterMode;
    }

    /** Focus peaking marks edges stronger than threshold / 5 (Sobel of luma); 0.5 to 1.5. */
    public void setThreshold(float threshold) {
        this.threshold = threshold;
        requestRender();
    }

    public float getThreshold() {
        return threshold;
    }

    /** Zebra stripes go on luma above exposure / 1.5; 0.5 to 1.5. */
    public void setExposure(float exposure) {
        this.exposure = exposure;
        requestRender();
    }

    public float getExposure() {
        return exposure;
    }

    public void setFocusColorIndex(int index) {
        focusColorIndex = index;
        requestRender();
    }

    public int getFocusColorIndex() {
        return focusColorIndex;
    }

    public void setSingleColorIndex(int index) {
        singleColorIndex = index;
        requestRender();
    }

    public int getSingleColorIndex() {
        return singleColorIndex;
    }

    public void setNeedDrawCross(boolean need) {
        needDrawCross = need;
        requestRender();
    }

    public boolean isNeedDrawCross() {
        return needDrawCross;
    }

    public void setNeedDrawSafeRect(boolean need) {
        needDrawSafeRect = need;
        requestRender();
    }

    public boolean isNeedDrawSafeRect() {
        return needDrawSafeRect;
    }

    public void setSafeMarkIndex(int index) {
        safeMarkIndex = index;
        requestRender();
    }

    public int getSafeMarkIndex() {
        return safeMarkIndex;
    }

    public void setNeedDrawShadow(boolean need) {
        needDrawShadow = need;
        requestRender();
    }

    public boolean isNeedDrawShadow() {
        return needDrawShadow;
    }

    public void setRatioMarkIndex(int index) {
        ratioMarkIndex = index;
        requestRender();
    }

    public int getRatioMarkIndex() {
        return ratioMarkIndex;
    }

    /** Zoom steps 1, 1.5, 2, 3 and 4 times around the picture's centre. */
    public void setPreviewScaleIndex(int index) {
        previewScaleIndex = index;
        requestRender();
    }

    public int getPreviewScaleIndex() {
        return previewScaleIndex;
    }

    /** Video range (16-235) stretched to full range. */
    public void setOpenRange(boolean open) {
        openRange = open;
        requestRender();
    }

    public boolean isOpenRange() {
        return openRange;
    }

    private static int clamp(int index, int length) {
        return Math.max(0, Math.min(length - 1, index));
    }

    // ---------------------------------------------------------------- shaders

    private static final String FILTER_VERTEX_SHADER =
            "attribute vec4 aPosition;\n" +
            "attribute vec2 aTextureCoord;\n" +
            "uniform float uScale;\n" +
            "varying vec2 vTextureCoord;\n" +
            "void main() {\n" +
            "    gl_Position = aPosition;\n" +
            "    vTextureCoord = (aTextureCoord - 0.5) / uScale + 0.5;\n" +
            "}\n";

    private static final String FILTER_FRAGMENT_SHADER =
            "precision mediump float;\n" +
            "varying vec2 vTextureCoord;\n" +
            "uniform sampler2D sTexture;\n" +
            "uniform int mode;\n" +
            "uniform vec2 texel;\n" +
            "uniform vec3 filterColor;\n" +
            "uniform float threshold;\n" +
            "uniform float exposure;\n" +
            "float luma(vec2 p) {\n" +
            "    return dot(texture2D(sTexture, p).rgb, vec3(0.299, 0.587, 0.114));\n" +
            "}\n" +
            "void main() {\n" +
            "    vec4 c = texture2D(sTexture, vTextureCoord);\n" +
            "    float y = dot(c.rgb, vec3(0.299, 0.587, 0.114));\n" +
            "    if (mode == 1) {\n" +
            "        c.rgb = vec3(y);\n" +
            "    } else if (mode == 7) {\n" +
            "        c.rgb = c.rgb * filterColor;\n" +
            "    } else if (mode == 6) {\n" +
            "        vec2 p = vTextureCoord;\n" +
            "        float tl = luma(p + texel * vec2(-1.0, 1.0));\n" +
            "        float t = luma(p + texel * vec2(0.0, 1.0));\n" +
            "        float tr = luma(p + texel * vec2(1.0, 1.0));\n" +
            "        float l = luma(p + texel * vec2(-1.0, 0.0));\n" +
            "        float r = luma(p + texel * vec2(1.0, 0.0));\n" +
            "        float bl = luma(p + texel * vec2(-1.0, -1.0));\n" +
            "        float b = luma(p + texel * vec2(0.0, -1.0));\n" +
            "        float br = luma(p + texel * vec2(1.0, -1.0));\n" +
            "        float gx = tr + 2.0 * r + br - tl - 2.0 * l - bl;\n" +
            "        float gy = tl + 2.0 * t + tr - bl - 2.0 * b - br;\n" +
            "        if (length(vec2(gx, gy)) > threshold / 5.0) {\n" +
            "            c.rgb = filterColor;\n" +
            "        }\n" +
            "    } else if (mode == 8) {\n" +
            "        if (y > exposure / 1.5 && mod(gl_FragCoord.x + gl_FragCoord.y, 16.0) < 8.0) {\n" +
            "            c.rgb = vec3(0.0);\n" +
            "        }\n" +
            "    } else if (mode == 9) {\n" +
            "        float g = y < 0.5 ? 4.0 * y : 4.0 - 4.0 * y;\n" +
            "        c.rgb = clamp(vec3(4.0 * y - 2.0, g, 2.0 - 4.0 * y), 0.0, 1.0);\n" +
            "    }\n" +
            "    gl_FragColor = c;\n" +
            "}\n";

    private static final String COLOR_VERTEX_SHADER =
            "attribute vec4 aPosition;\n" +
            "void main() {\n" +
            "    gl_Position = aPosition;\n" +
            "}\n";

    private static final String COLOR_FRAGMENT_SHADER =
            "precision mediump float;\n" +
            "uniform vec4 uColor;\n" +
            "void main() {\n" +
            "    gl_FragColor = uColor;\n" +
            "}\n";
}
