package com.alvavia.discovery.net;

import com.alvavia.discovery.net.lib.DeviceDiscoveryLibrary;

import java.io.IOException;
import java.util.logging.Logger;

/**
 * One scan: sends the search query of every running query server, the given number of times, spread evenly over the
 * scan period. Replies come in on the servers' own threads.
 */
public class Scanner implements Runnable {
  private static Logger log = Logger.getLogger(Scanner.class.getName());

  protected long period;
  protected int count;

  /**
   * @param period the scan period in milliseconds
   * @param count  how many times to query within the period
   */
  public Scanner(long period, int count) {
    this.period = period;
    this.count = count;
  }

  public void run() {
    for (int i = 0; i < count; i++) {
      if (i > 0) {
        try {
          Thread.sleep(period / count);
        } catch (InterruptedException e) {
          return;
        }
      }

      DeviceDiscoveryServer[] servers = DeviceDiscoveryLibrary.getQueryServers();
      if (servers == null) return;
      for (int j = 0; j < servers.length; j++) {
        try {
          servers[j].search();
        } catch (IOException e) {
          log.warning("Search failed on " + servers[j].getName() + ": " + e);
        }
      }
    }
  }
}
