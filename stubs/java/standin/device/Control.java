/*
 * Part of the stand-in for the Wi-Fi HDMI transmitter (see Device): its TCP 9100 control port.
 * Blocks of "KEY:VALUE\n" lines ended by an empty line, both ways; each command is answered
 * under its own ACTION, a set with SUCCESSFUL; a heartbeat goes out every 5 s. The connected
 * phones are those linked for video, listed as {"connection_device":[{"name":...}]}. COMPARE_PW
 * and COMPARE_ROOT_PW answer CORRECT or INCORRECT; CONTROL RESET restores the factory values. FW_UPDATE
 * downloads the file from the phone and reports progress, then DONE (or INVALID, FAIL).
 */
package standin.device;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.Socket;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.HashMap;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

final class Control {
    /** The values the device was set to, by the ACTION that reads them. */
    private static final Map<String, String> values = new HashMap<>();

    /** Back to the factory values. */
    static synchronized void reset() {
        values.clear();
        values.put("GET_WIFI_NAME", "TV-to-WiFi_test");
        values.put("GET_PASSWORD", "12345678");
        values.put("GET_WIFI_CHANNEL", "0");
        values.put("GET_MAXBITRATE", "0");
        values.put("GET_RECFRAME", "30");
        values.put("GET_CAMERA_MUTE", "FALSE");
        values.put("ROOT_PASSWORD", "admin");
    }

    private final OutputStream out;

    private Control(OutputStream out) {
        this.out = out;
    }

    static void serve(Socket s) throws IOException {
        Device.log("9100 phone " + s.getInetAddress().getHostAddress() + " linked");
        Control c = new Control(s.getOutputStream());
        Device.thread("heartbeat", () -> {
            while (!s.isClosed()) {
                try {
                    Thread.sleep(5000);
                    c.send("HEARTBEAT", "1");
                } catch (Exception e) {
                    return;
                }
            }
        });
        BufferedReader in = new BufferedReader(new InputStreamReader(s.getInputStream(), StandardCharsets.UTF_8));
        Map<String, String> block = new HashMap<>();
        for (String line; (line = in.readLine()) != null; ) {
            int colon = line.indexOf(':');
            if (!line.isEmpty() && colon > 0) {
                block.put(line.substring(0, colon), line.substring(colon + 1));
            } else if (!line.isEmpty()) {
                Device.log("9100 <- bad line " + line);
            } else if (!block.isEmpty()) {
                c.answer(block.get("ACTION"), block.get("DATA"), s.getInetAddress().getHostAddress());
                block.clear();
            }
        }
        Device.log("9100 phone " + s.getInetAddress().getHostAddress() + " gone");
    }

    private void answer(String action, String data, String phone) throws IOException {
        Device.log("9100 <- " + action + " " + data);
        if (action == null) {
            return;
        }
        if (Device.busy) {
            write("BUSY\n");
            Device.log("9100 -> BUSY");
            return;
        }
        switch (action) {
            case "DEVICE_TYPE":
                send(action, Device.type);
                break;
            case "GET_VERSION":
            case "MACHINE_VERSION":
                send(action, String.valueOf(Device.version));
                break;
            case "GET_CAMERA_LOGO":
                send(action, Device.camera);
                break;
            case "CAMERA_LOGO":
                Device.camera = data;
                send(action, "SUCCESSFUL");
                break;
            case "GET_WIFI_CHANNEL":
                // 0 is automatic; the app's channel list names it Auto.
                String channel = get(action);
                send(action, "0".equals(channel) ? "Auto" : channel);
                break;
            case "GET_WIFI_NAME":
            case "GET_PASSWORD":
            case "GET_MAXBITRATE":
            case "GET_RECFRAME":
            case "GET_CAMERA_MUTE":
                send(action, get(action));
                break;
            case "WIFI_NAME":
            case "PASSWORD":
            case "WIFI_CHANNEL":
            case "MAXBITRATE":
            case "RECFRAME":
            case "CAMERA_MUTE":
            case "ROOT_PASSWORD":
                // PASSWORD RESET_WIFI_PW takes the password off: the Wi-Fi is then open.
                set("GET_" + action, "PASSWORD".equals(action) && "RESET_WIFI_PW".equals(data) ? "" : data);
                send(action, "SUCCESSFUL");
                break;
            case "CONTROL":
                // RESET brings back the factory values; RESET and REBOOT restart it (it stays up).
                if ("RESET".equals(data)) {
                    reset();
                }
                send(action, "SUCCESSFUL");
                Device.log("restarting after " + data + " (stays up)");
                break;
            case "COMPARE_PW":
                send(action, get("GET_PASSWORD").equals(data) ? "CORRECT" : "INCORRECT");
                break;
            case "COMPARE_ROOT_PW":
                send(action, get("ROOT_PASSWORD").equals(data) ? "CORRECT" : "INCORRECT");
                break;
            case "GET_CONNECTED_DEVICE":
                StringBuilder list = new StringBuilder();
                for (String name : Media.links.values()) {
                    list.append(list.length() == 0 ? "" : ",").append("{\"name\":\"")
                            .append(name.replace("\\", "\\\\").replace("\"", "\\\"")).append("\"}");
                }
                send(action, "{\"connection_device\":[" + list + "]}");
                break;
            case "REBOOT":
                send(action, "SUCCESSFUL");
                Device.log("rebooting (stays up)");
                break;
            case "FW_UPDATE":
                send(action, "SUCCESSFUL");
                Device.thread("update", () -> update(data, phone));
                break;
            default:
                // CAMERA_ACTION, CAMERA_PREVIEW, HEARTBEAT and the like need no answer.
                break;
        }
    }

