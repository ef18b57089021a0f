// Stand-in for AndServer 1.x's repackaged Apache HttpCore (org.apache.httpcore): a response body.
package org.apache.httpcore;

import org.apache.httpcore.entity.ContentType;

import java.io.IOException;
import java.io.InputStream;

public interface HttpEntity {

    long getContentLength();

    ContentType getContentType();

    InputStream getContent() throws IOException;
}
