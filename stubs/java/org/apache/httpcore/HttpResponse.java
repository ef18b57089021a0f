// Stand-in for AndServer 1.x's repackaged Apache HttpCore (org.apache.httpcore): the response a
// handler fills in.
package org.apache.httpcore;

public interface HttpResponse {

    void setStatusCode(int code);

    void setHeader(String name, String value);

    void setEntity(HttpEntity entity);
}
