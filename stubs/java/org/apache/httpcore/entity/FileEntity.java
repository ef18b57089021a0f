// Stand-in for AndServer 1.x's repackaged Apache HttpCore (org.apache.httpcore): a body read
// from a file.
package org.apache.httpcore.entity;

import org.apache.httpcore.HttpEntity;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;

public class FileEntity implements HttpEntity {

    private final File file;
    private final ContentType contentType;

    /**
     * No null check here, unlike HttpCore's FileEntity, which rejects a null file.
     */
    public FileEntity(File file, ContentType contentType) {
        this.file = file;
        this.contentType = contentType;
    }

    @Override
    public long getContentLength() {
        return file.length();
    }

    @Override
    public ContentType getContentType() {
        return contentType;
    }

    @Override
    public InputStream getContent() throws IOException {
        return new FileInputStream(file);
    }
}
