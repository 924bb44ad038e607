package com.alvavia.unifi.presenter.service;

import android.content.Context;

import com.alvavia.unifi.model.impl.ControllerModel;
import com.alvavia.unifi.model.interfaces.IControllerModel;
import com.alvavia.unifi.model.listener.IControllerModelListener;
import com.alvavia.unifi.model.utility.ModelController;
import com.alvavia.unifi.presenter.controller.CloudController;
import com.alvavia.unifi.presenter.controller.Controller;
import com.alvavia.unifi.presenter.controller.ControllerType;
import com.alvavia.unifi.presenter.listener.IControllerListener;
import com.alvavia.unifi.presenter.utility.Utility;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * Manages the Controller which has been added to the App.
 */
public class ControllerManager {
    /**
     * Information for creating Controller.
     */
    public class ControllerCreationInfo{
        /** Controller instance. **/
        public Controller mController;
        /** Is new Controller or not. **/
        public boolean mCreated = false;
    }

    /** String for log tag. **/
    private static final String TAG = "ControllerManager";
    /** Context of ControllerManager. **/
    private Context mContext;
    /** Reference of Service. **/
    private MainService mMainService;
    /** Current connected Controller. **/
    private Controller mController;
    /** All Controllers which been added to the App. **/
    private static final List<Controller> mControllers = Collections
            .synchronizedList(new ArrayList<Controller>());
    /** controller model. **/
    private static IControllerModel mIControllerModel;
    /** controller model listener. **/
    private IControllerModelListener mIControllerModelListener = new IControllerModelListener() {
        @Override
        public void onModelControllerGotten(List<ModelController> modelControllers) {
            for(ModelController modelController : modelControllers){
                loadController(modelController);
            }
        }
    };
    /** True once the Account Manager has reported that it is ready. **/
    private boolean mControllerDataPrepared = false;
    /** Controller Listeners. **/
    private static final List<IControllerListener> mIControllerListeners = Collections
            .synchronizedList(new ArrayList<IControllerListener>());
    /** Is Cloud Key setup or not. */
    private boolean mCloudKeySetupProcess = false;

    /**
     * Constructor of ControllerManager.
     * @param context Context.
     * @param mainService Reference of Service.
     */
    ControllerManager(Context context, MainService mainService){
        mContext = context;
        mMainService = mainService;
        // The model is kept in a static field, so each new ControllerManager replaces the one
        // shared by all instances.
        mIControllerModel = new ControllerModel(mContext, mMainService);
        // The listener is registered before the list is requested, so stored controllers reported
        // by getControllerList reach loadController.
        mIControllerModel.addControllerModelListener(mIControllerModelListener);
        mIControllerModel.getControllerList();
    }

    /**
     * Should be called when MainService is destroyed.
     */
    public void destroy() {
        if(mIControllerModel != null) {
            mIControllerModel.removeControllerModelListener(mIControllerModelListener);
        }
    }

    /**
     * Get Controller object,
     * If Controller doesn't exist create new object.
     * @param id Controller Id.
     * @param ip IP address of Controller.
     * @param name Controller name.
     * @param port Controller port.
     * @param username Controller username.
     * @param password Controller pass word.
     * @return Got or created Controller object will be returned.
     */
    public ControllerCreationInfo getController(String id, String ip, String name,
                                                String port, String username, String password) {
        return getController(id, ip, name, port, username, password, ControllerType.Local);
    }

