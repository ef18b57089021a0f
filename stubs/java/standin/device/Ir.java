/*
 * Part of the stand-in for the Wi-Fi HDMI transmitter (see Device): infrared learning on TCP 8080
 * (studyStart / studyStop logged, REC<n> learned after a short wait: FINISHF, PLAY<n>: OKO) and
 * infrared play on UDP 8090 (PLAY<n>: OKO back to the sender); with ir=fail, STOPP and ERRORE.
 * Replies end in "\r\n".
 */
package standin.device;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;

final class Ir {
    private Ir() {
    }

    static void serve(Socket s) throws Exception {
        Device.log("8080 phone " + s.getInetAddress().getHostAddress() + " linked");
        InputStream in = s.getInputStream();
        OutputStream out = s.getOutputStream();
        StringBuilder line = new StringBuilder();
        for (int b; (b = in.read()) != -1; ) {
            if (b != '\n' && b != '\r') {
                line.append((char) b);
                continue;
            }
            String cmd = line.toString();
            line.setLength(0);
            if (cmd.isEmpty()) {
                continue;
            }
            Device.log("8080 <- " + cmd);
            if (cmd.startsWith("REC")) {
                // Learning ends after a fixed 300 ms without any infrared signal being captured,
                // whereas a real learning receiver has to pick up a remote's signal before it can
                // report one learned.
                Thread.sleep(300);
                reply(out, Device.irFails ? "STOPP" : "FINISHF");
            } else if (cmd.startsWith("PLAY")) {
                reply(out, Device.irFails ? "ERRORE" : "OKO");
            }
        }
        Device.log("8080 phone " + s.getInetAddress().getHostAddress() + " gone");
    }

    private static void reply(OutputStream out, String text) throws IOException {
        out.write((text + "\r\n").getBytes(StandardCharsets.US_ASCII));
        out.flush();
        Device.log("8080 -> " + text);
    }

    static void play(DatagramSocket udp) {
        byte[] buf = new byte[1024];
        while (Device.running() && !udp.isClosed()) {
            try {
                DatagramPacket p = new DatagramPacket(buf, buf.length);
                udp.receive(p);
                String cmd = new String(p.getData(), 0, p.getLength(), StandardCharsets.US_ASCII).trim();
                Device.log("8090 <- " + cmd + " from " + p.getSocketAddress());
                if (cmd.startsWith("PLAY")) {
                    String answer = Device.irFails ? "ERRORE" : "OKO";
                    byte[] b = (answer + "\r\n").getBytes(StandardCharsets.US_ASCII);
                    udp.send(new DatagramPacket(b, b.length, p.getSocketAddress()));
                    Device.log("8090 -> " + answer);
                }
            } catch (IOException e) {
                return;
            }
        }
    }
}
