/*
 * Parses one frame of text header lines from a stream into a key-value map, reading byte by byte
 * until a blank line or end of stream. Each line is split at its first colon, and the ContLen
 * header is also kept as an int. A line reading BUSY ends the frame at once. The typed getters
 * read the map and fall back to the default only when the key is absent.
 */
package com.velmetec.videotrans.utils;

import android.util.Log;

import java.io.IOException;
import java.io.InputStream;
import java.util.HashMap;
import java.util.Map;

public final class AShareRequest {

    private static final String TAG = "AShareRequest";
    /**
     * Keys and values exactly as split from each line, untrimmed; a repeated key keeps the last
     * value.
     */
    private Map<String, String> headers = new HashMap<>();
    private int contentLength = 0;

    public String getString(String key) {
        return headers.get(key);
    }

    public String getString(String headName, String defValue) {
        String SValue = headers.get(headName);
        if (SValue == null) {
            return defValue;
        } else {
            return SValue;
        }
    }

    /**
     * A value that is present but not numeric throws NumberFormatException instead of returning
     * defValue; getFloat behaves the same way.
     */
    public int getInt(String headName, int defValue) {
        String IValue = headers.get(headName);
        if (IValue == null) {
            return defValue;
        } else {
            return Integer.parseInt(IValue);
        }
    }

    public float getFloat(String headName, float defValue) {
        String FValue = headers.get(headName);
        if (FValue == null) {
            return defValue;
        } else {
            return Float.parseFloat(FValue);
        }
    }

    public boolean getBoolean(String headName, boolean defValue) {
        String BValue = headers.get(headName);
        if (BValue == null) {
            return defValue;
        } else {
            return Boolean.parseBoolean(BValue);
        }
    }

    @Override
    public String toString() {
        StringBuffer map = new StringBuffer(256);
        for (Map.Entry<String, String> entry : headers.entrySet()) {
            map.append(entry.getKey()).append(":").append(entry.getValue()).append("\n");
        }
        return map.toString();
    }

    /**
     * Any exception, such as a line without a colon or a line longer than tempBuff, is logged and
     * thrown on, so a partial request is never returned as a whole one.
     */
    public static AShareRequest parseRequest(InputStream in, byte[] tempBuff) throws Exception {
        AShareRequest request = new AShareRequest();
        Map<String, String> headers = request.headers;
        String[] split;
        String line;
        try {
            while (true) {
                line = readLine(in, tempBuff);
                // A blank line ends the frame; readLine also returns an empty string at end of
                // stream, so a closed stream ends it too.
                if ("".equals(line)) {
                    break;
                }
                // Checked case-insensitively; returns with ACTION set to BUSY, keeping headers
                // already read and leaving the rest of the stream unread.
                if ("BUSY".equals(line.toUpperCase())) {
                    headers.put("ACTION", "BUSY");
                    return request;
                }
                int p = line.indexOf(':');
                if (p == -1) {
                    throw new RuntimeException("Bad header line:" + line);
                }
                split = new String[2];
                split[0] = line.substring(0, p);
                // Only the first colon splits, so "DATA:a:b" gives key "DATA" and value "a:b".
                split[1] = line.substring(p + 1, line.length());

                headers.put(split[0], split[1]);

                if (split[0].equals(AShareProtocol.ContentLength)) {
                    request.contentLength = Integer.parseInt(split[1].trim());
                }
            }
            String contLen = headers.get(AShareProtocol.ContentLength);
            if (contLen != null) {
                request.contentLength = Integer.parseInt(contLen);
            } else if (headers.isEmpty()) {
                Log.d(TAG, "No header");
            }
        } catch (Exception e) {
            e.printStackTrace();
            throw e;
        }

        return request;
    }

    /**
     * Collects bytes up to a newline or end of stream and decodes them as UTF-8 in one go, so
     * multi-byte characters come through whole; a carriage return before the newline stays in the
     * line.
     */
    private static String readLine(InputStream in, byte[] buff) throws Exception {
        int count = 0;
        while (true) {
            int c = in.read();
            if (c == -1) {
                break;
            }

            if (c == '\n' ) {
                break;
            }

            if (count >= buff.length) {
                throw new IOException("Line too long");
            }
            buff[count] = (byte) c;
            ++count;
        }
        return new String(buff, 0, count, "UTF-8");
    }
}
