package com.velmetec.videotrans.service;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import com.velmetec.videotrans.handler.DownloadFileHandler;
import com.velmetec.videotrans.lib.socket.SocketConstants;
import com.velmetec.videotrans.utils.Util;
import com.yanzhenjie.andserver.RequestHandler;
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

/**
 * Runs the phone's HTTP server on SocketConstants.PORT_SERVER, from which the device downloads
 * its firmware: GET SocketConstants.GET_FILE is answered by DownloadFileHandler. Started, stopped
 * and errors are reported to the listener on the main thread until unregister.
 */
public class ServerPresenter {

    private static final String TAG = "ServerPresenter";

    private final Handler mHandler = new Handler(Looper.getMainLooper());
    private final Map<String, RequestHandler> mHandlers = new LinkedHashMap<>();
    private OnServerChangeListener mListener;
    private volatile ServerSocket mServerSocket;

    public ServerPresenter(Context context, OnServerChangeListener listener) {
        mListener = listener;
        mHandlers.put(SocketConstants.GET_FILE, new DownloadFileHandler());
    }

    public void startServer(Context context) {
        String ip = ipText(Util.getIpAddress(context));
        if (mServerSocket != null) {
            report(() -> mListener.onServerStarted(ip));
            return;
        }
        new Thread(() -> {
            ServerSocket serverSocket = null;
            try {
                serverSocket = new ServerSocket();
                serverSocket.setReuseAddress(true);
                serverSocket.bind(new InetSocketAddress(SocketConstants.PORT_SERVER));
            } catch (IOException e) {
                closeQuietly(serverSocket);
                report(() -> mListener.onServerError(String.valueOf(e.getMessage())));
                return;
            }
            mServerSocket = serverSocket;
            report(() -> mListener.onServerStarted(ip));
            try {
                while (true) {
                    Socket socket = serverSocket.accept();
                    new Thread(() -> serve(socket), "ServerPresenter-client").start();
                }
            } catch (IOException e) {
                // accept ends here when stopServer closes the socket.
            }
            report(() -> mListener.onServerStopped());
        }, "ServerPresenter").start();
    }

    public void stopServer(Context context) {
        ServerSocket serverSocket = mServerSocket;
        mServerSocket = null;
        closeQuietly(serverSocket);
    }

    public void unregister(Context context) {
        mListener = null;
    }

    private void report(Runnable call) {
        mHandler.post(() -> {
            if (mListener != null) {
                call.run();
            }
        });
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

    private static String ipText(byte[] ip) {
        return (ip[0] & 0xFF) + "." + (ip[1] & 0xFF) + "." + (ip[2] & 0xFF) + "." + (ip[3] & 0xFF);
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
            headers.put(name, value);
        }

        @Override
        public void setEntity(HttpEntity entity) {
            this.entity = entity;
        }
    }
}
