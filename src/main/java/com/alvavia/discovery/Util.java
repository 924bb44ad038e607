package com.alvavia.discovery;

public class Util {

  public static String getJavaVersion() {
    return System.getProperty("java.version", "");
  }

  /**
   * Copies the array, truncating or padding with zeros to the given length.
   */
  public static byte[] copyOf(byte[] original, int newLength) {
    byte[] ret = new byte[newLength];
    System.arraycopy(original, 0, ret, 0, Math.min(original.length, newLength));
    return ret;
  }

  /**
   * Reads the bytes as one unsigned big-endian (network order) number.
   */
  public static int bytes2int(byte[] bytes) {
    int ret = 0;
    for (int i = 0; i < bytes.length; i++) {
      ret = (ret << 8) | (bytes[i] & 0xff);
    }
    return ret;
  }

  /**
   * @return the hardware address as "AA:BB:CC:DD:EE:FF"
   */
  public static String formatHwAddr(byte[] hwaddr) {
    StringBuilder sb = new StringBuilder();
    for (int i = 0; i < hwaddr.length; i++) {
      if (i > 0) sb.append(':');
      sb.append(String.format("%02X", hwaddr[i] & 0xff));
    }
    return sb.toString();
  }

  public static String toHexString(byte[] bytes) {
    StringBuilder sb = new StringBuilder();
    for (int i = 0; i < bytes.length; i++) {
      sb.append(String.format("%02x", bytes[i] & 0xff));
    }
    return sb.toString();
  }

  /**
   * @param uptime seconds since boot
   * @return the uptime as "days hh:mm:ss"
   */
  public static String toUptimeString(long uptime) {
    return String.format("%d days %02d:%02d:%02d",
        uptime / 86400, (uptime / 3600) % 24, (uptime / 60) % 60, uptime % 60);
  }
}
