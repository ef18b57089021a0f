/*
 * Part of the stand-in for the Wi-Fi HDMI transmitter (see Device): the picture and sound that the
 * stand-in of the vendor's libVideo (stubs/c/libvideo.c) fetches on TCP 9300. Every message, both
 * ways, is a 4-byte big-endian length, a type byte and that many bytes:
 *   0x01 hello (library to device): the phone's 4 address bytes and its name;
 *   0x02 address (library to device): the phone's new 4 address bytes;
 *   0x10 state: six big-endian ints: width, height, frame rate, sample rate, phones, HDMI (1 in);
 *   0x60 / 0x61 an H.264 I / P access unit, Annex-B, 4-byte start codes; an I unit is SPS, PPS,
 *        SEI (a recovery point) and IDR;
 *   0x08 16-bit little-endian stereo PCM.
 * The picture loops over the test pattern in stubs/media (320x180, 25 fps, made with ffmpeg's
 * testsrc and x264 baseline); the sound is a 440 Hz tone at 48 kHz. Nothing is sent with HDMI out.
 */
package standin.device;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

final class Media {
    static final int PORT = 9300;
    private static final int WIDTH = 320, HEIGHT = 180, FPS = 25, RATE = 48000;
    private static final byte[] START = {0, 0, 0, 1};
    private static final byte[] SEI = {6, 6, 1, (byte) 0xC4, (byte) 0x80};
    /** The linked phones: their streams and names. */
    static final Map<DataOutputStream, String> links = new ConcurrentHashMap<>();

    private final List<byte[]> units = new ArrayList<>();
    private final List<Boolean> key = new ArrayList<>();

    /** Splits the Annex-B file into access units, each I unit led by SPS, PPS and SEI. */
    Media(String file) throws IOException {
        byte[] d = Files.readAllBytes(Paths.get(file));
        byte[] sps = null, pps = null;
        for (byte[] nal : nals(d)) {
            int t = nal[0] & 0x1F;
            if (t == 7) {
                sps = nal;
            } else if (t == 8) {
                pps = nal;
            } else if (t == 5 || t == 1) {
                ByteArrayOutputStream au = new ByteArrayOutputStream();
                for (byte[] part : t == 5 ? new byte[][]{sps, pps, SEI, nal} : new byte[][]{nal}) {
                    au.write(START);
                    au.write(part);
                }
                units.add(au.toByteArray());
                key.add(t == 5);
            }
        }
    }

    private static List<byte[]> nals(byte[] d) {
        List<byte[]> out = new ArrayList<>();
        int start = -1;
        for (int i = 0; i + 2 < d.length; i++) {
            if (d[i] == 0 && d[i + 1] == 0 && d[i + 2] == 1) {
                if (start >= 0) {
                    out.add(trim(d, start, i));
                }
                start = i + 3;
                i += 2;
            }
        }
        if (start >= 0) {
            out.add(trim(d, start, d.length));
        }
        return out;
    }

    private static byte[] trim(byte[] d, int from, int to) {
        while (to > from && d[to - 1] == 0) {
            to--;
        }
        return Arrays.copyOfRange(d, from, to);
    }

    void serve(Socket s) throws Exception {
        s.setTcpNoDelay(true);
        DataInputStream in = new DataInputStream(s.getInputStream());
        DataOutputStream out = new DataOutputStream(s.getOutputStream());
        Device.thread("video in", () -> {
            try {
                while (true) {
                    byte[] body = new byte[in.readInt()];
                    int type = in.readUnsignedByte();
                    in.readFully(body);
                    String ip = body.length >= 4 ? (body[0] & 255) + "." + (body[1] & 255) + "." + (body[2] & 255) + "." + (body[3] & 255) : "?";
                    String name = new String(body, 4, body.length - 4, StandardCharsets.UTF_8);
                    Device.log("9300 <- " + (type == 1 ? "hello from " + ip + " " + name : "address " + ip));
                    if (type == 1) {
                        links.put(out, name);
                    }
                }
            } catch (IOException e) {
                Device.log("9300 video link closed");
                try {
                    s.close();
                } catch (IOException ignored) {
                }
            }
        });
        links.putIfAbsent(out, "");
        try {
            info(out);
            byte[] pcm = new byte[RATE / FPS / 2 * 4];
            long phase = 0;
            long next = System.nanoTime();
            for (int i = 0; Device.running() && !s.isClosed(); i = (i + 1) % units.size()) {
                if (Device.hdmi) {
                    send(out, key.get(i) ? 0x60 : 0x61, units.get(i));
                    for (int half = 0; half < 2; half++) {
                        for (int f = 0; f < pcm.length / 4; f++, phase++) {
                            short v = (short) (6000 * Math.sin(2 * Math.PI * 440 * phase / RATE));
                            pcm[4 * f] = pcm[4 * f + 2] = (byte) v;
                            pcm[4 * f + 1] = pcm[4 * f + 3] = (byte) (v >> 8);
                        }
                        send(out, 0x08, pcm);
                    }
                }
                next += 1_000_000_000L / FPS;
                Thread.sleep(Math.max(0, (next - System.nanoTime()) / 1_000_000));
            }
        } finally {
            links.remove(out);
        }
    }

    static void infoAll() {
        for (DataOutputStream out : links.keySet()) {
            try {
                info(out);
            } catch (IOException ignored) {
            }
        }
    }

    private static void info(DataOutputStream out) throws IOException {
        int[] v = {WIDTH, HEIGHT, FPS, RATE, Device.phones, Device.hdmi ? 1 : 0};
        ByteArrayOutputStream b = new ByteArrayOutputStream();
        DataOutputStream d = new DataOutputStream(b);
        for (int x : v) {
            d.writeInt(x);
        }
        send(out, 0x10, b.toByteArray());
        Device.log("9300 -> state " + Arrays.toString(v));
    }

    private static void send(DataOutputStream out, int type, byte[] body) throws IOException {
        synchronized (out) {
            out.writeInt(body.length);
            out.writeByte(type);
            out.write(body);
            out.flush();
        }
    }
}
