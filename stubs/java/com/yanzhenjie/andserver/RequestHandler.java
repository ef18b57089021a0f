// Stand-in for AndServer 1.x (com.yanzhenjie.andserver): the handler interface of its HTTP server.
package com.yanzhenjie.andserver;

import org.apache.httpcore.HttpException;
import org.apache.httpcore.HttpRequest;
import org.apache.httpcore.HttpResponse;
import org.apache.httpcore.protocol.HttpContext;

import java.io.IOException;

public interface RequestHandler {

    void handle(HttpRequest request, HttpResponse response, HttpContext context) throws HttpException, IOException;
}
