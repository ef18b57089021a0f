// Stand-in for AndServer 1.x (com.yanzhenjie.andserver): the server, its builder and the listener
// of its start, stop and errors.
package com.yanzhenjie.andserver;

public interface Server {

    boolean isRunning();

    void startup();

    void shutdown();

    interface Builder {

        Builder port(int port);

        Builder registerHandler(String path, RequestHandler handler);

        Builder listener(ServerListener listener);

        Server build();
    }

    interface ServerListener {

        void onStarted();

        void onStopped();

        void onError(Exception e);
    }
}