    private static synchronized String get(String key) {
        String v = values.get(key);
        return v == null ? "" : v;
    }

    private static synchronized void set(String key, String value) {
        values.put(key.replace("GET_ROOT_", "ROOT_"), value);
    }

    /** Downloads the url of the UpdateBean, retrying until the phone's server is up. */
    private void update(String json, String phone) {
        String url = field(json, "url");
        String md5 = field(json, "MD5");
        try {
            long until = System.currentTimeMillis() + 60_000;
            HttpURLConnection http = null;
            while (http == null) {
                try {
                    http = (HttpURLConnection) new URL(url).openConnection();
                    http.setConnectTimeout(2000);
                    http.setReadTimeout(10_000);
                    if (http.getResponseCode() != 200) {
                        throw new IOException("HTTP " + http.getResponseCode());
                    }
                } catch (IOException e) {
                    http = null;
                    if (System.currentTimeMillis() > until) {
                        throw e;
                    }
                    Thread.sleep(500);
                }
            }
            Device.log("update: downloading " + url);
            MessageDigest digest = MessageDigest.getInstance("MD5");
            long total = 0;
            long reported = -1;
            try (InputStream in = http.getInputStream()) {
                byte[] buf = new byte[16 * 1024];
                for (int n; (n = in.read(buf)) > 0; ) {
                    digest.update(buf, 0, n);
                    total += n;
                    if (total - reported >= 64 * 1024) {
                        send("FW_UPDATE", String.valueOf(total));
                        reported = total;
                    }
                }
            }
            if (reported != total) {
                send("FW_UPDATE", String.valueOf(total));
            }
            StringBuilder hex = new StringBuilder();
            for (byte b : digest.digest()) {
                hex.append(String.format("%02X", b));
            }
            boolean ok = hex.toString().equalsIgnoreCase(md5);
            Device.log("update: " + total + " bytes, MD5 " + hex + (ok ? " matches" : " differs from " + md5));
            // The downloaded bytes are only hashed and never kept: a matching MD5 changes the
            // reported version and nothing else, where the transmitter itself would install the
            // firmware.
            if (ok) {
                String next = field(json, "file_version");
                if (!next.isEmpty()) {
                    Device.version = Integer.parseInt(next);
                }
            }
            send("FW_UPDATE", ok ? "DONE" : "INVALID");
        } catch (Exception e) {
            Device.log("update failed: " + e);
            try {
                send("FW_UPDATE", "FAIL");
            } catch (IOException ignored) {
            }
        }
    }

    /** A string or number field of flat JSON; "" when missing. */
    private static String field(String json, String name) {
        Matcher m = Pattern.compile("\"" + name + "\"\\s*:\\s*\"?([^\",}]*)").matcher(json == null ? "" : json);
        return m.find() ? m.group(1) : "";
    }

    void send(String action, String data) throws IOException {
        write("ACTION:" + action + "\nDATA:" + data + "\n\n");
        if (!"HEARTBEAT".equals(action)) {
            Device.log("9100 -> " + action + " " + data);
        }
    }

    private void write(String text) throws IOException {
        synchronized (out) {
            out.write(text.getBytes(StandardCharsets.UTF_8));
            out.flush();
        }
    }
}
