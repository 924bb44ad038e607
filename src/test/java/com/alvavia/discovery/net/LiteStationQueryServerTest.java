/*
 * Checks LiteStationQueryServer against replies built by hand in the device's wire format. Each
 * reply is a header of version, command and a 2-byte big-endian body length, followed by items of
 * type, 2-byte length and value. The parse tests hand one DatagramPacket straight to parsePacket.
 * The discovery test binds a responder socket on the loopback broadcast address, runs the server
 * on its own daemon thread, and waits on a latch that the listener releases.
 */
package com.alvavia.discovery.net;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.alvavia.discovery.Util;

import org.junit.Test;

import java.io.ByteArrayOutputStream;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.util.Arrays;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicReference;

public class LiteStationQueryServerTest {
  private static final String BROADCAST = "com.alvavia.discovery.broadcast";
  private static final String MULTICAST = "com.alvavia.discovery.multicast";

  static {
    // pom.xml sets these for every test; never let a run from elsewhere reach the real network
    if (System.getProperty(BROADCAST) == null) System.setProperty(BROADCAST, "127.0.0.41");
    if (System.getProperty(MULTICAST) == null) System.setProperty(MULTICAST, "127.0.0.41");
  }

  private static final byte[] MAC = {(byte) 0xf0, (byte) 0x9f, (byte) 0xc2, 0x11, 0x22, 0x33};
  private static final byte[] IP = {(byte) 192, (byte) 168, 1, 20};
  private static final String FIRMWARE = "ULEDAT.qca956x.v1.4.7.57.a1b2c3d.190410.1234";

  /** A reply as a device sends it: version, command, 2-byte length, then type / 2-byte length / value items. */
  private static byte[] reply(int version, int command) throws Exception {
    ByteArrayOutputStream items = new ByteArrayOutputStream();
    item(items, 1, MAC);
    item(items, 2, concat(MAC, IP));
    item(items, 3, FIRMWARE.getBytes("US-ASCII"));
    // Big-endian uptime: 0x01*65536 + 0x51*256 + 0x80 = 65536 + 20736 + 128 = 86400, the value
    // assertDevice expects.
    item(items, 10, new byte[]{0, 1, 0x51, (byte) 0x80});
    item(items, 11, "ULED-AT-Kitchen".getBytes("US-ASCII"));
    item(items, 12, "ULEDAT".getBytes("US-ASCII"));
    byte[] body = items.toByteArray();
    // The body is 103 bytes, so the high length byte is 0 and the low byte is 103; each cast keeps
    // only the low 8 bits.
    return concat(new byte[]{(byte) version, (byte) command, (byte) (body.length >> 8), (byte) body.length}, body);
  }

  private static void item(ByteArrayOutputStream out, int type, byte[] value) {
    // ByteArrayOutputStream.write(int) stores only the low 8 bits, so each of these three writes
    // emits exactly one byte without masking.
    out.write(type);
    out.write(value.length >> 8);
    out.write(value.length);
    out.write(value, 0, value.length);
  }

  private static byte[] concat(byte[] a, byte[] b) {
    byte[] ret = Arrays.copyOf(a, a.length + b.length);
    System.arraycopy(b, 0, ret, a.length, b.length);
    return ret;
  }

  private static Device parse(byte[] data) throws Exception {
    return new LiteStationQueryServer().parsePacket(
        new DatagramPacket(data, data.length, InetAddress.getByName("127.0.0.41"), 10001));
  }

  private static void assertDevice(Device device) {
    assertTrue(device instanceof LiteStationDevice);
    assertEquals("192.168.1.20", device.getIpaddr().getHostAddress());
    assertEquals("F0:9F:C2:11:22:33", Util.formatHwAddr(device.getHwaddr()));
    assertEquals("ULEDAT", device.getProduct());
    assertEquals("ULED-AT-Kitchen", device.getHostname());
    assertEquals("v1.4.7.57", device.getVersion());
    assertEquals("a1b2c3d", device.getBuildNumber());
    assertEquals(86400L, device.getUptime());
  }

  @Test
  public void parsesVersion1AndVersion2Replies() throws Exception {
    assertDevice(parse(reply(1, Command.V1_INFO)));
    assertDevice(parse(reply(2, Command.V2_CTLR_RESPONSE)));
  }

  @Test
  public void refusesTruncatedOrGarbledReplies() throws Exception {
    // The header claims a 103-byte body; dropping 5 bytes leaves only 98.
    byte[] data = reply(1, Command.V1_INFO);
    // cut short: the header claims more than came
    assertNull(parse(Arrays.copyOf(data, data.length - 5)));
    // the first item (the MAC) claims to run past the end of the reply
    byte[] garbled = data.clone();
    // Byte 5 is the high byte of the first item's length, which becomes 0x7f06 = 32518, far past
    // the 100 bytes that follow.
    garbled[5] = 0x7f;
    assertNull(parse(garbled));
    // the declared length ends inside an item's header: its type came, its length did not
    byte[] header = Arrays.copyOf(data, data.length + 1);
    header[data.length] = 1;
    // The added byte is a lone type with no length; raising the low length byte from 103 to 104
    // covers just that byte, and no carry into header[2] is needed.
    header[3]++;
    assertNull(parse(header));
  }

  @Test(timeout = 15000)
  public void discoversDeviceAnsweringTheProbe() throws Exception {
    InetAddress target = InetAddress.getByName(System.getProperty(BROADCAST));
    assertTrue("discovery must stay on this machine", target.isLoopbackAddress());
    assertTrue(InetAddress.getByName(System.getProperty(MULTICAST)).isLoopbackAddress());

    final DatagramSocket responder = new DatagramSocket(new InetSocketAddress(target, 10001));
    // If the probe never arrives, receive throws after 10 s and the thread swallows the exception,
    // so the failure shows up as the latch wait timing out.
    responder.setSoTimeout(10000);
    final AtomicReference<byte[]> probe = new AtomicReference<>();
    Thread device = new Thread(new Runnable() {
      public void run() {
        try {
          DatagramPacket in = new DatagramPacket(new byte[64], 64);
          responder.receive(in);
          // Only the received length is kept, because the 64-byte buffer is larger than the probe.
          probe.set(Arrays.copyOf(in.getData(), in.getLength()));
          byte[] out = reply(1, Command.V1_INFO);
          // Answering the probe's source address sends the reply back to the server's own socket.
          responder.send(new DatagramPacket(out, out.length, in.getSocketAddress()));
        } catch (Exception ignored) {
        }
      }
    });
    device.start();

    LiteStationQueryServer server = new LiteStationQueryServer();
    final CountDownLatch found = new CountDownLatch(1);
    final AtomicReference<Device> result = new AtomicReference<>();
    server.addListener(new DeviceDiscoveryListener() {
      public void foundDevice(Device d) {
        result.set(d);
        found.countDown();
      }

      public void scanIterationDone() {
      }
    });
    try {
      assertTrue(server.initialize(false));
      Thread thread = new Thread(server, server.getName());
      thread.setDaemon(true);
      thread.start();
      server.search();

      assertTrue("no device found", found.await(10, TimeUnit.SECONDS));
      // The probe is a bare header: version 1, command 0 and a zero body length.
      assertArrayEquals(new byte[]{1, 0, 0, 0}, probe.get());
      assertDevice(result.get());
    } finally {
      server.stop();
      // wakeup makes a select that is blocked on the server thread return at once, instead of
      // waiting for traffic that will not come.
      if (server.selector != null) server.selector.wakeup();
      responder.close();
    }
  }
}
