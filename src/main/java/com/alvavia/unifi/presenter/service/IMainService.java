package com.alvavia.unifi.presenter.service;

import android.os.Handler;

/**
 * MainService interface class.
 */
public interface IMainService {
    /**
     * Get Main Work Thread.
     */
    Handler getWorkerThreadHandler();
    /**
     * Get Storage Thread.
     */
    Handler getStorageThreadHandler();

    /**
     * Get Device Scan Thread.
     */
    Handler getScanThreadHandler();

    /**
     * Get connection receiver thread.
     * Command sender and receiver run on separate threads.
     */
    Handler getConnectionReceiverHandler();

    /**
     * Get connection sender thread.
     * Command sender and receiver run on separate threads.
     */
    Handler getConnectionSenderHandler();

    /**
     * Get Device Discover Thread.
     */
    Handler getDiscoverThreadHandler();
}
