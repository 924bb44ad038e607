/*
 * Groups several devices so they can be controlled and reported as one unit. Control calls such as
 * power, dim, locate, reboot and factory reset go out to every member, while setStatus folds the
 * members' reported state back into the group's power, dim and connection flags. Statistics arrive
 * per device through an internal listener. That listener stores each member's latest list in a map
 * keyed by device name and, on the manager's worker thread, merges all lists by timestamp before
 * handing the combined list to the listener given to getStatistics. The list passed to the
 * constructor is kept and returned as is.
 */
package com.alvavia.unifi.presenter.utility;

import com.alvavia.unifi.model.listener.IStatisticsListener;
import com.alvavia.unifi.presenter.device.ControllerGroup;
import com.alvavia.unifi.presenter.group.IGroup;
import com.alvavia.unifi.presenter.service.DeviceManager;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

public class DeviceGroup implements Serializable, IGroup {
    public static final String TAG = "DeviceGroup";

    public static final String DEFAULT_GROUP_NAME_PREFIX_TEN_DIGIT = "0";
    public static final String DEFAULT_GROUP_NAME_PREFIX = "Group-";

    private String mShowingName;            // Group name showing on WEB
    private String mName;            // Group name sets to Lights

    private List<Device> mDevices;            // Device
    private boolean mPower;            // Power
    private int mDim;            // Light dimming
    private boolean mConnected;        // Connection state

    private DeviceManager mDeviceManager;

    /**
     * Latest statistics list per member, keyed by device name. Each new report for a device
     * replaces its previous entry, and removeDevice drops the entry so later merges leave that
     * device out.
     */
    private final Map<String, List<Statistics>> mDevicesStatisticsHashMap = Collections.synchronizedMap(new HashMap<String, List<Statistics>>());
    /**
     * Scratch map rebuilt on every merge. As a TreeMap it keeps entries in ascending timestamp
     * order, so the combined list comes out sorted, with one entry per timestamp.
     */
    private final Map<Long, Statistics> mDevicesStatisticsTreeMap = Collections.synchronizedMap(new TreeMap<Long, Statistics>());
    /**
     * Listener given to getStatistics. It is null until then; merges still run in that case, but
     * no result is passed on.
     */
    private IStatisticsListener mIStatisticsListenerReturned;
    /**
     * Receives each member's statistics and moves the storing and merging onto the manager's
     * worker thread, so it needs mDeviceManager to be set before any report arrives.
     */
    private IStatisticsListener mIStatisticsListener = new IStatisticsListener() {
        @Override
        public void onStatisticsGotten(final String id, List<Statistics> statistics) {
            mDeviceManager.getMainService().getWorkerThreadHandler().post(new Runnable() {
                @Override
                public void run() {
                    // Reports whose id matches no member's name are ignored.
                    boolean contain = false;
                    for (Device device : mDevices) {
                        if (device.getName().equals(id)) {
                            contain = true;
                            break;
                        }
                    }

                    if (contain) {
                        List<List<Statistics>> statisticsLists;
                        // Replacing the entry and taking a snapshot under the map's lock lets the
                        // merge work on a stable copy while other reports keep arriving.
                        synchronized (mDevicesStatisticsHashMap) {
                            if (mDevicesStatisticsHashMap.containsKey(id)) {
                                mDevicesStatisticsHashMap.remove(id);
                            }
                            mDevicesStatisticsHashMap.put(id, statistics);
                            statisticsLists = new ArrayList<List<Statistics>>(mDevicesStatisticsHashMap.values());
                        }
                        calculateDevicesStatistics(statisticsLists);
                    }
                }
            });
        }
    };

    /**
     * name is the key kept in mName, and newName is the shown name, falling back to name when null
     * or empty. The group starts powered at dim 100 and disconnected until setStatus runs.
     */
    public DeviceGroup(String name, String newName, List<Device> devices, DeviceManager deviceManager, boolean getStatistics) {
        // Key
        mName = name;

        // Name
        if (newName == null || newName.isEmpty()) {
            newName = name;
        }
        mShowingName = newName;

        // Devices
        mDevices = devices;

        // Power
        mPower = true;

        // Dim
        mDim = 100;

        // Connection
        mConnected = false;

        mDeviceManager = deviceManager;

        // Must come after mDeviceManager is set, because pulling each member's current statistics
        // goes through the listener, which posts to the manager's worker thread.
        if (getStatistics) {
            getDevicesStatistics();
        }
    }

