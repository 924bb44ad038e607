/*
 * Builds and drives a site picker list in which each row is a SiteInfo for the local network, a
 * controller, or an add-controller entry. Clicking a row switches the global ConnectionManager
 * connection point and tells the ConnectionPointSwitcher. The constructor binds MainService; once
 * it connects, the helper takes the ControllerManager and AccountManager, subscribes to them, and
 * calls setSite either at once or after controller data is reported ready. setSite acts only after
 * setVisibility(true), and refreshSites rebuilds mSites and pushes it to the adapter, so
 * setAdapter must run before any refresh. destroy unsubscribes both listeners and unbinds the
 * service.
 */
package com.alvavia.unifi.presenter.utility;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.IBinder;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;

import com.alvavia.unifi.R;
import com.alvavia.unifi.presenter.adapter.GenericAdapter;
import com.alvavia.unifi.presenter.connection.ConnectionPoint;
import com.alvavia.unifi.presenter.controller.CloudController;
import com.alvavia.unifi.presenter.controller.Controller;
import com.alvavia.unifi.presenter.listener.IControllerListener;
import com.alvavia.unifi.presenter.service.AccountManager;
import com.alvavia.unifi.presenter.service.ConnectionManager;
import com.alvavia.unifi.presenter.service.ControllerManager;
import com.alvavia.unifi.presenter.service.MainService;
import com.alvavia.unifi.view.interfaces.IGenericAdapterView;
import com.alvavia.unifi.view.utility.ConnectionPointSwitcher;

import java.util.ArrayList;
import java.util.List;

public class SiteHelper {
    private static final String TAG = "SiteHelper";
    private static final int LAN_INDEX = 0;

    /**
     * One row of the site list. mId holds a controller id and stays null for the LAN row and the
     * add row, and mConnectionPoint decides how a click on the row is handled.
     */
    public class SiteInfo {
        public ConnectionPoint mConnectionPoint;
        public String mName;
        public String mId;
        /**
         * Marks a controller row shown in delete mode; a long press sets it, and a click on that
         * row or clearDeleteMode clears it.
         */
        public boolean mDeleteMode = false;
        /**
         * Set at the end of a long press so that the click delivered for the same gesture is
         * swallowed: onItemClick only resets this flag while it is true.
         */
        public boolean mIsDeletingCycle = false;
    }

    private ControllerManager mControllerManager;
    /**
     * Row model shared with the adapter; refreshSites clears and refills this same list instance,
     * and deleteControllerSite indexes into it.
     */
    private List<SiteInfo> mSites = new ArrayList<>();
    private Account mAccount;
    private List<Controller> mControllers;
    private MainService mMainService;
    private AccountManager mAccountManager;

    private GenericAdapter mGenericAdapter;
    private Context mContext;
    private ConnectionPointSwitcher mConnectionPointSwitcher;
    /**
     * Starts false, so setSite does nothing until setVisibility(true) is called.
     */
    private boolean mVisibility = false;

    private ServiceConnection mServiceConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            mMainService = ((MainService.MainBinder) service).getService();

            boolean dataPrepared = true;
            mControllerManager = mMainService.getControllerManager();
            // When the app is on a controller whose data is not ready yet, setSite is deferred to
            // onControllerGotten rather than building rows from incomplete data.
            if (mControllerManager != null && ConnectionManager.getConnectionPoint() == ConnectionPoint.Controller && !mControllerManager.isDataPrepared()) {
                dataPrepared = false;
                mControllerManager.addIControllerListener(mIControllerListener);
            }

            mAccountManager = mMainService.getAccountManager();
            // Without an account manager, the helper stays unsubscribed from account changes and
            // setSite is not called from here.
            if (mAccountManager == null) {
                return;
            }

            mAccountManager.addIAccountListener(mIAccountListener);
            mAccount = mAccountManager.getCurrentAccount();

