package com.velmetec.videotrans.gles;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.Bitmap;
import android.graphics.SurfaceTexture;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import org.robolectric.RuntimeEnvironment;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.nio.IntBuffer;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

/**
 * GL calls do nothing under Robolectric, so these follow the renderer's own work around them:
 * the SurfaceTexture it hands the decoder, the picture rectangle, the read-backs and the LUT file.
 */
@RunWith(RobolectricTestRunner.class)
public class SurfaceRenderTest {
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    private final List<Message> messages = new ArrayList<>();
    private final Handler handler = new Handler(Looper.getMainLooper(), msg -> {
        messages.add(Message.obtain(msg));
        return true;
    });

    private SurfaceRender newRender() {
        VideoMonitorParams params = new VideoMonitorParams();
        params.singleColorIndex = 1;
        return new SurfaceRender(handler, params);
    }

    private void waitForMessages(int count) {
        long end = System.currentTimeMillis() + 5000;
        while (messages.size() < count && System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10));
        }
    }

    @Test
    public void drawsFrameIntoPictureRectAndReadsBack() {
        SurfaceRender render = newRender();
        render.onSurfaceCreated(null, null);
        render.onSurfaceChanged(null, 1000, 1000);
        render.updateFrameSize(1920, 1080);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(SurfaceRender.MSG_SURFACE_TEXTURE_CREATE, messages.get(0).what);
        assertTrue(messages.get(0).obj instanceof SurfaceTexture);
        assertEquals(1000, render.renderWidth);
        assertEquals(562, render.renderHeight);
        assertEquals(219, render.renderOffsetY);

        IntBuffer[] histogram = new IntBuffer[1];
        Bitmap[] photo = new Bitmap[1];
        render.setCompleteOffScreenHandle(pixels -> histogram[0] = pixels);
        render.setNeedDrawOnceOffScreen();
        render.setNeedTakePhoto(bitmap -> photo[0] = bitmap);
        render.onDrawFrame(null);
        assertEquals(SurfaceRender.OFF_SCREEN_WIDTH * SurfaceRender.OFF_SCREEN_HEIGHT, histogram[0].array().length);
        assertEquals(1000, photo[0].getWidth());
        assertEquals(562, photo[0].getHeight());

        // each read-back is once
        histogram[0] = null;
        photo[0] = null;
        render.onDrawFrame(null);
        assertEquals(null, histogram[0]);
        assertEquals(null, photo[0]);
    }

    @Test
    public void lutFileLoadsOrTellsWhyNot() throws Exception {
        SurfaceRender render = newRender();
        StringBuilder cube = new StringBuilder("# test\nTITLE \"t\"\nLUT_3D_SIZE 2\n");
        for (int i = 0; i < 8; i++) {
            cube.append(i & 1).append(' ').append(i >> 1 & 1).append(".0 ").append(i >> 2).append('\n');
        }
        String[] files = {cube.toString(), "0 0 0\n", cube.toString().replace("LUT_3D_SIZE 2", "LUT_3D_SIZE 3")};
        int[] results = new int[files.length + 1];
        for (int i = 0; i <= files.length; i++) {
            File file = new File(folder.getRoot(), i + ".cube");
            if (i < files.length) {
                Files.write(file.toPath(), files[i].getBytes());
            }
            messages.clear();
            render.loadCube3DFile(RuntimeEnvironment.getApplication(), Uri.fromFile(file), null);
            waitForMessages(2);
            assertEquals(SurfaceRender.MSG_LOAD_LUT_START, messages.get(0).what);
            Message result = messages.get(1);
            results[i] = result.what == SurfaceRender.MSG_LOAD_LUT_FAIL ? (Integer) result.obj : 0;
        }
        assertArrayEquals(new int[]{0, SurfaceRender.LUT_ERROR_FORMAT, SurfaceRender.LUT_ERROR_SIZE,
                SurfaceRender.LUT_ERROR_READ}, results);
    }
}
