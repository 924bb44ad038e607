/*
 * Keeps the persisted connection point, Lan by default, and passes network events on to two static
 * listener lists: connection-status listeners for link changes and incoming messages, and
 * connection listeners for topic responses and failures. Status events are forwarded only while
 * the connection point is Lan, and a lost connection also restarts network discovery through the
 * owning MainService. The context and connection point are static, so setConnectionPoint depends
 * on a ConnectionManager having been constructed first.
 */
package com.alvavia.unifi.presenter.service;

import android.content.Context;
import android.content.SharedPreferences;

import com.alvavia.unifi.presenter.connection.ConnectionPoint;
import com.alvavia.unifi.presenter.listener.IConnectionListener;
import com.alvavia.unifi.presenter.listener.IConnectionStatusListener;
import com.alvavia.unifi.presenter.utility.Device;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class ConnectionManager {
    private static final String TAG = "ConnectionManager";
    public static final String CONFIGURATION_SHARED_PREFERENCES = "ConfigurationSharedPreferences";
    /**
     * Static so the static setConnectionPoint can reach SharedPreferences; each new instance
     * replaces it.
     */
    private static Context mContext;

    private static final List<IConnectionStatusListener> mIConnectionStatusListeners = Collections.synchronizedList(new ArrayList<IConnectionStatusListener>());
    private static final List<IConnectionListener> mIConnectionListeners = Collections.synchronizedList(new ArrayList<IConnectionListener>());
    private MainService mMainService;

    /**
     * Shared by all instances; loaded from preferences in the constructor and written back by
     * setConnectionPoint.
     */
    public static ConnectionPoint mConnectionPoint = ConnectionPoint.Lan;

    public ConnectionManager(Context context, MainService mainService) {
        mContext = context;
        mMainService = mainService;

        SharedPreferences sharedPreferences = mContext.getSharedPreferences(CONFIGURATION_SHARED_PREFERENCES,
                Context.MODE_PRIVATE);
        // The stored int is used as an index into ConnectionPoint.values(), so the value written
        // by setConnectionPoint must equal the constant's ordinal; when nothing is stored,
        // Lan.value() is used as the index.
        mConnectionPoint = ConnectionPoint.values()[sharedPreferences.getInt("connection_point",
                ConnectionPoint.Lan.value())];
    }

    public void addGetConnectionMessageListener(IConnectionStatusListener iConnectionStatusListener) {
        synchronized (mIConnectionStatusListeners) {
            if (!mIConnectionStatusListeners.contains(iConnectionStatusListener)) {
                mIConnectionStatusListeners.add(iConnectionStatusListener);
            }
        }
    }

    public void removeGetConnectionMessageListener(IConnectionStatusListener iConnectionStatusListener) {
        synchronized (mIConnectionStatusListeners) {
            mIConnectionStatusListeners.remove(iConnectionStatusListener);
        }
    }

    private void reportConnectionStatus(Device device, boolean isConnected) {
        synchronized (mIConnectionStatusListeners) {
            for (IConnectionStatusListener listener : mIConnectionStatusListeners) {
                listener.onConnectionChanged(device, isConnected);
            }
        }
    }

    /**
     * Incoming messages are dropped unless the connection point is Lan.
     */
    public void onMessageGotten(Device device, String mac, String message) {
        if (getConnectionPoint() == ConnectionPoint.Lan) {
            synchronized (mIConnectionStatusListeners) {
                for (IConnectionStatusListener listener : mIConnectionStatusListeners) {
                    listener.onMessageGot(device, mac, message);
                }
            }
        }
    }

    public void onConnectionChanged(Device device, boolean isConnected) {
        // A lost connection restarts network discovery whatever the connection point; only the
        // listener report is limited to Lan.
        if (!isConnected) {
            mMainService.getNetworkDiscoveryManager().discover();
        }

        if (getConnectionPoint() == ConnectionPoint.Lan) {
            reportConnectionStatus(device, isConnected);
        }
    }

    public void addConnectionListener(IConnectionListener iConnectionListener) {
        synchronized (mIConnectionListeners) {
            if (!mIConnectionListeners.contains(iConnectionListener)) {
                mIConnectionListeners.add(iConnectionListener);
            }
        }
    }

    public void removeConnectionListener(IConnectionListener iConnectionListener) {
        synchronized (mIConnectionListeners) {
            mIConnectionListeners.remove(iConnectionListener);
        }
    }

    public static ConnectionPoint getConnectionPoint() {
        return mConnectionPoint;
    }

    public static void setConnectionPoint(ConnectionPoint connectionPoint) {
        mConnectionPoint = connectionPoint;
        SharedPreferences.Editor editor = mContext.getSharedPreferences(CONFIGURATION_SHARED_PREFERENCES,
                Context.MODE_PRIVATE).edit();
        editor.putInt("connection_point", mConnectionPoint.value());
        // apply() writes asynchronously, but the static field was already updated, so
        // getConnectionPoint returns the new value at once.
        editor.apply();
    }

    public void onResponse(Device device, IConnectionListener.Topic topic, String response) {
        // Responses and failures reach listeners whatever the connection point.
        synchronized (mIConnectionListeners) {
            for (IConnectionListener listener : mIConnectionListeners) {
                listener.onResponse(device, topic, response);
            }
        }
    }

    public void onFailure(Device device, IConnectionListener.Topic topic, String errorMessage) {
        synchronized (mIConnectionListeners) {
            for (IConnectionListener listener : mIConnectionListeners) {
                listener.onFailure(device, topic, errorMessage);
            }
        }
    }
}