            // If the data was not ready, the controller listener registered above calls setSite
            // later.
            if (dataPrepared) {
                setSite();
            }
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            mMainService = null;
        }
    };

    private IControllerListener mIControllerListener = new IControllerListener() {
        @Override
        public void onControllerGotten() {
            setSite();
        }
    };

    private AccountManager.IAccountListener mIAccountListener = new AccountManager.IAccountListener() {
        @Override
        public void onResponse(Account account, AccountManager.Operation operation) {
            switch (operation) {
                case ControllerList:
                    // Reference comparison: controller-list responses for any other account are
                    // ignored, so the rows follow the current account.
                    if (account == mAccountManager.getCurrentAccount()) {
                        mAccount = account;
                        refreshSites();
                    }
                    break;
            }
        }

        @Override
        public void onFailure(Account account, AccountManager.Operation operation) {
            switch (operation) {
                case ControllerList:
                    break;
            }
        }
    };

    private AdapterView.OnItemClickListener mListItemClickListener = new AdapterView.OnItemClickListener() {
        @Override
        public void onItemClick(AdapterView<?> parent, View view, int position, long id) {

            // The adapter item at the clicked position is expected to be a SiteInfo; anything else
            // is logged and ignored.
            Object object = mGenericAdapter.getItem(position);
            if (!(object instanceof SiteInfo)) {
                Log.e(TAG, "mListItemClickListener, onItemClick(), object is not instanceof SiteInfo");
                return;
            }

            SiteInfo siteInfo = (SiteInfo) object;
            if (!siteInfo.mIsDeletingCycle) {
                if (mConnectionPointSwitcher != null) {

                    if (siteInfo.mConnectionPoint == ConnectionPoint.Controller) {
                        // A click on a row in delete mode leaves delete mode instead of
                        // connecting.
                        if (siteInfo.mDeleteMode) {
                            siteInfo.mDeleteMode = false;
                            mGenericAdapter.notifyDataSetChanged(mSites);
                        } else {

                            if (mControllerManager != null) {
                                // Switching to a controller sets the global connection point
                                // first, then hands the row to the switcher and logs in if needed,
                                // showing the loading state while the login runs.
                                Controller controller = mControllerManager.getController(siteInfo.mId);
                                ConnectionManager.setConnectionPoint(ConnectionPoint.Controller);
                                mConnectionPointSwitcher.setSiteInfo(siteInfo);
                                if (!controller.isLogIn()) {
                                    controller.logIn();
                                    mConnectionPointSwitcher.loading();
                                }
                            }
                            // The refresh adds the LAN row back, because addLanSite lists it only
                            // while the current point is not Lan.
                            mConnectionPointSwitcher.clickItem(siteInfo);
                            refreshSites();
                        }
                    } else if (siteInfo.mConnectionPoint == ConnectionPoint.Lan) {
                        // Switching to LAN logs out of the current controller, and the refresh
                        // then drops the LAN row because LAN is now the active point.
                        ConnectionManager.setConnectionPoint(ConnectionPoint.Lan);
                        mConnectionPointSwitcher.setSiteInfo(siteInfo);
                        if (mControllerManager != null) {
                            Controller controller = mControllerManager.getCurrentController();
                            if (controller != null) {
                                controller.logOut();
                            }
                        }
                        mConnectionPointSwitcher.clickItem(siteInfo);
                        refreshSites();
                    } else {
                        // The add-controller row (ConnectionPoint.None) is only forwarded to the
                        // switcher, without changing the connection point.
                        mConnectionPointSwitcher.clickItem(siteInfo);
                    }
                }
            } else {
                // Swallows the click that follows a long press; the next click on the row is
                // handled normally.
                siteInfo.mIsDeletingCycle = false;
            }

        }
    };

    private AdapterView.OnItemLongClickListener mListItemLongClickListener = new AdapterView.OnItemLongClickListener() {
        @Override
        public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {
            if (mConnectionPointSwitcher != null) {
                Object object = mGenericAdapter.getItem(position);
                if (object instanceof SiteInfo) {
                    SiteInfo siteInfo = (SiteInfo) object;
                    // Only controller rows can enter delete mode; the LAN and add rows ignore long
                    // presses.
                    if (siteInfo.mConnectionPoint == ConnectionPoint.Controller) {
                        siteInfo.mDeleteMode = true;
                        mGenericAdapter.notifyDataSetChanged(mSites);
                        siteInfo.mIsDeletingCycle = true;
                    }
                }
            }
            // Returning false leaves the long press unconsumed, so the list can still deliver a
            // click for the same gesture, which mIsDeletingCycle then absorbs.
            return false;
        }
    };

    /**
     * BIND_AUTO_CREATE starts MainService if needed. The manager fields stay null until
     * onServiceConnected runs.
     */
    public SiteHelper(Context context, ConnectionPointSwitcher connectionPointSwitcher) {
        mContext = context;
        mConnectionPointSwitcher = connectionPointSwitcher;
        mContext.bindService(new Intent(mContext, MainService.class), mServiceConnection, Context.BIND_AUTO_CREATE);
    }

    public void destroy() {
        // Listeners are removed before unbinding so that neither manager keeps calling back into
        // this helper.
        if (mControllerManager != null) {
            mControllerManager.removeIControllerListener(mIControllerListener);
        }

        if (mAccountManager != null) {
            mAccountManager.removeIAccountListener(mIAccountListener);
        }

        mContext.unbindService(mServiceConnection);
        mMainService = null;
    }

    /**
     * Does nothing if either argument is null. Otherwise it creates the adapter, attaches both
     * click listeners and shows whatever rows mSites already holds, possibly none.
     */
    public void setAdapter(IGenericAdapterView view, ListView listView) {
        if (view == null || listView == null) {
            return;
        }

        mGenericAdapter = new GenericAdapter(view);
        listView.setAdapter(mGenericAdapter);
        listView.setOnItemClickListener(mListItemClickListener);
        listView.setOnItemLongClickListener(mListItemLongClickListener);
        mGenericAdapter.notifyDataSetChanged(mSites);
    }

    /**
     * Pushes the active site to the switcher and rebuilds the rows, returning early while hidden.
     * On LAN it sends a LAN SiteInfo. On a controller it needs ready data and a current
     * controller, and it starts a login with the loading state if that controller is not logged
     * in.
     */
    public void setSite() {
        if (!mVisibility) {
            return;
        }

        SiteInfo siteInfo = new SiteInfo();
        if (ConnectionManager.getConnectionPoint() == ConnectionPoint.Lan) {
            siteInfo.mConnectionPoint = ConnectionPoint.Lan;
            siteInfo.mName = mContext.getString(R.string.devices_site);
            mConnectionPointSwitcher.setSiteInfo(siteInfo);
        } else if (ConnectionManager.getConnectionPoint() == ConnectionPoint.Controller) {
            if (mControllerManager != null) {
                if (mControllerManager.isDataPrepared()) {
                    Controller controller = mControllerManager.getCurrentController();
                    siteInfo.mConnectionPoint = ConnectionPoint.Controller;
                    if (controller != null) {
                        siteInfo.mName = controller.getName();
                        mConnectionPointSwitcher.setSiteInfo(siteInfo);
                        if (!controller.isLogIn()) {
                            controller.logIn();
                            mConnectionPointSwitcher.loading();
                        }
                    }
                }
            }
        }
        // The rows are rebuilt even when no SiteInfo was sent to the switcher, for example while
        // controller data is still loading.
        refreshSites();
    }

    /**
     * Resets delete mode on every row, then refreshes the adapter with its existing data.
     */
    public void clearDeleteMode() {
        for (SiteInfo siteInfo : mSites) {
            siteInfo.mDeleteMode = false;
        }
        mGenericAdapter.notifyDataSetChanged();
    }

    /**
     * Removes a controller row and its controller. If it is the controller in use, the app first
     * falls back to LAN by selecting the row at LAN_INDEX, which is the LAN row because addLanSite
     * lists it first whenever the point is not Lan; otherwise only setMode is called on the
     * switcher. An id with no matching controller only triggers a refresh, and without a
     * controller manager nothing happens.
     */
    public void deleteControllerSite(SiteInfo siteInfo) {
        if (mControllerManager != null) {
            Controller controller = mControllerManager.getController(siteInfo.mId);
            if (controller != null) {
                if (ConnectionManager.getConnectionPoint() == ConnectionPoint.Controller && controller == mControllerManager.getCurrentController()) {
                    ConnectionManager.setConnectionPoint(ConnectionPoint.Lan);
                    mConnectionPointSwitcher.setSiteInfo(mSites.get(LAN_INDEX));
                    mConnectionPointSwitcher.clickItem(mSites.get(LAN_INDEX));
                } else {
                    mConnectionPointSwitcher.setMode();
                }
                mSites.remove(siteInfo);
                mControllerManager.deleteController(controller);
            }
            refreshSites();
        }
    }

    private void addLanSite() {
        SiteInfo siteInfo = new SiteInfo();
        siteInfo.mConnectionPoint = ConnectionPoint.Lan;
        siteInfo.mName = mContext.getString(R.string.devices_site);
        // The LAN row is listed only while LAN is not the current connection point, so the active
        // LAN site is not offered as a choice.
        if (ConnectionManager.getConnectionPoint() != ConnectionPoint.Lan) {
            mSites.add(siteInfo);
        }
    }

    /**
     * Lists the account's controllers first, then the manager's controllers. A null account or a
     * null controller list skips the first pass.
     */
    private void addControllerSite() {
        if (mAccount != null) {
            if (mAccount.getControllers() != null) {
                for (Controller controller : mAccount.getControllers()) {
                    SiteInfo siteInfo = new SiteInfo();
                    siteInfo.mConnectionPoint = ConnectionPoint.Controller;
                    siteInfo.mName = controller.getName();
                    siteInfo.mId = controller.getId();
                    mSites.add(siteInfo);
                }
            }
        }

        if (mControllerManager != null) {
            mControllers = mControllerManager.getControllers();
            for (Controller controller : mControllers) {
                // The second pass skips CloudController instances, so controllers of that type
                // appear only through the account's list.
                if (!(controller instanceof CloudController)) {
                    SiteInfo siteInfo = new SiteInfo();
                    siteInfo.mConnectionPoint = ConnectionPoint.Controller;
                    siteInfo.mName = controller.getName();
                    siteInfo.mId = controller.getId();
                    mSites.add(siteInfo);
                }
            }
        }
    }

    /**
     * Adds the final row, with ConnectionPoint.None, which offers adding a controller.
     */
    private void addNewSite() {
        SiteInfo siteInfo = new SiteInfo();
        siteInfo.mConnectionPoint = ConnectionPoint.None;
        siteInfo.mName = mContext.getString(R.string.site_selector_add_eot_controller);
        mSites.add(siteInfo);
    }

    /**
     * The rebuild order fixes the row layout: an optional LAN row, then account controllers, local
     * controllers and the add row. For example, on a controller with one account controller and
     * one local one, this gives four rows with LAN at index 0. mGenericAdapter must already be set
     * by setAdapter.
     */
    public void refreshSites() {
        mSites.clear();
        addLanSite();
        addControllerSite();
        addNewSite();
        mGenericAdapter.notifyDataSetChanged(mSites);
    }

    public void setVisibility(boolean visibility) {
        // Storing the flag before setSite means that showing the list builds it at once, while
        // hiding it turns setSite into a no-op.
        mVisibility = visibility;
        setSite();
    }

}
