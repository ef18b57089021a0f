/*
 * Stands in for the Wi-Fi HDMI transmitter that the iscope screens talk to. It runs on this
 * machine, listening on one loopback address (default 127.0.0.2, which the app must see as its
 * Wi-Fi gateway):
 *   TCP 9100  control: ACTION/DATA blocks, answered as the device would, plus a heartbeat;
 *   TCP 8080  IR learning: studyStart / studyStop / REC<n> (FINISHF) / PLAY<n> (OKO);
 *   UDP 8090  IR play: PLAY<n> answered OKO to the sender;
 *   TCP 9300  picture and sound for the stand-in of the vendor's libVideo (stubs/c/libvideo.c);
 *             an RX device (a receiver) refuses it.
 * It logs what it receives. Settings, as key=value (to main or start) or system properties
 * device.key: address (127.0.0.2), type (TX or RX), version (65541), phones (connected phones, 1),
 * hdmi (1 = source present), busy (false; true answers every command BUSY), camera (Sony), ir
 * (ok; fail answers REC with STOPP and PLAY with ERRORE), media (the H.264 file).
 * Run by itself: java -cp target/classes standin.device.Device [type=RX] [version=65542] ...;
 * then type "hdmi 0", "hdmi 1" or "phones N" to change the state. In-process: start / stop.
 */
package standin.device;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.DatagramSocket;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;

public final class Device {
    static volatile String type;
    static volatile int version;
    static volatile int phones;
    static volatile boolean hdmi;
    static volatile boolean busy;
    static volatile String camera;
    static volatile boolean irFails;

    private static final List<AutoCloseable> open = new CopyOnWriteArrayList<>();
    private static volatile boolean running;

    private Device() {
    }

    /**
     * Starts every port on the given address. Each setting is key=value (type=RX, version=65542,
     * phones=5, hdmi=0, busy=true, camera=..., ir=fail, media=...); one not given comes from the
     * system property device.key, else its default.
     */
    public static synchronized void start(String address, String... settings) throws IOException {
        stop();
        Map<String, String> given = new HashMap<>();
        for (String setting : settings) {
            int eq = setting.indexOf('=');
            given.put(setting.substring(0, eq), setting.substring(eq + 1));
        }
        type = setting(given, "type", "TX");
        version = Integer.parseInt(setting(given, "version", "65541"));
        phones = Integer.parseInt(setting(given, "phones", "1"));
        hdmi = !"0".equals(setting(given, "hdmi", "1"));
        busy = Boolean.parseBoolean(setting(given, "busy", "false"));
        camera = setting(given, "camera", "Sony");
        irFails = "fail".equals(setting(given, "ir", "ok"));
        Media media = new Media(setting(given, "media", "stubs/media/testsrc.h264"));
        Control.reset();
        running = true;
        try {
            serve(address, 9100, Control::serve);
            serve(address, 8080, Ir::serve);
            if (!"RX".equals(type)) { // a receiver sends no picture or sound
                serve(address, Media.PORT, media::serve);
            }
        } catch (IOException e) {
            stop();
            throw e;
        }
        DatagramSocket udp = new DatagramSocket(null);
        udp.setReuseAddress(true);
        udp.bind(new InetSocketAddress(address, 8090));
        open.add(udp);
        thread("udp 8090", () -> Ir.play(udp));
        log("ready on " + address + ": " + type + ", version " + version + ", " + phones + " phone(s), HDMI "
                + (hdmi ? "in" : "out") + (busy ? ", busy" : ""));
    }

    /** Closes every port and link. */
    public static synchronized void stop() {
        running = false;
        for (AutoCloseable c : open) {
            try {
                c.close();
            } catch (Exception ignored) {
            }
        }
        open.clear();
        Media.links.clear();
    }

    /** Plugs the HDMI source in or out; linked video libraries hear of it. */
    public static void setHdmi(boolean in) {
        hdmi = in;
        log("HDMI " + (in ? "in" : "out"));
        Media.infoAll();
    }

    /** Sets how many phones the device says are connected. */
    public static void setPhones(int n) {
        phones = n;
        log(n + " phone(s)");
        Media.infoAll();
    }

    public static void main(String[] args) throws Exception {
        String address = System.getProperty("device.address", "127.0.0.2");
        for (String arg : args) {
            address = arg.startsWith("address=") ? arg.substring(8) : address;
        }
        start(address, args);
        BufferedReader in = new BufferedReader(new InputStreamReader(System.in));
        for (String line; (line = in.readLine()) != null; ) {
            String[] w = line.trim().split("\\s+");
            if (w.length == 2 && w[0].equals("hdmi")) {
                setHdmi(!w[1].equals("0"));
            } else if (w.length == 2 && w[0].equals("phones")) {
                setPhones(Integer.parseInt(w[1]));
            } else if (!line.isBlank()) {
                log("commands: hdmi 0|1, phones N");
            }
        }
        Thread.currentThread().join();
    }

    private static String setting(Map<String, String> given, String key, String otherwise) {
        return given.getOrDefault(key, System.getProperty("device." + key, otherwise));
    }

    interface Handler {
        void handle(Socket s) throws Exception;
    }

    private static void serve(String address, int port, Handler handler) throws IOException {
        ServerSocket server = new ServerSocket();
        server.setReuseAddress(true);
        server.bind(new InetSocketAddress(address, port));
        open.add(server);
        thread("accept " + port, () -> {
            while (running && !server.isClosed()) {
                Socket s;
                try {
                    s = server.accept();
                } catch (IOException e) {
                    return;
                }
                open.add(s);
                thread(port + " " + s.getRemoteSocketAddress(), () -> {
                    try (s) {
                        handler.handle(s);
                    } catch (Exception e) {
                        if (running) {
                            log(port + ": " + e);
                        }
                    } finally {
                        open.remove(s);
                    }
                });
            }
        });
    }

    static void thread(String name, Runnable r) {
        Thread t = new Thread(r, "device " + name);
        t.setDaemon(true);
        t.start();
    }

    static boolean running() {
        return running;
    }

    static void log(String text) {
        System.out.println("[device] " + text);
    }
}