    /**
     * Same as the main constructor, with members' statistics pulled at once.
     */
    public DeviceGroup(String name, String newName, List<Device> devices, DeviceManager deviceManager) {
        this(name, newName, devices, deviceManager, true);

    }


    public String getName() {
        return mName;
    }

    public void setName(String name) {
        mName = name;
    }

    public String getShowingName() {
        return mShowingName;
    }

    /**
     * A null or empty name falls back to the key. The manager's validateShowingName then decides
     * the final name, checked against controller groups or standalone groups depending on whether
     * this object is a ControllerGroup.
     */
    public void setShowingName(String showingName) {
        if (showingName == null || showingName.isEmpty()) {
            showingName = mName;
        }
        mShowingName = showingName;

        if (this instanceof ControllerGroup) {
            mShowingName = mDeviceManager.validateShowingName(this, mShowingName, DeviceManager.Collection.ControllerGroup);
        } else {
            mShowingName = mDeviceManager.validateShowingName(this, mShowingName, DeviceManager.Collection.StandaloneGroup);
        }
    }


    public List<Device> getDevices() {
        return mDevices;
    }

    /**
     * Empties the current list before swapping in the new one, so any caller still holding the old
     * list sees it empty.
     */
    public void setDevices(List<Device> devices) {
        mDevices.clear();
        mDevices = null;
        mDevices = devices;

    }

    public void addDevice(Device device) {
        mDevices.add(device);
    }

    /**
     * Does nothing for a device that is not a member. Otherwise it drops that device's cached
     * statistics and, when a manager is set, sends the manager the shown name and a copy of the
     * remaining devices.
     */
    public void removeDevice(Device device) {
        if (mDevices.contains(device)) {
            mDevices.remove(device);
            mDevicesStatisticsHashMap.remove(device.getName());

            if (mDeviceManager != null) {
                mDeviceManager.updateGroup(this, getShowingName(), new ArrayList<Device>(getDevices()));
            }
        }
    }



    public void setPower(boolean power) {
        mPower = power;
    }

    public boolean getPower() {
        return mPower;
    }

    public void setDim(int dim) {
        mDim = dim;
    }

    public int getDim() {
        return mDim;
    }

    public void setConnected(boolean connected) {
        mConnected = connected;

    }

    public boolean getConnected() {
        return mConnected;
    }

    public List<String> getDevicesNames() {
        List<String> deviceNames = new ArrayList<String>();
        for (Device device : mDevices) {
            deviceNames.add(device.getName());
        }
        return deviceNames;
    }

    /**
     * Asks each member for its status; the group's own fields change only when setStatus is called
     * afterwards.
     */
    public void getStatus() {
        for (Device device : getDevices()) {
            device.getStatus();
        }
    }

    /**
     * The group counts as powered if any member is both connected and powered, and as connected if
     * any member is connected. Its dim is the highest dim among connected members, or 0 if none is
     * connected. For example, member A connected at dim 40 and powered off, plus member B
     * disconnected at dim 90, gives power false, dim 40 and connected true.
     */
    public void setStatus() {
        boolean connected = false;
        for (Device device : getDevices()) {
            if (device.getConnected() && device.getPower()) {
                connected = true;
                break;
            }
        }
        setPower(connected);

        int dim = 0;
        for (Device device : getDevices()) {
            if (device.getConnected()) {
                if (device.getDim() > dim) {
                    dim = device.getDim();
                }
            }
        }
        setDim(dim);

        connected = false;
        for (Device device : getDevices()) {
            if (device.getConnected()) {
                connected = true;
                break;
            }
        }
        setConnected(connected);
    }

    /**
     * Sends the command to every member, lights or not, then records it on the group.
     */
    public void power(final boolean power) {
        for (Device device : getDevices()) {
            device.power(power);
        }

        setPower(power);
    }

