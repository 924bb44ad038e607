package com.alvavia.unifi.presenter.service;

import android.app.Service;
import android.content.Intent;
import android.os.Binder;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.IBinder;
import android.os.Process;

import com.alvavia.unifi.presenter.utility.Log;

/**
 * All the main service located here.
 */
public class MainService extends Service implements IMainService{
    /** String for log tag. **/
    private static final String TAG = "MainService";
    /** String for main work thread. **/
    private static final String MAINSERVICE_WORKER_THREAD = "worker_thread";
    /** String for storage thread. **/
    private static final String MAINSERVICE_STORAGE_THREAD = "storage_thread";
    /** String for device scan thread. **/
    private static final String MAINSERVICE_SCAN_THREAD = "scan_thread";
    /** String for connection receiver thread. **/
    private static final String MAINSERVICE_CONNECTION_RECEIVER_THREAD = "connection_receiver_thread";
    /** String for connection sender thread. **/
    private static final String MAINSERVICE_CONNECTION_SENDER_THREAD = "connection_sender_thread";
    /** String for device discover thread. **/
    private static final String MAINSERVICE_DISCOVER_THREAD = "discover_thread";
    /** Main work thread's handler thread. **/
    private static HandlerThread mWorkerHandlerThread;
    /** Main work thread's handler. **/
    private static Handler mWorkerHandler;
    /** Storage thread's handler thread. **/
    private static HandlerThread mStorageHandlerThread;
    /** Storage thread's handler. **/
    private static Handler mStorageHandler;
    /** Device scan thread's handler thread. **/
    private static HandlerThread mScanHandlerThread;
    /** Device scan thread's handler. **/
    private static Handler mScanHandler;
    /** Connection receiver thread's handler thread. **/
    private static HandlerThread mConnectionReceiverHandlerThread;
    /** Connection receiver thread's handler. **/
    private static Handler mConnectionReceiverHandler;
    /** Connection sender thread's handler thread. **/
    private static HandlerThread mConnectionSenderHandlerThread;
    /** Connection sender thread's handler. **/
    private static Handler mConnectionSenderHandler;
    /** Device discover thread's handler thread. **/
    private static HandlerThread mDiscoverHandlerThread;
    /** Device discover thread's handler. **/
    private static Handler mDiscoverHandler;
    /** NetworkDiscoveryManager for device scanning. **/
    private NetworkDiscoveryManager mNetworkDiscoveryManager;
    /** BleManager for device scanning. **/
    private BleManager mBleManager;
    /** ControllerManager for controller managing. **/
    private ControllerManager mControllerManager;
    /** AccountManager for Unifi account managing. **/
    private AccountManager mAccountManager;
    /** ConnectionManager for connection managing. **/
    private ConnectionManager mConnectionManager;
    /** DeviceManager. **/
    private DeviceManager mDeviceManager;
    /** Binder for Service. **/
    private final IBinder mBinder = new MainBinder();

    /**
     * Main service binder.
     */
    public class MainBinder extends Binder {
        /**
         * Main service start.
         * @return MainService instance for Activity to call.
         */
        public MainService getService() {
            // Return this instance of MainService so clients can call public methods
            return MainService.this;
        }
    }

    @Override
    public void onCreate() {
        super.onCreate();

        // Every worker thread is started before any manager is built, so a handler a manager asks
        // for already has a running looper.
        createWorkerThread();
        createStorageThread();
        createScanThread();
        createConnectionReceiverThread();
        createConnectionSenderThread();
        createDiscoverThread();

        mBleManager = new BleManager(getApplicationContext(), this);
        mNetworkDiscoveryManager = new NetworkDiscoveryManager(getApplicationContext(), this);
        // ConnectionManager and DeviceManager must exist before ControllerManager. Each Controller
        // it builds, including those loaded from storage, receives getConnectionManager() and
        // getDeviceManager(), and these return null before these lines run.
        mConnectionManager = new ConnectionManager(getApplicationContext(), this);
        mDeviceManager = new DeviceManager(getApplicationContext(), this);
        mControllerManager = new ControllerManager(getApplicationContext(), this);
        // AccountManager is built last. ControllerManager.deleteController reaches it through
        // getAccountManager() for cloud controllers.
        mAccountManager = new AccountManager(getApplicationContext(), this);

    }

    @Override
    public IBinder onBind(Intent intent) {
        // Every client gets the same binder, whose getService returns this service instance.
        return mBinder;
    }

    @Override
    public void onDestroy() {
        // The threads are stopped before the managers are destroyed. If a manager's destroy calls
        // a handler getter, the getter finds a null thread and starts a new one.
        destroyWorkerThread();
        destroyStorageThread();
        destroyScanThread();
        destroyConnectionReceiverThread();
        destroyConnectionSenderThread();
        destroyDiscoverThread();

        mBleManager.destroy();
        mNetworkDiscoveryManager.destroy();
        mDeviceManager.destroy();
        mControllerManager.destroy();
        mAccountManager.destroy();
        super.onDestroy();
    }

