/*
 * Receives each device found and a signal after every scan pass.
 */
package com.alvavia.discovery.net;

import java.util.EventListener;

public interface DeviceDiscoveryListener extends EventListener {
  void foundDevice(Device device);

  void scanIterationDone();
}
