/* Stand-in for the BLE gateway light and the mesh lights behind it: there are no lights here.
 * Each light advertises on the StandInRadio (the FastBle stand-in's air) with the light service;
 * the one the app connects to is the gateway: it takes the frames the app writes, answers its own
 * (send type 0: hello, firmware upgrade) and hands mesh frames (send type 1) to the lights they
 * address (one light, a group bit, or every light). The lights keep their state (on/off, groups,
 * name, colour, temperature, effect...), answer as the app's reply models read them, and log each
 * command they get (log(), and on standard output).
 *
 * Frames: [0] send type, [1] frame number, [2] cmd, [3] payload length, payload. Mesh payload:
 * target address (2 bytes: "EEFF" of a light, C0 + group bit, FFFF for all), then the command's
 * values (two-byte numbers high byte first). Replies from a light: 0xEA state (on, group bits,
 * firmware major, minor), 0xE8 name part (index, end flag, UTF-8 bytes), 0xE9 name set (1 = done),
 * each after the light's address. Gateway replies: the command or 0x80. */
package standin.meshlight;

import com.clj.fastble.StandInRadio;

import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.UUID;

public final class StandInLights {
    public static final UUID SERVICE = UUID.fromString("0000fe10-0000-1000-8000-00805f9b34fb");
    static final String NOTIFY = "0000fe12-0000-1000-8000-00805f9b34fb";
    static final int NAME_PART = 10;

    private static final List<Light> LIGHTS = new ArrayList<>();
    private static final List<String> LOG = Collections.synchronizedList(new ArrayList<>());
    private static int frameNumber;

    private StandInLights() {
    }

    /** Four lights in range: two groups (bits 1 and 2), the first one with older firmware. */
    public static void install() {
        StandInRadio.clear();
        LIGHTS.clear();
        LOG.clear();
        add(new Light("AA:BB:CC:DD:00:01", "Gateway light", 0x01, true, 0xAA191115L, 0x0110));
        add(new Light("AA:BB:CC:DD:00:02", "Desk light", 0x03, false, 0xAA191120L, 0x0111));
        add(new Light("AA:BB:CC:DD:00:03", "Wall light", 0x02, true, 0xAA191120L, 0x0111));
        add(new Light("AA:BB:CC:DD:00:04", "Floor light", 0x00, true, 0xAA200419L, 0x0111));
    }

    public static void add(Light light) {
        LIGHTS.add(light);
        StandInRadio.add(light);
    }

    public static List<Light> lights() {
        return LIGHTS;
    }

    /** The light whose address ends in "EE:FF". */
    public static Light light(String shortMac) {
        for (Light light : LIGHTS) {
            if (light.mac.toUpperCase().endsWith(shortMac.toUpperCase())) {
                return light;
            }
        }
        return null;
    }

    public static List<String> log() {
        return new ArrayList<>(LOG);
    }

    static void log(String line) {
        LOG.add(line);
        System.out.println("[lights] " + line);
    }

    static byte[] frame(int sendType, int cmd, byte[] payload) {
        byte[] frame = new byte[4 + payload.length];
        frame[0] = (byte) sendType;
        frame[1] = (byte) frameNumber++;
        frame[2] = (byte) cmd;
        frame[3] = (byte) payload.length;
        System.arraycopy(payload, 0, frame, 4, payload.length);
        return frame;
    }

    /** One light. Fields are its state; public so a test or a host can look and change. */
    public static final class Light implements StandInRadio.Peripheral {
        public final String mac;
        public String name;
        public int groupId;
        public boolean ledOn;
        public long deviceId;
        public int version;
        public String mode = "";
        public int hue;
        public int saturation;
        public int intensity;
        public int kelvin;
        public int offsetChannel;
        public int offset;
        public boolean offsetOn;
        public int flashTime;
        public int program = -1;
        public int programTime;
        public int scene = -1;
        public int sceneSub;
        public boolean inRange = true;
        private StandInRadio.Link link;
        private final ByteArrayOutputStream pendingName = new ByteArrayOutputStream();
        private byte[] image;
        private int imageSize;

