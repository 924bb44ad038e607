/*
 * Finds supported devices on the local network and tracks whether Wi-Fi or mobile connectivity is
 * up. The constructor registers a connectivity receiver and attaches one discovery listener to
 * every query server. discover() clears the found list and, on the service's discover thread
 * handler, issues a search query at once, repeats it every 30 seconds and restarts everything
 * after 5 minutes. A device is kept once per hardware address when its hostname matches a model
 * pattern. After a scan iteration that added a device, a copy goes to the device manager on the
 * worker thread and the list goes to registered listeners. destroy() unregisters the receiver and
 * stops the query servers.
 */
package com.alvavia.unifi.presenter.service;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.net.Network;
import android.net.NetworkInfo;
import android.net.wifi.WifiManager;

import com.alvavia.discovery.Util;
import com.alvavia.discovery.net.Device;
import com.alvavia.discovery.net.DeviceDiscoveryListener;
import com.alvavia.discovery.net.DeviceDiscoveryServer;
import com.alvavia.discovery.net.LiteStationDevice;
import com.alvavia.discovery.net.lib.DeviceDiscoveryLibrary;
import com.alvavia.unifi.presenter.listener.IDiscoverDeviceListener;
import com.alvavia.unifi.presenter.utility.Configuration;
import com.alvavia.unifi.presenter.utility.Log;
import com.alvavia.unifi.presenter.utility.NetworkStatus;
import com.alvavia.unifi.presenter.utility.Utility;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.regex.Pattern;

public class NetworkDiscoveryManager {
  private static final String TAG = "NetworkDiscoveryManager";
  private static final int SWITCH_NETWORK_DISCOVER_LOOP = 10;
  /**
   * Delay in milliseconds between repeated search queries: 30 * 1000 = 30,000 ms.
   */
  private static final int DISCOVER_DURATION = 30 * 1000;
  private static final int DISCOVER_DELAY_DURATION = 50;
  /**
   * After 300,000 ms (5 minutes), discover() runs again, which clears the found list and restarts
   * the query loop.
   */
  private static final int REFRESH_DURATION = 5 * 60 * 1000;
  /**
   * The listener and device lists are static, so every instance of the manager shares them.
   */
  private static final List<INetworkStatusListener> mINetworkStatusListeners =
      Collections.synchronizedList(new ArrayList<INetworkStatusListener>());
  private static final List<Device> mDiscoveredDevices =
      Collections.synchronizedList(new ArrayList<Device>());
  private static final List<IDiscoverDeviceListener> mIDiscoverDeviceListeners =
      new ArrayList<>();

  private Context mContext;
  private DiscoverRunnable mDiscoverRunnable;
  private RefreshRunnable mRefreshRunnable;
  private DeviceDiscoveryListener mDeviceDiscoveryListener;
  /**
   * Written only by ConnectionReceiver, so it stays false until the first connectivity broadcast
   * reports a connected network.
   */
  private boolean mNetworkStatus = false;
  private ConnectionReceiver mConnectionReceiver;
  private MainService mMainService;
  private String mSsid;

