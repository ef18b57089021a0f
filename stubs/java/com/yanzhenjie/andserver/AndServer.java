// Stand-in for AndServer 1.x (com.yanzhenjie.andserver): the entry point that hands out a
// server's builder.
package com.yanzhenjie.andserver;

public class AndServer {

    public static Server.Builder serverBuilder() {
        return Core.newBuilder();
    }
}
