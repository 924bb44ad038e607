/*
 * Contract with a status refresh, a destroy hook and two string constants shared by implementors.
 */
package com.alvavia.unifi.view.interfaces;

public interface ISensorSettingsView extends IBaseView {

    /**
     * Date pattern in SimpleDateFormat letters: four-digit year, two-digit month and two-digit
     * day, separated by hyphens.
     */
    String DAYLIGHT_POLICY_UPDATE_TIMESTAMP_FORMAT = "yyyy-MM-dd";
    String SENSOR_MODE = "sensor_mode";

    void updateStatus();

    void destroy();
}