    /**
     * Does nothing when the level equals the recorded dim. Otherwise every light gets dimAsync
     * first and only then dimSync, in two separate passes, and non-light members are skipped. A
     * group that is powered off is then switched on, which powers every member.
     */
    public void dim(int dim) {
        if (dim == getDim()) {
            return;
        }

        for (Device device : getDevices()) {
            if (device instanceof Light) {
                ((Light) device).dimAsync(dim);
            }
        }

        for (Device device : getDevices()) {
            if (device instanceof Light) {
                ((Light) device).dimSync();
            }
        }


        setDim(dim);
        if (!getPower()) {
            power(true);
        }
    }

    public void synchronization() {
        for (Device device : getDevices()) {
            if (device instanceof Light) {
                ((Light) device).synchronization();
            }
        }
    }

    public void locate() {
        for (Device device : getDevices()) {
            device.locate();
        }
    }

    public void stopLocate() {
        for (Device device : getDevices()) {
            device.stopLocate();
        }
    }




    public void reboot() {
        for (Device device : getDevices()) {
            device.reboot();
        }
    }

    public void factoryReset() {
        for (Device device : getDevices()) {
            device.factoryReset();
        }
    }



    /**
     * Sum of the members' instant consumption; 0 for an empty group.
     */
    public double getInstantPowerConsumption() {
        double consumption = 0;
        for (Device device : mDevices) {
            consumption += device.getInstantPowerConsumption();
        }
        return consumption;
    }

    /**
     * Stores listener to receive merged results, then asks each member for statistics through the
     * internal listener. Each member's reply triggers a fresh merge, so listener may be called
     * once per reply.
     */
    public void getStatistics(IStatisticsListener listener) {
        mIStatisticsListenerReturned = listener;

        for (Device device : mDevices) {
            device.getStatistics(mIStatisticsListener);
        }
    }


    @Override
    public void saveState() {
    }

    public void destroy() {

    }



    // Private methods
    private void getDevicesStatistics() {
        // Feeds each member's current statistics through the internal listener to fill the cache.
        // When called from the constructor no result listener is set yet, so nothing is reported.
        for (Device device : mDevices) {
            List<Statistics> statistics = device.getCurrentStatistics();
            mIStatisticsListener.onStatisticsGotten(device.getName(), statistics);
        }
    }

    /**
     * Rebuilds the merged series from every member's list. Entries that share a timestamp are
     * combined: the new entry keeps the id, type, current and voltage of the entry processed last
     * and adds the consumptions, so 2.0 and 3.0 at one timestamp become a single entry with 5.0.
     * Lists are visited in the cache map's value order, which is not defined.
     */
    private void calculateDevicesStatistics(Collection<List<Statistics>> statisticses) {
        List<Statistics> statisticsesReturned;
        synchronized (mDevicesStatisticsTreeMap) {
            mDevicesStatisticsTreeMap.clear();
            for (List<Statistics> statisticsList : statisticses) {
                for (Statistics statistics : statisticsList) {
                    if (mDevicesStatisticsTreeMap.containsKey(statistics.getTimestamp())) {
                        double oldConsumption = mDevicesStatisticsTreeMap.get(statistics.getTimestamp()).getConsumption();
                        Statistics newStatistics = new Statistics.StatisticsBuilder(statistics.getId(), statistics.getType(),
                                                                                    statistics.getTimestamp(), statistics.getCurrent(), statistics.getVoltage(),
                                                                                    statistics.getConsumption() + oldConsumption)
                            .build();

                        mDevicesStatisticsTreeMap.remove(statistics.getTimestamp());

                        mDevicesStatisticsTreeMap.put(statistics.getTimestamp(), newStatistics);
                    } else {
                        mDevicesStatisticsTreeMap.put(statistics.getTimestamp(), statistics);
                    }
                }
            }
            statisticsesReturned = new ArrayList<Statistics>(mDevicesStatisticsTreeMap.values());
        }
        Log.d(TAG, "calculateDevicesStatistics(), parseStatistics(), finish, group = " + getShowingName());
        // The merged list is reported under the group key, not the shown name.
        if (mIStatisticsListenerReturned != null) {
            mIStatisticsListenerReturned.onStatisticsGotten(getName(), statisticsesReturned);
        }
    }


    /**
     * True only if every member is adopted; an empty group counts as adopted.
     */
    public boolean getAdopted() {
        for (Device device : mDevices) {
            if (!device.getAdopted()) {
                return false;
            }
        }
        return true;
    }
}
