package com.alvavia.discovery.net;

import java.net.DatagramPacket;

/**
 * An implementation may return a different request on each call, depending on its state.
 */
interface DeviceCommand {
  /**
   * @return the request object to be sent to the server
   */
  DatagramPacket getRequest();

  /**
   * @return the device this command is targeting
   */
  Device getDevice();
}