    /**
     * Get DeviceManager reference.
     * @return DeviceManager instance in MainService.
     */
    public DeviceManager getDeviceManager() {
        return mDeviceManager;
    }

    /**
     * Get ConnectionManager reference.
     * @return ConnectionManager instance in MainService.
     */
    public ConnectionManager getConnectionManager() {
        return mConnectionManager;
    }

    /**
     * Get NetworkDiscoveryManager reference.
     * @return NetworkDiscoveryManager instance in MainService.
     */
    public NetworkDiscoveryManager getNetworkDiscoveryManager(){
        return mNetworkDiscoveryManager;
    }

    /**
     * Get BleManager reference.
     * @return BleManager instance in MainService.
     */
    public BleManager getBleManager(){
        return mBleManager;
    }

    /**
     * Get ControllerManager reference.
     * @return ControllerManager instance in MainService.
     */
    public ControllerManager getControllerManager(){
         return mControllerManager;
    }

    /**
     * Get AccountManager reference.
     * @return AccountManager instance in MainService.
     */
    public AccountManager getAccountManager(){
        return mAccountManager;
    }

    /**
     * Get ServiceBinder reference.
     * @return IBinder instance in MainService.
     */
    public IBinder getServiceBinder(){
        return mBinder;
    }

    @Override
    public Handler getWorkerThreadHandler() {
        // A missing or dead thread is replaced before the handler is returned, and the other
        // handler getters follow the same pattern. Callers that kept the earlier Handler still
        // hold one tied to the old looper, and posts to a quit looper are rejected.
        if(mWorkerHandlerThread != null) {
            if (!mWorkerHandlerThread.isAlive()) {
                Log.e(TAG, "mWorkerHandlerThread is not alive");
                destroyWorkerThread();
                createWorkerThread();
            }
        }else {
            Log.e(TAG, "mWorkerHandlerThread is null" );
            createWorkerThread();
        }
        return mWorkerHandler;
    }

    @Override
    public Handler getStorageThreadHandler() {
            if(mStorageHandlerThread != null) {
                if (!mStorageHandlerThread.isAlive()) {
                    Log.e(TAG, "mStorageHandlerThread is not alive");
                    destroyStorageThread();
                    createStorageThread();
                }
            }else {
                Log.e(TAG, "mStorageHandlerThread is null" );
                createStorageThread();
            }
            return mStorageHandler;
        }

    @Override
    public Handler getScanThreadHandler() {
        if(mScanHandlerThread != null) {
            if (!mScanHandlerThread.isAlive()) {
                Log.e(TAG, "mScanHandlerThread is not alive");
                destroyScanThread();
                createScanThread();
            }
        }else {
            Log.e(TAG, "mScanHandlerThread is null" );
            createScanThread();
        }
        return mScanHandler;
    }

    @Override
    public Handler getConnectionReceiverHandler() {
        if(mConnectionReceiverHandlerThread != null) {
            if (!mConnectionReceiverHandlerThread.isAlive()) {
                Log.e(TAG, "mConnectionReceiverHandlerThread is not alive");
                destroyConnectionReceiverThread();
                createConnectionReceiverThread();
            }
        }else {
            Log.e(TAG, "mConnectionReceiverHandlerThread is null" );
            createConnectionReceiverThread();
        }
        return mConnectionReceiverHandler;
    }

    @Override
    public Handler getConnectionSenderHandler() {
        if(mConnectionSenderHandlerThread != null) {
            if (!mConnectionSenderHandlerThread.isAlive()) {
                Log.e(TAG, "mConnectionSenderHandlerThread is not alive");
                destroyConnectionSenderThread();
                createConnectionSenderThread();
            }
        }else {
            Log.e(TAG, "mConnectionSenderHandlerThread is null" );
            createConnectionSenderThread();
        }
        return mConnectionSenderHandler;
    }

    @Override
    public Handler getDiscoverThreadHandler() {
        if(mDiscoverHandlerThread != null) {
            if (!mDiscoverHandlerThread.isAlive()) {
                Log.e(TAG, "mDiscoverHandlerThread is not alive");
                destroyDiscoverThread();
                createDiscoverThread();
            }
        }else {
            Log.e(TAG, "mDiscoverHandlerThread is null" );
            createDiscoverThread();
        }
        return mDiscoverHandler;
    }

