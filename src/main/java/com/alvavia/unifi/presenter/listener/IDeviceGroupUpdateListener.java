/*
 * Callback for device group changes, where each Action maps to a fixed int code: Create 0, Update
 * 1, Remove 2.
 */
package com.alvavia.unifi.presenter.listener;

public interface IDeviceGroupUpdateListener {

    void onDeviceGroupUpdated(Action action);

    enum Action {

        Create(0),
        Update(1),
        Remove(2);

        private int value;
        Action(int i) {
            this.value = i;
        }

        public int value() {
            return this.value;
        }

    }
}