        public Light(String mac, String name, int groupId, boolean ledOn, long deviceId, int version) {
            this.mac = mac;
            this.name = name;
            this.groupId = groupId;
            this.ledOn = ledOn;
            this.deviceId = deviceId;
            this.version = version;
        }

        public String shortMac() {
            return mac.substring(mac.length() - 5);
        }

        public String firmware() {
            return (version >> 8) + "." + (version & 0xff);
        }

        @Override
        public String getMac() {
            return mac;
        }

        @Override
        public String getName() {
            return name;
        }

        @Override
        public int getRssi() {
            // Every light gives the same fixed strength of -60, whereas the strength received from
            // a real light varies with its distance and surroundings.
            return -60;
        }

        @Override
        public List<UUID> getServiceUuids() {
            return inRange ? Collections.singletonList(SERVICE) : Collections.emptyList();
        }

        @Override
        public boolean connect(StandInRadio.Link link) {
            if (!inRange) {
                return false;
            }
            this.link = link;
            log(shortMac() + " gateway connected");
            return true;
        }

        /** The gateway goes out of range: the app loses its link. */
        public void dropLink() {
            StandInRadio.Link lost = link;
            link = null;
            inRange = false;
            if (lost != null) {
                log(shortMac() + " gateway out of range");
                lost.lost();
            }
        }

        @Override
        public boolean write(String serviceUuid, String characteristicUuid, byte[] data) {
            if (link == null || data.length < 4 || data.length < 4 + (data[3] & 0xff)) {
                return false;
            }
            byte[] payload = Arrays.copyOfRange(data, 4, 4 + (data[3] & 0xff));
            if (data[0] == 0) {
                gatewayCommand(data[2] & 0xff, payload);
            } else if (payload.length >= 2) {
                int address = ((payload[0] & 0xff) << 8) | (payload[1] & 0xff);
                byte[] values = Arrays.copyOfRange(payload, 2, payload.length);
                for (Light light : new ArrayList<>(LIGHTS)) {
                    if (light.addressed(address)) {
                        light.meshCommand(data[2] & 0xff, values, this);
                    }
                }
            }
            return true;
        }

        boolean addressed(int address) {
            if (address == 0xFFFF) {
                return true;
            }
            if ((address >> 8) == 0xC0) {
                return (groupId & address & 0xff) != 0;
            }
            return address == Integer.parseInt(shortMac().replace(":", ""), 16);
        }

        private void notifyApp(byte[] frame) {
            if (link != null) {
                link.notify(SERVICE.toString(), NOTIFY, frame);
            }
        }

        private void reply(Light gateway, int cmd, byte... values) {
            int address = Integer.parseInt(shortMac().replace(":", ""), 16);
            byte[] payload = new byte[2 + values.length];
            payload[0] = (byte) (address >> 8);
            payload[1] = (byte) address;
            System.arraycopy(values, 0, payload, 2, values.length);
            gateway.notifyApp(frame(1, cmd, payload));
        }

        private void replyState(Light gateway) {
            reply(gateway, 0xEA, (byte) (ledOn ? 1 : 0), (byte) groupId, (byte) (version >> 8), (byte) version);
        }

        private static int u16(byte[] v, int i) {
            return ((v[i] & 0xff) << 8) | (v[i + 1] & 0xff);
        }

