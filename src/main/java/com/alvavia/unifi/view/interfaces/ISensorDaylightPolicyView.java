/*
 * Extends INewBaseView with a string key constant and a four-value Stage enum, so implementors
 * also supply updateStatus, getVisibility and destroy.
 */
package com.alvavia.unifi.view.interfaces;

public interface ISensorDaylightPolicyView extends INewBaseView {

    String DAYLIGHT_POLICY_MODE = "daylight_policy_mode";

    /**
     * Stage values equal their ordinals, 0 to 3, in declaration order.
     */
    enum Stage {
        Introduction(0),
        Assignment(1),
        Calibration(2),
        Processor(3);

        private int value;

        Stage(int value) {
            this.value = value;
        }

        public int value() {
            return this.value;
        }
    }

}