    /**
     * Create main work thread and it's handler.
     */
    private void createWorkerThread(){
        // The thread and handler fields are static, so every MainService instance shares them. A
        // create call overwrites them without quitting any thread already stored there.
        mWorkerHandlerThread = new HandlerThread(MAINSERVICE_WORKER_THREAD);
        // start() must come first. HandlerThread.getLooper() returns null until the thread is
        // alive, and otherwise waits until its looper is ready.
        mWorkerHandlerThread.start();
        mWorkerHandler = new Handler(mWorkerHandlerThread.getLooper());
    }

    /**
     * Destroy main work thread and it's handler.
     */
    private void destroyWorkerThread(){
        if(mWorkerHandler != null){
            // Passing null removes every pending callback and message on this handler before the
            // looper is stopped.
            mWorkerHandler.removeCallbacksAndMessages(null);
            mWorkerHandler = null;
        }
        if(mWorkerHandlerThread != null) {
            // quit() drops anything still queued rather than draining it; a message already
            // running finishes first.
            mWorkerHandlerThread.quit();
            // Nulling the fields lets the getter detect the missing thread and recreate it on the
            // next call.
            mWorkerHandlerThread = null;
        }
    }

    /**
     * Create device storage thread and it's handler.
     */
    private void createStorageThread(){
        mStorageHandlerThread = new HandlerThread(MAINSERVICE_STORAGE_THREAD);
        mStorageHandlerThread.start();
        mStorageHandler = new Handler(mStorageHandlerThread.getLooper());
    }

    /**
     * Destroy device storage thread and it's handler.
     */
    private void destroyStorageThread(){
        if(mStorageHandler != null){
            mStorageHandler.removeCallbacksAndMessages(null);
            mStorageHandler = null;
        }
        if(mStorageHandlerThread != null) {
            mStorageHandlerThread.quit();
            mStorageHandlerThread = null;
        }
    }

    /**
     * Create scan thread and it's handler.
     */
    private void createScanThread(){
        mScanHandlerThread = new HandlerThread(MAINSERVICE_SCAN_THREAD);
        mScanHandlerThread.start();
        mScanHandler = new Handler(mScanHandlerThread.getLooper());
    }

    /**
     * Destroy scan thread and it's handler.
     */
    private void destroyScanThread(){
        if(mScanHandler != null){
            mScanHandler.removeCallbacksAndMessages(null);
            mScanHandler = null;
        }
        if(mScanHandlerThread != null) {
            mScanHandlerThread.quit();
            mScanHandlerThread = null;
        }
    }

    /**
     * Create receiver thread and it's handler for Connector.
     */
    private void createConnectionReceiverThread(){
        mConnectionReceiverHandlerThread = new HandlerThread(MAINSERVICE_CONNECTION_RECEIVER_THREAD);
        mConnectionReceiverHandlerThread.start();
        mConnectionReceiverHandler = new Handler(mConnectionReceiverHandlerThread.getLooper());
    }

    /**
     * Destroy receiver thread and it's handler for Connector.
     */
    private void destroyConnectionReceiverThread(){
        if(mConnectionReceiverHandler != null){
            mConnectionReceiverHandler.removeCallbacksAndMessages(null);
            mConnectionReceiverHandler = null;
        }
        if(mConnectionReceiverHandlerThread != null) {
            mConnectionReceiverHandlerThread.quit();
            mConnectionReceiverHandlerThread = null;
        }
    }

    /**
     * Create sender thread and it's handler for Connector.
     */
    private void createConnectionSenderThread(){
        mConnectionSenderHandlerThread = new HandlerThread(MAINSERVICE_CONNECTION_SENDER_THREAD,
                                                            Process.THREAD_PRIORITY_MORE_FAVORABLE);
        mConnectionSenderHandlerThread.start();
        mConnectionSenderHandler = new Handler(mConnectionSenderHandlerThread.getLooper());
    }

    /**
     * Destroy sender thread and it's handler for Connector.
     */
    private void destroyConnectionSenderThread(){
        if(mConnectionSenderHandler != null){
            mConnectionSenderHandler.removeCallbacksAndMessages(null);
            mConnectionSenderHandler = null;
        }
        if(mConnectionSenderHandlerThread != null) {
            mConnectionSenderHandlerThread.quit();
            mConnectionSenderHandlerThread = null;
        }
    }

    /**
     * Create discover thread and it's handler.
     */
    private void createDiscoverThread(){
        mDiscoverHandlerThread = new HandlerThread(MAINSERVICE_DISCOVER_THREAD);
        mDiscoverHandlerThread.start();
        mDiscoverHandler = new Handler(mDiscoverHandlerThread.getLooper());
    }

    /**
     * Destroy discover thread and it's handler.
     */
    private void destroyDiscoverThread(){
        if(mDiscoverHandler != null){
            mDiscoverHandler.removeCallbacksAndMessages(null);
            mDiscoverHandler = null;
        }
        if(mDiscoverHandlerThread != null) {
            mDiscoverHandlerThread.quit();
            mDiscoverHandlerThread = null;
        }
    }
}
