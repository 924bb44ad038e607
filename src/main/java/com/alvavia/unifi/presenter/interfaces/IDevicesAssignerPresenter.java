/*
 * Presenter that lists devices in a ListView, each with its groups and assignment status, and
 * handles locate, clear-groups and finish actions on a chosen DevicesAssigner row.
 */
package com.alvavia.unifi.presenter.interfaces;

import android.widget.ListView;

import com.alvavia.unifi.presenter.utility.Device;
import com.alvavia.unifi.presenter.utility.LocateController;

public interface IDevicesAssignerPresenter extends IBasePresenter {
    class DevicesAssigner {
        public Device mDevice;
        public String mGroups;
        public AssignedStatus mAssignedStatus;
        public LocateController mLocateController = new LocateController();

        /**
         * mLocateController is not a parameter; each instance gets a new one from its field
         * initializer, so no two rows share one.
         */
        public DevicesAssigner(Device device, String groups, AssignedStatus assignedStatus) {
            mDevice = device;
            mGroups = groups;
            mAssignedStatus = assignedStatus;
        }
    }

    enum AssignedStatus {
        NotAssigned,
        Assigned
    }

    class Action {
        public enum ActionType {
            Locate,
            ClearGroups,
            Finish,
        }

        public ActionType mActionType;
        public DevicesAssigner mDevicesAssigner;
    }

    void setAdapter(ListView listView);

    void setAction(Action action);
}
