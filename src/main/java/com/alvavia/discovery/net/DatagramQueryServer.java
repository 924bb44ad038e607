/*
 * Sends discovery request datagrams out of one non-blocking UDP channel per non-loopback IPv4
 * address on the local interfaces, and turns replies into Device objects for listeners. initialize
 * opens the selector, binds the channels and collects request packets from the subclass hooks;
 * search pushes every request through every channel; run loops on the selector, rebinding channels
 * as addresses change and handing each received datagram to parsePacket. The channels list and the
 * selector keys, each carrying a ChannelInfo, are shared between callers of send and the run loop,
 * guarded by locks on the list and on each channel. stop sets a flag and wakes the selector so run
 * can leave its loop and release the sockets.
 */
package com.alvavia.discovery.net;

import com.alvavia.discovery.Util;

import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.Inet4Address;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.NetworkInterface;
import java.net.SocketAddress;
import java.net.SocketException;
import java.nio.ByteBuffer;
import java.nio.channels.DatagramChannel;
import java.nio.channels.SelectionKey;
import java.nio.channels.Selector;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.Iterator;
import java.util.List;
import java.util.Set;
import java.util.logging.Logger;

public abstract class DatagramQueryServer extends DeviceDiscoveryServer {
  private static Logger log = Logger.getLogger(DatagramQueryServer.class.getName());
  /**
   * Plain string comparison against "1.6"; sub-interfaces are only enumerated when it holds.
   */
  private static boolean isJava6 = Util.getJavaVersion().compareTo("1.6") >= 0;

  /**
   * DatagramPackets built once by initialize and resent unchanged by each search.
   */
  protected ArrayList requests = new ArrayList();
  /**
   * Every bound DatagramChannel; readers and writers lock on the list itself.
   */
  protected ArrayList channels = new ArrayList();
  protected Selector selector = null;
  /**
   * Volatile so run, on its own thread, sees the flag set by stop().
   */
  protected volatile boolean stop = false;

  public DatagramQueryServer(String name) {
    super(name);
  }

  /**
   * On a SocketException the list gathered so far is returned, possibly empty.
   */
  protected static List gatherNetworkInterfaces() {
    ArrayList ret = new ArrayList();
    try {
      Enumeration<NetworkInterface> netInts = NetworkInterface.getNetworkInterfaces();
      while (netInts.hasMoreElements()) {
        NetworkInterface netInt = netInts.nextElement();
        ret.add(netInt);
        if (isJava6) {
          Enumeration<NetworkInterface> subInts = netInt.getSubInterfaces();
          while (subInts.hasMoreElements()) {
            NetworkInterface subInt = subInts.nextElement();
            ret.add(subInt);
          }
        }
      }
    } catch (SocketException ignored) {
    }
    ret.trimToSize();
    return ret;
  }

  /**
   * Only a failure while building requests yields false; selector or binding errors are printed
   * and initialize continues.
   */
  public boolean initialize(boolean discovery_via_cloudkey) {
    try {
      selector = Selector.open();
      updateChannels();
    } catch (Exception e) {
      e.printStackTrace();
    }

    try {
      if (discovery_via_cloudkey)
        requests.addAll(buildRequestCloudKeyPackets());
      else
        requests.addAll(buildRequestPackets());
    } catch (Exception e) {
      return false;
    }
    return true;
  }

  /**
   * With 2 requests and 3 bound channels this sends 6 datagrams.
   */
  public void search() throws IOException {
    for (int i=0; i<requests.size(); i++) {
      send((DatagramPacket)requests.get(i));
    }
  }

  public synchronized void stop() {
    stop = true;
    if (selector != null) {
      // Makes a blocked select() in run return so the loop rechecks the flag.
      selector.wakeup();
    }
  }