    /**
     * Get Controller object,
     * If Controller doesn't exist create new object.
     * @param id Controller Id.
     * @param ip IP address of Controller.
     * @param name Controller name.
     * @param port Controller port.
     * @param username Controller username.
     * @param password Controller pass word.
     * @param type Controller type.
     * @return Got or created Controller object will be returned.
     */
    public ControllerCreationInfo getController(String id, String ip, String name,
                                                String port, String username, String password,
                                                ControllerType type) {
        ControllerCreationInfo controllerCreationInfo = new ControllerCreationInfo();

        // Check if there is the same controller in cache.
        for(Controller controller : mControllers){
            // A cached controller matches only on equal IP, port and username. Id, name, password
            // and type are not compared, and a null field on the cached side never matches.
            if(    controller.getIp() != null && controller.getIp().equals(ip)
                && controller.getPort() != null && controller.getPort().equals(port)
                && controller.getUsername() != null && controller.getUsername().equals(username)){
                // The first match wins, and it keeps its existing type even if a different type
                // was requested.
                controllerCreationInfo.mController = controller;
                break;
            }
        }

        // New controller object.
        if(controllerCreationInfo.mController == null){
            // The new object is not put in the cache. Until it reaches addController or
            // onControllerLogIn, a repeat call with the same values builds another one.
            synchronized (mControllers) {
                // Generate an Id from the time stamp if none is given.
                String controllerId = id;
                if(id == null){
                    // With no id given, the id is "controller" followed by Utility.getTimeStamp().
                    controllerId = "controller" + Utility.getTimeStamp();
                }

                // Create controller object.
                switch (type){
                    case Local:
                        controllerCreationInfo.mController = new Controller(controllerId, ip,
                                name, port, username, password, mContext,
                                mMainService.getConnectionSenderHandler(),
                                mMainService.getConnectionReceiverHandler(),
                                mMainService.getConnectionManager(),
                                mMainService.getDeviceManager(), this, mMainService);
                        break;
                    case Cloud:
                        controllerCreationInfo.mController = new CloudController(controllerId, ip,
                                name, port, username, password, mContext,
                                mMainService.getConnectionSenderHandler(),
                                mMainService.getConnectionReceiverHandler(),
                                mMainService.getConnectionManager(),
                                mMainService.getDeviceManager(), this, mMainService);
                        break;
                    // For any other type mController stays null while mCreated is still set to
                    // true.
                    default:
                        break;
                }

                // The new controller object is not added to the cache list here.

                controllerCreationInfo.mCreated = true;
            }
        }
        return controllerCreationInfo;
    }

    /**
     * Add Controller to cache.
     * @param controller Controller object should be added to cache.
     */
    public synchronized void addController(Controller controller){
        // A null controller is ignored.
        if(controller == null){
            return;
        }
        synchronized (mControllers) {
            // The check and the add run under the list lock, so concurrent callers cannot add the
            // same controller twice. Duplicates are judged by Controller.equals.
            if (!mControllers.contains(controller)) {
                mControllers.add(controller);
            }
        }
    }

    /**
     * Controller will be removed from cache.
     * Controller account info will be updated, means cloud controller will be deleted.
     * Call controller model to delete controller.
     * @param controller Controller should be removed from cache.
     */
    public synchronized void deleteController(Controller controller){
        if(controller == null){
            return;
        }

        // Remove Controller from cache.
        synchronized (mControllers) {
            if (mControllers.contains(controller)) {
                mControllers.remove(controller);
            }
        }

        // Update Controller account info.
        // Cloud controller will be deleted.
        if(controller instanceof CloudController){
            // Only cloud controllers are removed from the current account. Every controller, local
            // or cloud, is then removed from the model.
            mMainService.getAccountManager().getCurrentAccount().deleteController(controller);
        }

        // Call controller model to delete controller.
        mIControllerModel.removeController(controller);
    }

    /**
     * Controller will be updated.
     * Call controller model to update controller.
     * @param controller Controller object(new added or modifaied or logged in etc..)
     */
    public synchronized void updateController(Controller controller){
        mIControllerModel.updateController(controller);
    }

    /**
     * Get Controller list which has been added to the App.
     * @return Controller list.
     */
    public List<Controller> getControllers(){
        // This returns a copy, so callers may change the list without touching the cache.
        List<Controller> controllers = new ArrayList<>();
        for(Controller controller : mControllers){
            controllers.add(controller);
        }
        return controllers;
    }

    /**
     * Get Controller by Id.
     * @param id Controller Id.
     * @return Controller who selected by Id.
     */
    public Controller getController(String id) {
        Controller controller = null;
        // There is no break, so if two cached controllers share an id the last one wins. A null id
        // or no match returns null, and controllers with an empty id are never returned.
        for(Controller ctrler : mControllers){
            if(ctrler.getId() != null && !ctrler.getId().isEmpty()){
                if(ctrler.getId().equals(id)){
                    controller = ctrler;
                }
            }
        }
        return controller;
    }

