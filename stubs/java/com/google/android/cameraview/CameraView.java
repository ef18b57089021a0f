/* Stand-in for Google's cameraview library (com.google.android.cameraview), which no registry
 * serves: only the members this app calls. There is no camera here: the stand-in "sees" one solid
 * colour (setSceneColor), draws it as its preview, and takePicture() hands its callbacks a JPEG of
 * that colour in the chosen aspect ratio. */
package com.google.android.cameraview;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.os.Handler;
import android.os.Looper;
import android.util.AttributeSet;
import android.widget.FrameLayout;

import java.io.ByteArrayOutputStream;
import java.util.ArrayList;
import java.util.List;

public class CameraView extends FrameLayout {
    private static int sceneColor = Color.rgb(255, 128, 0);
    private final List<Callback> callbacks = new ArrayList<>();
    private final Handler handler = new Handler(Looper.getMainLooper());
    private AspectRatio aspectRatio = AspectRatio.of(4, 3);
    private boolean opened;

    public CameraView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setBackgroundColor(sceneColor);
    }

    /** What the lens sees from now on. */
    public static void setSceneColor(int color) {
        sceneColor = color;
    }

    public void addCallback(Callback callback) {
        callbacks.add(callback);
    }

    public void start() {
        opened = true;
        setBackgroundColor(sceneColor);
        handler.post(() -> {
            if (opened) {
                for (Callback c : new ArrayList<>(callbacks)) {
                    c.onCameraOpened(this);
                }
            }
        });
    }

    public void stop() {
        if (opened) {
            opened = false;
            for (Callback c : new ArrayList<>(callbacks)) {
                c.onCameraClosed(this);
            }
        }
    }

    public void setAspectRatio(AspectRatio ratio) {
        aspectRatio = ratio;
    }

    public void takePicture() {
        if (!opened) {
            return;
        }
        int width = 16 * aspectRatio.getX();
        int height = 16 * aspectRatio.getY();
        Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        bitmap.eraseColor(sceneColor);
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        bitmap.compress(Bitmap.CompressFormat.JPEG, 95, out);
        byte[] jpeg = out.toByteArray();
        for (Callback c : new ArrayList<>(callbacks)) {
            c.onPictureTaken(this, jpeg);
        }
    }

    public abstract static class Callback {
        public void onCameraOpened(CameraView cameraView) {
        }

        public void onCameraClosed(CameraView cameraView) {
        }

        public void onPictureTaken(CameraView cameraView, byte[] data) {
        }
    }
}
