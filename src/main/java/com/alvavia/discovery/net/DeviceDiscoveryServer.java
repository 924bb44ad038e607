/*
 * Serves as the base for discovery servers that run on their own thread as a Runnable. It holds a
 * name and a listener list, and fans out each found Device and each end-of-pass signal to every
 * registered DeviceDiscoveryListener. Subclasses provide setup, searching, device changes, command
 * execution and stopping.
 */
package com.alvavia.discovery.net;

import com.alvavia.discovery.EventListenerList;

import java.io.IOException;

public abstract class DeviceDiscoveryServer implements Runnable {
  protected String name;
  /**
   * Stores class and listener as adjacent pairs in one flat array, which is why the notify loops
   * step by two.
   */
  protected EventListenerList listenerList = new EventListenerList();

  public DeviceDiscoveryServer(String name) {
    this.name = name;
  }

  public String getName() {
    return this.name;
  }

  public void addListener(DeviceDiscoveryListener l) {
    this.listenerList.add(DeviceDiscoveryListener.class, l);
  }

  public void removeListener(DeviceDiscoveryListener l) {
    this.listenerList.remove(DeviceDiscoveryListener.class, l);
  }

  /**
   * Synchronized so device and pass-done notifications from different threads never interleave.
   */
  protected synchronized void notifyListeners(Device device) {
    Object[] listeners = this.listenerList.getListenerList();

    // Walks the pairs from last to first, so later listeners hear first; with two listeners the
    // array has 4 slots and i takes 2, then 0.
    for (int i = listeners.length - 2; i >= 0; i -= 2) {
      if (listeners[i] == DeviceDiscoveryListener.class) {
        ((DeviceDiscoveryListener) listeners[i + 1]).foundDevice(device);
      }
    }
  }

  protected synchronized void notifyGroupDone() {
    Object[] listeners = this.listenerList.getListenerList();

    for (int i = listeners.length - 2; i >= 0; i -= 2) {
      if (listeners[i] == DeviceDiscoveryListener.class) {
        ((DeviceDiscoveryListener) listeners[i + 1]).scanIterationDone();
      }
    }
  }

  /**
   * Initial configuration.
   *
   * @return if configuration was successful.
   */
  public abstract boolean initialize(boolean discovery_via_cloudkey);

  /**
   * Execute a search on the network.
   */
  public abstract void search() throws IOException;

  /**
   * Provides the changes to the specified device.
   */
  public abstract void change(Device device) throws IOException;

  /**
   * Execute command
   */
  public abstract void executeCommand(DeviceCommand deviceCommand) throws IOException;

  /**
   * Stop this discovery server if running
   */
  public abstract void stop();
}
