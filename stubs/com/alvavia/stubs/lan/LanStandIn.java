// Stand-in for the LAN with its UniFi LED devices: a light (127.0.0.11), a dimmer (127.0.0.12) and a motion sensor
// (127.0.0.13), each a LanDevice with its discovery responder on port 10001 and its own MQTT broker on port 1883.
// The app's discovery probe goes to the address in the system property com.alvavia.discovery.broadcast (127.0.0.41 in
// runs and tests): the stand-in listens there as the LAN's broadcast does and hands each probe to every device, which
// answers from its own address. Loopback addresses only.
package com.alvavia.stubs.lan;

import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

public class LanStandIn {
    public static final String BROADCAST_PROPERTY = "com.alvavia.discovery.broadcast";
    public static final String DEFAULT_BROADCAST = "127.0.0.41";

    public final LanDevice light = new LanDevice(LanDevice.Kind.Light, "127.0.0.11",
            new byte[]{(byte) 0xf0, (byte) 0x9f, (byte) 0xc2, 0x00, 0x00, 0x11}, "ULED-AT-Kitchen");
    public final LanDevice dimmer = new LanDevice(LanDevice.Kind.Dimmer, "127.0.0.12",
            new byte[]{(byte) 0xf0, (byte) 0x9f, (byte) 0xc2, 0x00, 0x00, 0x12}, "UDIM-AT-Hallway");
    public final LanDevice sensor = new LanDevice(LanDevice.Kind.Sensor, "127.0.0.13",
            new byte[]{(byte) 0xf0, (byte) 0x9f, (byte) 0xc2, 0x00, 0x00, 0x13}, "ULEDS-AT-Porch");

    private final List<LanDevice> mDevices = Collections.unmodifiableList(Arrays.asList(light, dimmer, sensor));
    private DatagramSocket mBroadcastSocket;

    public List<LanDevice> getDevices() {
        return mDevices;
    }

    public synchronized LanStandIn start() throws IOException {
        InetAddress broadcast = InetAddress.getByName(System.getProperty(BROADCAST_PROPERTY, DEFAULT_BROADCAST));
        if (!broadcast.isLoopbackAddress()) {
            throw new IllegalStateException(BROADCAST_PROPERTY + " must be a loopback address, not " + broadcast);
        }
        try {
            for (LanDevice device : mDevices) {
                device.start();
            }
            mBroadcastSocket = new DatagramSocket(new InetSocketAddress(broadcast, LanDevice.DISCOVERY_PORT));
        } catch (IOException | RuntimeException e) {
            stop();
            throw e;
        }

        final DatagramSocket socket = mBroadcastSocket;
        Thread thread = new Thread(new Runnable() {
            @Override
            public void run() {
                byte[] buffer = new byte[64];
                while (!socket.isClosed()) {
                    try {
                        DatagramPacket probe = new DatagramPacket(buffer, buffer.length);
                        socket.receive(probe);
                        if (!LanDevice.isProbe(Arrays.copyOf(probe.getData(), probe.getLength()))) continue;
                        for (LanDevice device : mDevices) {
                            device.answerProbe(probe.getSocketAddress());
                        }
                    } catch (IOException e) {
                        // closed
                    }
                }
            }
        }, "LanStandIn-broadcast");
        thread.setDaemon(true);
        thread.start();
        return this;
    }

    public synchronized void stop() {
        if (mBroadcastSocket != null) {
            mBroadcastSocket.close();
            mBroadcastSocket = null;
        }
        List<LanDevice> devices = new ArrayList<>(mDevices);
        Collections.reverse(devices);
        for (LanDevice device : devices) {
            device.stop();
        }
    }
}