    /**
     * Set current Controller in App.
     * The previous Controller will be logged out.
     * @param controller Current selected Controller.
     */
    public void setCurrentController(Controller controller) {
        // The previous controller is logged out only when a different one is chosen, so choosing
        // the same one keeps its session.
        if(mController != null && mController != controller){
            mController.logOut();
        }
        mController = controller;
        // controller must not be null, since its id is read and saved to the model as the current
        // controller id.
        mIControllerModel.setCurrentControllerId(mController.getId());
    }

    /**
     * Get current Controller selected to use in App.
     * @return Current selected Controller.
     */
    public Controller getCurrentController() {
        return mController;
    }

    /**
     * Add Controller Listener.
     * @param listener Controller Listener want to be added.
     */
    public void addIControllerListener(IControllerListener listener){
        synchronized (mIControllerListeners) {
            // Adding the same listener twice has no effect.
            if (!mIControllerListeners.contains(listener)) {
                mIControllerListeners.add(listener);
            }
        }
    }

    /**
     * Remove Controller Listener.
     * @param listener Controller Listener want to be removed.
     */
    public void removeIControllerListener(IControllerListener listener){
        synchronized (mIControllerListeners) {
            mIControllerListeners.remove(listener);
        }
    }

    /**
     * Data has been prepared or not.
     * True will be set once the Account Manager is ready.
     * @return True if data has been prepared.
     */
    public boolean isDataPrepared() {
        // This stays false until onAccountManagerReady runs.
        return mControllerDataPrepared;
    }

    /**
     * Add Controller to controller model and cache list.
     * @param controller Controller logged in and should be added.
     */
    public void onControllerLogIn(Controller controller){
        // Add Controller
        synchronized (mControllers) {
            // Only the first log-in of a controller adds it. Cloud controllers are cached but
            // never passed to the model's addController.
            if (!mControllers.contains(controller)){
                mControllers.add(controller);
                if(!(controller instanceof CloudController)) {
                    mIControllerModel.addController(controller);
                }
            }
        }
    }

    /**
     * Load Controller to cache list.
     * Controller will be created with Model Controller.
     * Controller will be added into cache list.
     * @param modelController Model Controller.
     */

    private synchronized void loadController(ModelController modelController) {
        // Stored entries without an id are skipped.
        if(modelController.getId() == null) return;
        Controller controller = new Controller(modelController.getId(),
                modelController.getIp(), modelController.getName(),
                modelController.getPort(), modelController.getUsername(),
                modelController.getPassword(), mContext,
                mMainService.getConnectionSenderHandler(),
                mMainService.getConnectionReceiverHandler(), mMainService.getConnectionManager(),
                mMainService.getDeviceManager(), this, mMainService);
        // The stored access token and its expiry time are copied onto the new object.
        controller.setAccessToken(modelController.getAccessToken());
        controller.setExpiredTime(modelController.getExpiredTime());

        synchronized (mControllers) {
            // Stored entries are always rebuilt as plain Controller objects, never
            // CloudController, and are appended without a duplicate check.
            mControllers.add(controller);
        }
    }

    /**
     * Set a flag for Cloud Key setup.
     * @param setup The state of Cloud Key setup.
     */
    public void setCloudKeySetupProcess(boolean setup){
        mCloudKeySetupProcess = setup;
    }

    /**
     * Get cloud key setup status.
     * @return Cloud Key setup is true or false.
     */
    public boolean getCloudKeySetupProcess(){
        return mCloudKeySetupProcess;
    }

    /**
     * Notice the ControllerManager "Account Manager is ready".
     */
    public void onAccountManagerReady(){
        // Current Controller
        mController = getController(mIControllerModel.getCurrentControllerId());

        // The flag is set before the listeners are told, so a listener calling isDataPrepared sees
        // true. The controller looked up just above replaces mController without logging out the
        // old one, and it is null if no cached id matches.
        mControllerDataPrepared = true;

        for(IControllerListener controllerListener : mIControllerListeners) {
            controllerListener.onControllerGotten();
        }
    }
}
