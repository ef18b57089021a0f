/*
 * Serves one fixed archive, cache/update.tar.gz under external storage, as a file download for GET
 * requests. handle resolves the path, wraps the file in an entity whose content type is guessed
 * from its name, and marks the response as an attachment named update.tar.gz.
 */
package com.velmetec.videotrans.handler;

import android.os.Environment;

import com.blankj.utilcode.util.FileUtils;
import com.yanzhenjie.andserver.RequestHandler;
import com.yanzhenjie.andserver.RequestMethod;
import com.yanzhenjie.andserver.annotation.RequestMapping;

import java.io.File;
import java.io.IOException;
import java.nio.charset.Charset;

import org.apache.httpcore.HttpException;
import org.apache.httpcore.HttpRequest;
import org.apache.httpcore.HttpResponse;
import org.apache.httpcore.entity.ContentType;
import org.apache.httpcore.entity.FileEntity;
import org.apache.httpcore.protocol.HttpContext;

public class DownloadFileHandler implements RequestHandler {


    @RequestMapping(method = {RequestMethod.GET})
    @Override
    public void handle(HttpRequest request, HttpResponse response, HttpContext context) throws HttpException, IOException {

        // The path is a fixed string joined onto the storage root, so nothing in the request
        // chooses the file.
        File file = FileUtils.getFileByPath(Environment.getExternalStorageDirectory().getPath() + "/cache/update.tar.gz");

        FileEntity entity = new FileEntity(file,
                ContentType.create(com.yanzhenjie.andserver.util.FileUtils.getMimeType(file.getAbsolutePath()), Charset.defaultCharset()));

        response.setHeader("Content-Disposition", "attachment;filename=update.tar.gz");
        response.setStatusCode(200);
        response.setEntity(entity);

    }

}
