// Stand-in for AndServer 1.x (com.yanzhenjie.andserver): the HTTP methods a handler accepts.
package com.yanzhenjie.andserver;

public enum RequestMethod {
    GET
}