  public NetworkDiscoveryManager(Context context, MainService mainService) {
    mContext = context;
    mMainService = mainService;
    mDeviceDiscoveryListener = new DeviceDiscoveryListener() {
      // Set when foundDevice adds a device and cleared after listeners are notified, so
      // scanIterationDone reports only iterations that added something.
      private boolean mNewDevice = false;

      @Override
      public void foundDevice(Device d) {
        // Holding the list's lock makes the duplicate check and the add one step against
        // concurrent readers such as getDiscoveredDevices.
        synchronized (mDiscoveredDevices) {
          boolean isDeviceFound = false;
          String deviceName = d.getHostname();
          if (deviceName != null && !d.getHostname().isEmpty()) {
            for (String deviceNamePrefix : Configuration.MODEL_NAME_MAP.keySet()) {
              // Each map key is compiled as a regular expression and searched with find(), so it
              // may match anywhere in the hostname. A null or empty hostname never qualifies.
              if (Pattern.compile(deviceNamePrefix).matcher(d.getHostname()).find()) {
                isDeviceFound = true;
                break;
              }
            }
          }

          if (isDeviceFound) {
            boolean newDevice = true;
            for (Device device : mDiscoveredDevices) {
              // Duplicates are judged on the formatted hardware address, so repeat responses from
              // one device add it only once.
              if (Util.formatHwAddr(device.getHwaddr())
                  .equals(Util.formatHwAddr(d.getHwaddr()))) {
                newDevice = false;
                break;
              }
            }
            if (newDevice) {
              // The cast is used only to log each network address the device reported.
              LiteStationDevice liteDevice = (LiteStationDevice) d;
              for (int i = 0; i < liteDevice.getNetAddresses().size(); i++) {
                LiteStationDevice.NetAddress netAddress =
                    (LiteStationDevice.NetAddress) liteDevice.getNetAddresses().get(i);
                Log.d(TAG, "device net address size = " + liteDevice.getNetAddresses().size()
                    + ", device net address index = " + i
                    + ", device name = " + liteDevice.getHostname()
                    + ", device index ip = " + netAddress.getInetAddress()
                    + ", device source ip = " + d.getIpaddr().getHostAddress());
              }
              mDiscoveredDevices.add(d);
              mNewDevice = true;
            }
          }
        }
      }

      @Override
      public void scanIterationDone() {

        // An empty list returns early and leaves mNewDevice unchanged.
        if (mDiscoveredDevices.isEmpty()) {
          return;
        }

        if (mNewDevice) {
          // The device manager gets a snapshot copy on the worker thread, while listeners receive
          // the shared list itself.
          setNetworkDiscoveredDevices();
          mNewDevice = false;

          for (IDiscoverDeviceListener listener : mIDiscoverDeviceListeners) {
            Log.d(TAG, "scanIterationDone return ");
            listener.onDevicesDiscovered(mDiscoveredDevices);
          }
        }
      }
    };

    mConnectionReceiver = new ConnectionReceiver();
    IntentFilter intentFilter = new IntentFilter();
    intentFilter.addAction(WifiManager.NETWORK_STATE_CHANGED_ACTION);
    intentFilter.addAction(WifiManager.SUPPLICANT_CONNECTION_CHANGE_ACTION);
    intentFilter.addAction(WifiManager.SUPPLICANT_STATE_CHANGED_ACTION);
    intentFilter.addAction(WifiManager.WIFI_STATE_CHANGED_ACTION);
    intentFilter.addAction(ConnectivityManager.CONNECTIVITY_ACTION);
    // ConnectionReceiver acts only on CONNECTIVITY_ACTION; the Wi-Fi actions reach it but fall
    // through.
    mContext.registerReceiver(mConnectionReceiver, intentFilter);

    // create query servers and listen for responses
    final boolean broadcast = false;
    DeviceDiscoveryLibrary.startQueryServers(broadcast);
    DeviceDiscoveryServer[] servers = DeviceDiscoveryLibrary.getQueryServers();
    // Every server gets the same listener, so responses from all of them feed the one shared
    // device list.
    for (int i = 0; i < servers.length; i++) {
      servers[i].addListener(mDeviceDiscoveryListener);
    }
  }

  public void destroy() {
    if (mConnectionReceiver != null) {
      mContext.unregisterReceiver(mConnectionReceiver);
    }

    DeviceDiscoveryServer[] servers = DeviceDiscoveryLibrary.getQueryServers();
    // When there are no query servers, the method returns after unregistering the receiver and
    // skips stopQueryServers.
    if (servers == null) {
      return;
    }

    for (int i = 0; i < servers.length; i++) {
      servers[i].removeListener(mDeviceDiscoveryListener);
    }
    DeviceDiscoveryLibrary.stopQueryServers();
  }

  public void addDiscoverDeviceListener(IDiscoverDeviceListener deviceListener) {
    // A listener that is already registered is not added a second time.
    if (!mIDiscoverDeviceListeners.contains(deviceListener)) {
      mIDiscoverDeviceListeners.add(deviceListener);
    }
  }

  public void removeDiscoverDeviceListener(IDiscoverDeviceListener deviceListener) {
    synchronized (mIDiscoverDeviceListeners) {
      mIDiscoverDeviceListeners.remove(deviceListener);
    }
  }

  public void addNetworkStatusListener(INetworkStatusListener networkStatusListener) {
    if (!mINetworkStatusListeners.contains(networkStatusListener)) {
      mINetworkStatusListeners.add(networkStatusListener);
    }
  }