  public void run() {
    Set readyKeys;
    DatagramChannel channel;
    SelectionKey selKey;
    Iterator keys;
    Device device;

    // One buffer reused for every receive; a datagram longer than 2048 bytes is truncated by
    // DatagramChannel.receive.
    int byteBufCapacity = 2048;
    ByteBuffer buffer = ByteBuffer.allocate(byteBufCapacity);

    for (stop = false; !stop;) {
      try {
        // Each pass refreshes the channel set before blocking, so new or vanished addresses are
        // noticed after every wakeup or reply.
        updateChannels();

        log.finest("Got " + selector.keys().size() + " keys in selector");

        // Wakeups from stop, send and updateChannels can end this with no ready keys.
        selector.select();
        readyKeys = selector.selectedKeys();

        keys = readyKeys.iterator();
        while (keys != null && keys.hasNext()) {
          selKey = (SelectionKey)keys.next();
          if (selKey == null)
            continue;

          try {
            // Keys that are cancelled or not read-ready are skipped.
            if (!selKey.isValid() || (selKey.readyOps() & SelectionKey.OP_READ) != SelectionKey.OP_READ) {
              /** Unknown...skip */
              continue;
            }

            channel = (DatagramChannel)selKey.channel();

            // Locking the channel keeps a concurrent send on the same channel from interleaving
            // with these receives.
            synchronized (channel) {
              buffer.clear();
              SocketAddress addr;
              // Non-blocking receive returns null once no datagram is queued, which ends the
              // drain.
              while ((addr = channel.receive(buffer)) != null) {
                buffer.flip();
                byte[] buf = buffer.array();
                // Length is the buffer limit, the byte count just received; the backing array is
                // reused, so parsePacket must copy anything it keeps.
                device = this.parsePacket(new DatagramPacket(buf, buffer.limit(), addr));
                if (device != null) {
                  this.notifyListeners(device);
                }

                /** Clear/reset the buffer */
                buffer.clear();
              }
            }
          } catch (Exception e) {
            // Any failure on a key closes its channel and cancels the key.
            selKey.channel().close();
            selKey.cancel();
          }
        }
        // Called after every selection batch, including empty ones caused by a wakeup.
        notifyGroupDone();
      } catch (IOException e) {
        e.printStackTrace();
      }
    }

    /** Stopped: release the sockets */
    synchronized (channels) {
      while (!channels.isEmpty()) {
        // removeChannel removes from channels, so index 0 is always the next one; the lock is
        // reentrant.
        removeChannel((DatagramChannel)channels.get(0));
      }
    }
    try {
      selector.close();
    } catch (IOException ignored) {
    }
  }

  /**
   * The key is detached before cancelling so getChannel no longer matches it; close errors are
   * ignored and the channel is always dropped from the list.
   */
  protected void removeChannel(DatagramChannel channel) {
    SelectionKey selKey = channel.keyFor(selector);
    if (selKey != null) {
      selKey.attach(null);
      selKey.cancel();
    }
    synchronized (channels) {
      try {
        channel.socket().close();
        channel.close();
      } catch (IOException e) {}
      channels.remove(channel);
    }
  }

  protected void send(DatagramPacket packet) throws IOException {
    DatagramChannel chan;
    log.finest("SEND START");

    ArrayList chansToRemove = new ArrayList();

    ByteBuffer buffer = ByteBuffer.allocate(packet.getLength());

    selector.wakeup();

    synchronized (channels) {
      /** Iterate and send */
      for (int i=0; i<channels.size(); i++) {
        // Refilled per channel because each send advances the position to the limit.
        buffer.clear();
        buffer.put(packet.getData());
        buffer.flip();
        chan = (DatagramChannel)channels.get(i);
        // A SocketException marks the channel for removal; other send errors are ignored.
        try {
          synchronized (chan) {
            log.finest("Sending through: " + chan.socket().getLocalSocketAddress() + " to:" + packet.getSocketAddress());
            chan.send(buffer, packet.getSocketAddress());
          }
        } catch (SocketException e) {
          /** Add channel to remove for later */
          chansToRemove.add(chan);
        } catch (Exception ignored) {
        }
      }
    }

    /** Possibly remove stale channels (if IP went away etc.) */
    if (chansToRemove.size() > 0) {
      // Removal happens after the loop so the list is not shrunk during indexed iteration.
      for (int i=0; i<chansToRemove.size(); i++) {
        removeChannel((DatagramChannel)chansToRemove.get(i));
      }
      // Lets run re-select over the reduced key set.
      selector.wakeup();
    }
    log.finest("SEND END");
  }

  protected void handleTimeout() {
  }

  /**
   * Each packet must carry its destination, since send reads getSocketAddress.
   */
  protected abstract List buildRequestPackets() throws Exception;

  protected abstract List buildRequestCloudKeyPackets() throws Exception;

  /**
   * Return null for an unrecognised reply; listeners are then not notified.
   */
  protected abstract Device parsePacket(DatagramPacket packet);

