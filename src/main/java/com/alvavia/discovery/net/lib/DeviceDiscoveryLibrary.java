/*
 * Starts every discovery server class listed in SERVER_CLASSES by reflection. It keeps only those
 * whose initialize call returns true and runs each one on its own daemon thread. It also creates
 * one HandlerThread with a Handler on its looper, and issueSearchQuery queues the shared Scanner
 * on it. startQueryServers must run before issueSearchQuery, because until then mThreadHandler is
 * null. stopQueryServers stops the kept servers, drops queued scans and quits the thread.
 */
package com.alvavia.discovery.net.lib;

import android.os.Handler;
import android.os.HandlerThread;

import com.alvavia.discovery.net.DeviceDiscoveryServer;
import com.alvavia.discovery.net.LiteStationQueryServer;
import com.alvavia.discovery.net.Scanner;

import java.util.ArrayList;

public class DeviceDiscoveryLibrary {
    /**
     * Null until startQueryServers runs, then holds only the servers that initialized
     * successfully.
     */
    private static DeviceDiscoveryServer[] queryServers;
    private static Class[] SERVER_CLASSES = {
            LiteStationQueryServer.class,
    };

    private static final String SCAN_THREAD_NAME = "DeviceDiscoveryLibrary";
    private static HandlerThread mThread;
    private static Handler mThreadHandler;
    /**
     * A single Scanner instance is reused for every posted search query.
     */
    private static Runnable defaultScanner = new Scanner(25000L, 1);

    public static DeviceDiscoveryServer[] getQueryServers() {
        return queryServers;
    }

    public static void startQueryServers(boolean setBroadcast) {
        ArrayList<DeviceDiscoveryServer> servers = new ArrayList<DeviceDiscoveryServer>(
                SERVER_CLASSES.length);
        for (int i = 0; i < SERVER_CLASSES.length; i++) {
            Class<DeviceDiscoveryServer> serverClass = SERVER_CLASSES[i];
            try {
                // instantiate a new server
                DeviceDiscoveryServer server = serverClass.newInstance();
                // only servers that initialize successfully are kept and run on a daemon thread
                if (server.initialize(setBroadcast)) {
                    servers.add(server);
                    Thread serverThread = new Thread(server, server.getName());
                    serverThread.setDaemon(true);
                    serverThread.start();
                }
            } catch (Exception e) {
                // A class that fails to instantiate or throws in initialize is skipped, and the
                // remaining classes still start.
                e.printStackTrace();
            }
        }

        // Assigned after the loop, so getQueryServers returns an empty array when no server
        // initialized.
        queryServers = servers.toArray(new DeviceDiscoveryServer[0]);

        mThread = new HandlerThread(SCAN_THREAD_NAME);
        mThread.start();

        // HandlerThread.getLooper waits until the started thread has prepared its looper, so the
        // Handler is bound to the scan thread.
        mThreadHandler = new Handler(mThread.getLooper());
    }

    public static void stopQueryServers() {
        if (queryServers != null) {
            for (DeviceDiscoveryServer server : queryServers) {
                server.stop();
            }
        }

        // Passing null removes every pending scan post before the thread quits.
        if (mThreadHandler != null)
            mThreadHandler.removeCallbacksAndMessages(null);

        if (mThread != null) {
            mThread.quit();
        }
    }

    public static void issueSearchQuery() {
        // Posts run one at a time on the scan thread, so repeated calls queue the same Scanner
        // several times.
        mThreadHandler.post(defaultScanner);
    }

    public static String getVersion() {
        return "0.1";
    }
}