  public void removeNetworkStatusListener(INetworkStatusListener networkStatusListener) {
    synchronized (mINetworkStatusListeners) {
      mINetworkStatusListeners.remove(networkStatusListener);
    }
  }

  /**
   * Does nothing when no network is available or the discover handler is null. Otherwise the
   * posted task cancels any pending refresh, schedules a new one 5 minutes out, empties the list
   * and forces a query.
   */
  public void discover() {
    if (!NetworkStatus.isNetworkAvailable(mContext)) {
      Log.d(TAG, "discover(), network status is not available");
      return;
    }

    if (mMainService.getDiscoverThreadHandler() != null) {
      mMainService.getDiscoverThreadHandler().post(new Runnable() {
        @Override
        public void run() {
          Log.d(TAG, "discover()");
          if (mRefreshRunnable != null) {
            if (mMainService.getDiscoverThreadHandler() != null) {
              mMainService.getDiscoverThreadHandler().removeCallbacks(mRefreshRunnable);
            }
            mRefreshRunnable = null;
          }

          mRefreshRunnable = new RefreshRunnable(NetworkDiscoveryManager.this);
          if (mMainService.getDiscoverThreadHandler() != null) {
            mMainService.getDiscoverThreadHandler().postDelayed(mRefreshRunnable, REFRESH_DURATION);
          }

          synchronized (mDiscoveredDevices) {
            // Clearing the list makes the next scan report every device as new again, so listeners
            // receive a freshly built list.
            mDiscoveredDevices.clear();
          }
          discoverInner(true);
        }
      });
    }
  }

  /**
   * Cancelling the pending DiscoverRunnable before posting a new one keeps a single 30-second loop
   * running, however often this method is called.
   */
  private synchronized void discoverInner(final boolean force) {
    Log.d(TAG, "discoverInner");

    if (mDiscoverRunnable != null) {
      if (mMainService.getDiscoverThreadHandler() != null) {
        mMainService.getDiscoverThreadHandler().removeCallbacks(mDiscoverRunnable);
      }
      mDiscoverRunnable = null;
    }

    mDiscoverRunnable = new DiscoverRunnable(NetworkDiscoveryManager.this);
    if (mMainService.getDiscoverThreadHandler() != null) {
      mMainService.getDiscoverThreadHandler().postDelayed(mDiscoverRunnable, DISCOVER_DURATION);
    }

    if (mMainService.getDiscoverThreadHandler() != null) {
      mMainService.getDiscoverThreadHandler().post(new Runnable() {
        @Override
        public void run() {
          // force is true when called from discover() and false from the loop. While the app is in
          // the background, the loop skips the query but still reschedules itself.
          if (Utility.checkAppInForeground(mContext) || force) {
            DeviceDiscoveryLibrary.issueSearchQuery();
          }
        }
      });
    }
  }

  public List<Device> getDiscoveredDevices() {
    synchronized (mDiscoveredDevices) {
      // Returns a copy made under the lock, so callers can iterate without holding the lock.
      return new ArrayList<>(mDiscoveredDevices);
    }
  }

  public boolean isNetworkAvailable() {
    return mNetworkStatus;
  }

  public void setNetworkDiscoveredDevices() {
    if (mMainService != null) {
      // getDiscoveredDevices runs when the worker task runs, so the device manager gets the list
      // as it is at that moment.
      mMainService.getWorkerThreadHandler().post(new Runnable() {
        @Override
        public void run() {
          mMainService.getDeviceManager().setNetworkDiscoveredDevices(getDiscoveredDevices());
        }
      });
    }
  }

  /**
   * Only the stored address is formatted before comparing, so hwAddr must already be in the
   * formatted form to match. A null hwAddr returns false.
   */
  public boolean isDiscoveredDeviceExist(String hwAddr) {
    boolean find = false;
    if (hwAddr == null) {
      return false;
    }

    synchronized (mDiscoveredDevices) {
      for (Device device : mDiscoveredDevices) {
        if (hwAddr.equals(Util.formatHwAddr(device.getHwaddr()))) {
          find = true;
          break;
        }
      }
    }
    return find;
  }

