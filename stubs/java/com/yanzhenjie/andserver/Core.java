// Stand-in for AndServer 1.x (com.yanzhenjie.andserver): the server its builder makes, an HTTP/1.1
// server on a ServerSocket. It reads the request line and skips the headers, routes the path
// (without its query) to the registered handler, checks the method against the handler's
// @RequestMapping, and writes the response with one connection per request. Its listener is told
// on the main thread.
package com.yanzhenjie.andserver;

import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import com.yanzhenjie.andserver.annotation.RequestMapping;

import org.apache.httpcore.HttpEntity;
import org.apache.httpcore.HttpException;
import org.apache.httpcore.HttpRequest;
import org.apache.httpcore.HttpResponse;
import org.apache.httpcore.protocol.HttpContext;

import java.io.BufferedOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.lang.reflect.Method;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.Map;

final class Core implements Server {

    private static final String TAG = "AndServer";

    static Server.Builder newBuilder() {
        return new Builder();
    }

    private final Handler mHandler = new Handler(Looper.getMainLooper());
    private final int mPort;
    private final Map<String, RequestHandler> mHandlers;
    private final ServerListener mListener;
    private volatile ServerSocket mServerSocket;

    private Core(Builder builder) {
        mPort = builder.mPort;
        mHandlers = builder.mHandlers;
        mListener = builder.mListener;
    }

    @Override
    public boolean isRunning() {
        return mServerSocket != null;
    }

    @Override
    public void startup() {
        if (mServerSocket != null) return;
        new Thread(() -> {
            ServerSocket serverSocket = null;
            try {
                serverSocket = new ServerSocket();
                serverSocket.setReuseAddress(true);
                serverSocket.bind(new InetSocketAddress(mPort));
            } catch (IOException e) {
                closeQuietly(serverSocket);
                report(() -> mListener.onError(e));
                return;
            }
            mServerSocket = serverSocket;
            report(() -> mListener.onStarted());
            try {
                while (true) {
                    Socket socket = serverSocket.accept();
                    new Thread(() -> serve(socket), "AndServer-client").start();
                }
            } catch (IOException e) {
                // accept ends here when shutdown closes the socket.
            }
            report(() -> mListener.onStopped());
        }, "AndServer").start();
    }

    @Override
    public void shutdown() {
        ServerSocket serverSocket = mServerSocket;
        mServerSocket = null;
        closeQuietly(serverSocket);
    }

    private void report(Runnable call) {
        if (mListener != null) {
            mHandler.post(call);
        }
    }

    private void serve(Socket socket) {
        try (Socket s = socket) {
            InputStream in = s.getInputStream();
            String[] requestLine = readLine(in).split(" ");
            // The headers are read to the blank line and not used.
            while (!readLine(in).isEmpty()) ;
            Response response = new Response();
            if (requestLine.length < 2) {
                response.setStatusCode(400);
            } else {
                String path = requestLine[1];
                int query = path.indexOf('?');
                if (query >= 0) path = path.substring(0, query);
                RequestHandler handler = mHandlers.get(path);
                if (handler == null) {
                    response.setStatusCode(404);
                } else if (!accepts(handler, requestLine[0])) {
                    response.setStatusCode(405);
                } else {
                    try {
                        // The handler gets an HttpRequest and HttpContext that carry nothing,
                        // whereas HttpCore hands over the parsed request line, headers and body,
                        // so a handler here cannot read anything about the request.
                        handler.handle(new HttpRequest() {
                        }, response, new HttpContext() {
                        });
                    } catch (HttpException | IOException e) {
                        Log.w(TAG, "handler failed", e);
                        response = new Response();
                        response.setStatusCode(500);
                    }
                }
            }
            write(s.getOutputStream(), response);
        } catch (IOException e) {
            Log.w(TAG, "request failed", e);
        }
    }

    private static boolean accepts(RequestHandler handler, String method) {
        try {
            Method handle = handler.getClass().getMethod("handle", HttpRequest.class, HttpResponse.class, HttpContext.class);
            RequestMapping mapping = handle.getAnnotation(RequestMapping.class);
            if (mapping == null || mapping.method().length == 0) return true;
            return Arrays.stream(mapping.method()).anyMatch(m -> m.name().equals(method));
        } catch (NoSuchMethodException e) {
            return false;
        }
    }

    private static void write(OutputStream rawOut, Response response) throws IOException {
        HttpEntity entity = response.entity;
        InputStream body = null;
        if (entity != null) {
            try {
                body = entity.getContent();
            } catch (IOException e) {
                // Opened before the head goes out, so a missing file still gets a 500.
                Log.w(TAG, "no content", e);
                response = new Response();
                response.setStatusCode(500);
                entity = null;
            }
        }
        OutputStream out = new BufferedOutputStream(rawOut);
        StringBuilder head = new StringBuilder("HTTP/1.1 ").append(response.status).append(' ')
                .append(reason(response.status)).append("\r\n");
        for (Map.Entry<String, String> header : response.headers.entrySet()) {
            head.append(header.getKey()).append(": ").append(header.getValue()).append("\r\n");
        }
        if (entity != null && entity.getContentType() != null) {
            head.append("Content-Type: ").append(entity.getContentType()).append("\r\n");
        }
        head.append("Content-Length: ").append(entity == null ? 0 : entity.getContentLength()).append("\r\n");
        head.append("Connection: close\r\n\r\n");
        out.write(head.toString().getBytes(StandardCharsets.ISO_8859_1));
        if (body != null) {
            try (InputStream in = body) {
                byte[] buffer = new byte[8192];
                int n;
                while ((n = in.read(buffer)) != -1) {
                    out.write(buffer, 0, n);
                }
            }
        }
        out.flush();
    }

    private static String reason(int status) {
        switch (status) {
            case 200:
                return "OK";
            case 400:
                return "Bad Request";
            case 404:
                return "Not Found";
            case 405:
                return "Method Not Allowed";
            default:
                return "Internal Server Error";
        }
    }

    private static String readLine(InputStream in) throws IOException {
        StringBuilder line = new StringBuilder();
        int b;
        while ((b = in.read()) != -1 && b != '\n') {
            if (b != '\r') line.append((char) b);
        }
        return line.toString();
    }

    private static void closeQuietly(ServerSocket serverSocket) {
        if (serverSocket != null) {
            try {
                serverSocket.close();
            } catch (IOException ignored) {
            }
        }
    }

    private static class Response implements HttpResponse {
        int status = 200;
        final Map<String, String> headers = new LinkedHashMap<>();
        HttpEntity entity;

        @Override
        public void setStatusCode(int code) {
            status = code;
        }

        @Override
        public void setHeader(String name, String value) {
            // Names are matched case-sensitively here, so "content-type" and "Content-Type" end up
            // as two headers, while HttpCore's setHeader replaces a header whose name matches
            // ignoring case.
            headers.put(name, value);
        }

        @Override
        public void setEntity(HttpEntity entity) {
            this.entity = entity;
        }
    }

    private static final class Builder implements Server.Builder {
        private int mPort;
        private final Map<String, RequestHandler> mHandlers = new LinkedHashMap<>();
        private ServerListener mListener;

        @Override
        public Server.Builder port(int port) {
            mPort = port;
            return this;
        }

        @Override
        public Server.Builder registerHandler(String path, RequestHandler handler) {
            mHandlers.put(path, handler);
            return this;
        }

        @Override
        public Server.Builder listener(ServerListener listener) {
            mListener = listener;
            return this;
        }

        @Override
        public Server build() {
            return new Core(this);
        }
    }
}
