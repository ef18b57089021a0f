// Stand-in for AndServer 1.x's repackaged Apache HttpCore (org.apache.httpcore): a protocol error.
package org.apache.httpcore;

public class HttpException extends Exception {

    public HttpException(String message) {
        super(message);
    }
}
