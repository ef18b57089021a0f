package com.velmetec.videotrans.lib.utils;

import android.widget.ImageView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.request.RequestOptions;

import java.io.File;

/**
 * Shows pictures and videos as thumbnails; for a video Glide takes a frame.
 */
public class ImageDisplayUtils {

    public static void displayThumb(ImageView imageView, String absolutePath) {
        Glide.with(imageView)
                .load(new File(absolutePath))
                .apply(new RequestOptions().centerCrop())
                .into(imageView);
    }
}
