/*
 * Describes one discovered device: its IP and 6-byte hardware address, product and version
 * strings, priority, web port, uptime and hostname. It implements Parcelable, so Android can pass
 * it between components by writing its fields to a Parcel and rebuilding it through CREATOR.
 */
package com.alvavia.discovery.net;

import android.os.Parcel;
import android.os.Parcelable;

import java.net.InetAddress;

public class Device implements Parcelable {

  /**
   * Android finds this field by its name when rebuilding a Device from a Parcel.
   */
  public static final Creator<Device> CREATOR
      = new Creator<Device>() {
    public Device createFromParcel(Parcel in) {
      return new Device(in);
    }

    public Device[] newArray(int size) {
      return new Device[size];
    }
  };
  protected InetAddress ipaddr;
  protected byte[] hwaddr;
  protected String product;
  protected String version, shortVersion, buildNumber;
  protected int priority;
  protected int wwwPort = 80;
  protected long uptime;
  protected String hostname;

  /**
   * Reads fields in exactly the order writeToParcel writes them; any new field must take the same
   * position in both.
   */
  protected Device(Parcel in) {
    product = in.readString();
    hwaddr = in.createByteArray();
    // The address is carried as a Java Serializable object.
    ipaddr = (InetAddress) in.readSerializable();
    version = in.readString();
    shortVersion = in.readString();
    buildNumber = in.readString();
    priority = in.readInt();
    uptime = in.readLong();
    hostname = in.readString();
    wwwPort = in.readInt();
  }

  /**
   * Copies exactly 6 bytes, so a shorter hwaddr throws IndexOutOfBoundsException and extra bytes
   * are ignored; shortVersion starts as version, build number and hostname as empty, uptime as -1
   * until setUptime.
   */
  public Device(String product, byte[] hwaddr, InetAddress ipaddr,
                String version, int priority) {
    this.product = product;
    this.hwaddr = new byte[6];
    System.arraycopy(hwaddr, 0, this.hwaddr, 0, this.hwaddr.length);
    this.ipaddr = ipaddr;
    this.version = version;
    this.shortVersion = version;
    this.buildNumber = "";
    this.priority = priority;
    this.uptime = -1;
    this.hostname = "";
  }

  public Device(String product, byte[] hwaddr, InetAddress ipaddr,
                String version) {
    this(product, hwaddr, ipaddr, version, 0);
  }

  public InetAddress getIpaddr() {
    return this.ipaddr;
  }

  /**
   * Returns the internal array, so a caller's changes alter this device.
   */
  public byte[] getHwaddr() {
    return this.hwaddr;
  }

  public String getProduct() {
    return product;
  }

  public void setProduct(String product) {
    this.product = product;

  }

  public String getVersion() {
    return version;
  }

  public String getShortVersion() {
    return shortVersion;
  }

  public String getBuildNumber() {
    return buildNumber;
  }

  public int getPriority() {
    return priority;
  }

  public int getWwwPort() {
    return wwwPort;
  }

  public void setWwwPort(int port) {
    wwwPort = port;
  }

  public long getUptime() {
    return uptime;
  }

  public void setUptime(long uptime) {
    this.uptime = uptime;
  }

  public String getHostname() {
    return hostname;
  }

  public void setHostname(String hostname) {
    this.hostname = hostname;
  }

  @Override
  public int describeContents() {
    return 0;
  }

  @Override
  public void writeToParcel(Parcel out, int flags) {
    out.writeString(product);
    out.writeByteArray(hwaddr);
    out.writeSerializable(ipaddr);
    out.writeString(version);
    out.writeString(shortVersion);
    out.writeString(buildNumber);
    out.writeInt(priority);
    out.writeLong(uptime);
    out.writeString(hostname);
    out.writeInt(wwwPort);
  }
}