  /**
   * Accepts only non-loopback IPv4 addresses.
   */
  private boolean isAddressOK(InetAddress address) {
    if (address == null)
      return false;

    /** FIXME: IPv6 not yet */
    if (! (address instanceof Inet4Address))
      return false;

    if (address.isLoopbackAddress())
      return false;

    return true;
  }

  /**
   * Linear scan over the selector keys by interface and address; null means nothing is bound for
   * that pair.
   */
  private DatagramChannel getChannel(NetworkInterface iface, InetAddress address) {
    for (SelectionKey key : selector.keys()) {
      Object attr = key.attachment();
      if (attr != null && attr instanceof ChannelInfo) {
        ChannelInfo info = (ChannelInfo)attr;

        if (info.iface.equals(iface) && info.address.equals(address)) {
          return info.channel;
        }
      }
    }
    return null;
  }

  /**
   * First drops channels whose interface or address is gone, then binds a channel for each
   * acceptable address that has none.
   */
  private void updateChannels() {
    boolean changes = false;

    for (SelectionKey key : selector.keys()) {
      Object attr = key.attachment();
      if (attr != null && attr instanceof ChannelInfo) {
        ChannelInfo info = (ChannelInfo)attr;
        // isValid re-enumerates all interfaces for each key, so cost grows with keys times
        // interfaces.
        if (!info.isValid()) {
          removeChannel(info.channel);
          changes = true;
        }
      } else {
        log.severe("Key without attachment????");
      }
    }

    List ifaces = gatherNetworkInterfaces();
    for (int j=0; j<ifaces.size(); j++) {
      NetworkInterface iface = (NetworkInterface)ifaces.get(j);
      Enumeration<InetAddress> addrs = iface.getInetAddresses();

      while (addrs.hasMoreElements()) {
        InetAddress address = addrs.nextElement();
        if (!isAddressOK(address))
          continue;

        // Already bound, so repeated calls create at most one channel per interface and address
        // pair.
        if (getChannel(iface, address) != null)
          continue;

        DatagramChannel chan = null;
        DatagramSocket socket = null;
        try {
          chan = DatagramChannel.open();
          chan.configureBlocking(false);
          socket = chan.socket();
          // Port 0 lets the system pick a free port; replies arrive on it.
          socket.bind(new InetSocketAddress(address, 0));
          // Allows requests aimed at a broadcast address.
          socket.setBroadcast(true);
          try {
            // Asks for a 2 MB receive buffer; the system may cap it and errors are ignored.
            socket.setReceiveBufferSize(1024 * 2048);
          } catch (Exception ignored) {
          }

          SelectionKey key = chan.register(selector, SelectionKey.OP_READ);

          channels.add(chan);
          // The attachment is what getChannel and the validity pass look up.
          key.attach(new ChannelInfo(iface, address, chan));
          changes = true;

          log.finest("Bound to: " + socket.getLocalAddress() + ":" + socket.getLocalPort());

          changes = true;
        } catch (Exception e) {
          // The socket and channel are closed so nothing leaks; the address is retried on the next
          // pass.
          log.severe("Failed binding on " + address + ": " + e.toString());
          if (socket != null) {
            socket.close();
          }
          if (chan != null) {
            try {
              chan.close();
            } catch (Exception ignored) {}
          }
        }
      }
    }

    if (changes) {
      // Wakes a blocked select so it picks up the new registrations.
      selector.wakeup();
    }
  }

  /**
   * Records which interface and address a channel was bound for.
   */
  private static class ChannelInfo {
    public NetworkInterface iface;
    public InetAddress address;
    public DatagramChannel channel;

    public ChannelInfo(NetworkInterface iface, InetAddress address, DatagramChannel channel) {
      this.iface = iface;
      this.address = address;
      this.channel = channel;
    }

    /**
     * True only while the same interface is still listed and still carries the address.
     */
    public boolean isValid() {
      List netInts= DatagramQueryServer.gatherNetworkInterfaces();
      for (int i=0; i<netInts.size(); i++) {
        NetworkInterface netInt = (NetworkInterface)netInts.get(i);
        if (netInt.equals(iface)) {
          /** Good interface, check address */
          Enumeration<InetAddress> addrs = netInt.getInetAddresses();
          while (addrs.hasMoreElements()) {
            InetAddress curAddr = addrs.nextElement();
            if (curAddr.equals(address))
              return true;
          }
        }
      }
      return false;
    }
  }

}
