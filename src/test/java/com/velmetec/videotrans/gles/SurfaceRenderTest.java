/*
 * Checks the renderer's own work around GL calls: its SurfaceTexture message to the handler, the
 * picture rectangle it fits into the surface, and its one-shot read-backs. A second test adds a
 * GLES20 shadow that records int uniforms to check the full-range flag. Each test builds the
 * renderer with newRender and calls onSurfaceCreated, then onSurfaceChanged, before onDrawFrame.
 */
package com.velmetec.videotrans.gles;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.Bitmap;
import android.graphics.SurfaceTexture;
import android.opengl.GLES20;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowGLES20;

import java.nio.IntBuffer;
import java.util.ArrayList;
import java.util.List;

/**
 * GL calls do nothing under Robolectric, so these follow the renderer's own work around them:
 * the SurfaceTexture it hands the decoder, the picture rectangle and the read-backs.
 */
@RunWith(RobolectricTestRunner.class)
public class SurfaceRenderTest {
    /**
     * Every message the renderer sends to the handler, in arrival order. The test reads index 0 as
     * the first one sent.
     */
    private final List<Message> messages = new ArrayList<>();
    /**
     * Runs on the main looper, so its messages arrive only when that looper is idled. The callback
     * copies each message with Message.obtain because the looper recycles the original after
     * dispatch, which would clear what and obj.
     */
    private final Handler handler = new Handler(Looper.getMainLooper(), msg -> {
        messages.add(Message.obtain(msg));
        return true;
    });

    /**
     * Gives every test the same renderer wiring: the recording handler plus monitor params with
     * singleColorIndex set to 1.
     */
    private SurfaceRender newRender() {
        VideoMonitorParams params = new VideoMonitorParams();
        params.singleColorIndex = 1;
        return new SurfaceRender(handler, params);
    }

    @Test
    public void drawsFrameIntoPictureRectAndReadsBack() {
        SurfaceRender render = newRender();
        render.onSurfaceCreated(null, null);
        render.onSurfaceChanged(null, 1000, 1000);
        render.updateFrameSize(1920, 1080);
        // Delivers the messages the renderer posted during the three calls above.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(SurfaceRender.MSG_SURFACE_TEXTURE_CREATE, messages.get(0).what);
        assertTrue(messages.get(0).obj instanceof SurfaceTexture);
        // A 1920x1080 frame in a 1000x1000 surface keeps its aspect ratio by filling the width.
        // The height is 1000 * 1080 / 1920 = 562.5, truncated to 562.
        assertEquals(1000, render.renderWidth);
        assertEquals(562, render.renderHeight);
        // The leftover height is split evenly above and below: (1000 - 562) / 2 = 219.
        assertEquals(219, render.renderOffsetY);

        IntBuffer[] histogram = new IntBuffer[1];
        Bitmap[] photo = new Bitmap[1];
        // All three requests are set before one draw, so a single onDrawFrame must serve both the
        // off-screen pass and the photo.
        render.setCompleteOffScreenHandle(pixels -> histogram[0] = pixels);
        render.setNeedDrawOnceOffScreen();
        render.setNeedTakePhoto(bitmap -> photo[0] = bitmap);
        render.onDrawFrame(null);
        // The off-screen pixels cover the fixed OFF_SCREEN_WIDTH by OFF_SCREEN_HEIGHT target, not
        // the surface or the frame size.
        assertEquals(SurfaceRender.OFF_SCREEN_WIDTH * SurfaceRender.OFF_SCREEN_HEIGHT, histogram[0].array().length);
        // The photo is cut to the picture rectangle (1000x562), not to the whole 1000x1000
        // surface.
        assertEquals(1000, photo[0].getWidth());
        assertEquals(562, photo[0].getHeight());

        // each read-back is once
        histogram[0] = null;
        photo[0] = null;
        // A second draw with no new requests must leave both callbacks uncalled, so each request
        // clears itself after one use.
        render.onDrawFrame(null);
        assertEquals(null, histogram[0]);
        assertEquals(null, photo[0]);
    }

    /** Keeps the int uniforms set; every location is 0 here, as a driver may give openRange. */
    @Implements(GLES20.class)
    public static class ShadowUniforms extends ShadowGLES20 {
        /**
         * Static, so it collects calls from every renderer and every test in this class until it
         * is cleared.
         */
        static final List<int[]> set = new ArrayList<>();

        @Implementation
        protected static void glUniform1i(int location, int value) {
            set.add(new int[]{location, value});
        }
    }

    @Test
    @Config(shadows = ShadowUniforms.class)
    public void fullRangeReachesTheShaderAtLocationZero() {
        SurfaceRender render = newRender();
        render.setOpenRange(true);
        render.onSurfaceCreated(null, null);
        render.onSurfaceChanged(null, 640, 360);
        // Drops the uniforms set while the surface was created and sized, so the check below sees
        // only what the draw sets.
        ShadowUniforms.set.clear();
        render.onDrawFrame(null);
        // A value of 1 at location 0 shows that the open-range flag set before creation reaches
        // the shader even when the driver returns location 0.
        assertTrue(ShadowUniforms.set.stream().anyMatch(u -> u[0] == 0 && u[1] == 1));
    }
}
