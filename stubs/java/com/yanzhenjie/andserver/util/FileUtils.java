// Stand-in for AndServer 1.x (com.yanzhenjie.andserver): the MIME type of a file from its name.
package com.yanzhenjie.andserver.util;

import android.webkit.MimeTypeMap;

public class FileUtils {

    public static String getMimeType(String path) {
        String mimeType = null;
        String extension = MimeTypeMap.getFileExtensionFromUrl(path);
        if (extension != null && !extension.isEmpty()) {
            mimeType = MimeTypeMap.getSingleton().getMimeTypeFromExtension(extension.toLowerCase());
        }
        return mimeType == null ? "application/octet-stream" : mimeType;
    }
}