        void meshCommand(int cmd, byte[] v, Light gateway) {
            String me = shortMac();
            switch (cmd) {
                case 0x01:
                    ledOn = v[0] == 1;
                    log(me + " LED " + (ledOn ? "on" : "off"));
                    replyState(gateway);
                    break;
                case 0x02:
                    mode = "HSI";
                    intensity = v[1] & 0xff;
                    hue = u16(v, 3);
                    saturation = v[5] & 0xff;
                    log(me + " HSI h=" + hue + " s=" + saturation + " i=" + intensity);
                    break;
                case 0x03:
                    mode = "CCT";
                    intensity = v[1] & 0xff;
                    kelvin = u16(v, 2);
                    offsetChannel = v[4] & 0xff;
                    offset = v[5] & 0xff;
                    log(me + " CCT " + kelvin + "K i=" + intensity + " channel=" + offsetChannel + " offset=" + offset);
                    break;
                case 0x04:
                    offsetOn = v[0] == 1;
                    log(me + " colour offset " + (offsetOn ? "on" : "off"));
                    break;
                case 0x05:
                    groupId = v[0] & 0xff;
                    log(me + " groups " + groupId);
                    replyState(gateway);
                    break;
                case 0x06:
                    flashTime = v[0] & 0xff;
                    log(me + " flash time " + flashTime * 10 + "ms");
                    break;
                case 0x07:
                    mode = "PROGRAM";
                    intensity = v[1] & 0xff;
                    program = v[2] & 0xff;
                    hue = u16(v, 3);
                    programTime = v[5] & 0xff;
                    kelvin = u16(v, 6);
                    log(me + " program " + program + " h=" + hue + " " + kelvin + "K time=" + programTime + " i=" + intensity);
                    break;
                case 0x08:
                    mode = "SCENE";
                    intensity = v[1] & 0xff;
                    scene = v[2] & 0xff;
                    sceneSub = v[3] & 0xff;
                    log(me + " scene " + scene + "/" + sceneSub + " i=" + intensity);
                    break;
                case 0x09:
                    if (v[0] == 0) {
                        pendingName.reset();
                    }
                    pendingName.write(v, 2, v.length - 2);
                    if (v[1] == 1) {
                        name = new String(pendingName.toByteArray(), StandardCharsets.UTF_8);
                        log(me + " name " + name);
                        reply(gateway, 0xE9, (byte) 1);
                    }
                    break;
                case 0x0A:
                    log(me + " query " + (v[0] == 0 ? "state and name" : "state"));
                    replyState(gateway);
                    if (v[0] == 0) {
                        byte[] bytes = name.getBytes(StandardCharsets.UTF_8);
                        int parts = Math.max(1, (bytes.length + NAME_PART - 1) / NAME_PART);
                        for (int i = 0; i < parts; i++) {
                            int from = i * NAME_PART;
                            int to = Math.min(bytes.length, from + NAME_PART);
                            byte[] part = new byte[2 + to - from];
                            part[0] = (byte) i;
                            part[1] = (byte) (i == parts - 1 ? 1 : 0);
                            System.arraycopy(bytes, from, part, 2, to - from);
                            reply(gateway, 0xE8, part);
                        }
                    }
                    break;
                default:
                    log(me + " unknown command " + cmd);
            }
        }

        private static int le32(byte[] v, int i) {
            return (v[i] & 0xff) | ((v[i + 1] & 0xff) << 8) | ((v[i + 2] & 0xff) << 16) | ((v[i + 3] & 0xff) << 24);
        }

        void gatewayCommand(int cmd, byte[] v) {
            String me = shortMac();
            byte result = 1;
            switch (cmd) {
                case 0:
                    log(me + " hello: device " + Long.toHexString(deviceId).toUpperCase() + " firmware " + firmware());
                    notifyApp(frame(0, 0x80, new byte[]{(byte) deviceId, (byte) (deviceId >> 8), (byte) (deviceId >> 16),
                            (byte) (deviceId >> 24), (byte) version, (byte) (version >> 8)}));
                    return;
                case 2:
                    imageSize = le32(v, 0);
                    image = new byte[imageSize];
                    log(me + " upgrade start, " + imageSize + " bytes");
                    break;
                case 3:
                    int offset = le32(v, 0);
                    if (image == null || offset + v.length - 4 > imageSize) {
                        result = 0;
                    } else {
                        System.arraycopy(v, 4, image, offset, v.length - 4);
                    }
                    log(me + " upgrade data at " + offset + ", " + (v.length - 4) + " bytes");
                    break;
                case 4:
                    result = (byte) (image != null ? 1 : 0);
                    log(me + " upgrade end");
                    break;
                case 6:
                    if (image == null || image.length < 2) {
                        result = 0;
                    } else {
                        // the image's first two bytes are its version, low byte first
                        version = (image[0] & 0xff) | ((image[1] & 0xff) << 8);
                        image = null;
                    }
                    log(me + " upgrade key, firmware now " + firmware());
                    break;
                default:
                    log(me + " unknown gateway command " + cmd);
                    result = 0;
            }
            notifyApp(frame(0, 0x80 | cmd, new byte[]{result}));
        }
    }
}