  public static interface INetworkStatusListener {
    public void onNetworkStatusChanged(boolean status);
  }

  /**
   * The manager is held weakly, so a pending handler post does not keep it alive; once it is
   * collected, run() does nothing.
   */
  private static abstract class GenericRunnable implements Runnable {

    final WeakReference<NetworkDiscoveryManager> mNetworkDiscoveryManager;

    private GenericRunnable(NetworkDiscoveryManager manager) {
      mNetworkDiscoveryManager = new WeakReference<>(manager);
    }
  }

  private static final class DiscoverRunnable extends GenericRunnable {

    private DiscoverRunnable(NetworkDiscoveryManager manager) {
      super(manager);
    }

    @Override
    public void run() {
      NetworkDiscoveryManager manager = mNetworkDiscoveryManager.get();
      if (manager != null) {
        // discoverInner posts a new DiscoverRunnable, which makes this call the next step of the
        // 30-second loop.
        manager.discoverInner(false);
      }
    }
  }

  private static final class RefreshRunnable extends GenericRunnable {

    private RefreshRunnable(NetworkDiscoveryManager manager) {
      super(manager);
    }

    @Override
    public void run() {
      NetworkDiscoveryManager manager = mNetworkDiscoveryManager.get();
      if (manager != null) {
        // discover() also schedules the next RefreshRunnable, so the refresh keeps repeating every
        // 5 minutes while a network is available.
        manager.discover();
      }
    }
  }
  
  private class ConnectionReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(final Context context, Intent intent) {
      if (intent == null) {
        return;
      }

      String action = intent.getAction();
      if (ConnectivityManager.CONNECTIVITY_ACTION.equals(action)) {
        ConnectivityManager manager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        if (manager == null) {
          return;
        }

        boolean isWifiConnected = false;
        boolean isMobileConnected = false;
        Network[] networks = manager.getAllNetworks();
        // When several networks share a type, the last one checked decides that type's flag.
        for (Network network : networks) {
          NetworkInfo networkInfo = manager.getNetworkInfo(network);
          if (networkInfo != null && networkInfo.getType() == ConnectivityManager.TYPE_WIFI) {
            isWifiConnected = networkInfo.isConnected();
          }
          if (networkInfo != null && networkInfo.getType() == ConnectivityManager.TYPE_MOBILE) {
            isMobileConnected = networkInfo.isConnected();
          }
        }

        Log.d(TAG, "ConnectionReceiver, onReceive(), isWifiConnected = " + isWifiConnected);
        Log.d(TAG, "ConnectionReceiver, onReceive(), isMobileConnected = " + isMobileConnected);

        if (isWifiConnected || isMobileConnected) {
          // Listeners hear true only on the change from unavailable to available.
          if(!mNetworkStatus) {
            mNetworkStatus = true;
            Log.d(TAG, "ConnectionReceiver, onReceive(), network is available");
            for (INetworkStatusListener listener : mINetworkStatusListeners) {
              listener.onNetworkStatusChanged(mNetworkStatus);
            }
          }
        }

        // Unlike the available case, false is reported to listeners on every broadcast with no
        // connection, even if the status was already false.
        if (!isWifiConnected && !isMobileConnected) {
          mNetworkStatus = false;
          Log.d(TAG, "ConnectionReceiver, onReceive(), network is not available");
          for (INetworkStatusListener listener : mINetworkStatusListeners) {
            listener.onNetworkStatusChanged(mNetworkStatus);
          }
        }

        NetworkInfo activeNetworkInfo = manager.getActiveNetworkInfo();
        // Discovery restarts whenever the active network is Wi-Fi or mobile; discover() then
        // checks network availability again itself.
        if (activeNetworkInfo != null && activeNetworkInfo.getType() == ConnectivityManager.TYPE_WIFI) {
          Log.d(TAG, "ConnectionReceiver, onReceive(), active network is Wi-Fi");
          discover();
        } else if (activeNetworkInfo != null && activeNetworkInfo.getType() == ConnectivityManager.TYPE_MOBILE) {
          Log.d(TAG, "ConnectionReceiver, onReceive(), active network is mobile");
          discover();
        } else {
          Log.d(TAG, "ConnectionReceiver, onReceive(), active network is others");
        }
      }
    }
  }
}
