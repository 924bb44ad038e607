/*
 * Combines the connection and setup result callbacks also found in the connector and finisher
 * contracts. It adds separate callbacks for a two-factor requirement and a login failure, plus a
 * destroy hook. It also carries a nested mode enum and a string key constant that implementors can
 * use without qualification.
 */
package com.alvavia.unifi.view.interfaces;

public interface ICloudKeyProcessorView extends IBaseView {

    /**
     * Interface constant, implicitly public static final, shared by every implementor.
     */
    String PROCESSOR_MODE = "processor_mode";

    /**
     * Mode values equal their ordinals, 0 to 7, so value() and ordinal() agree for each constant.
     */
    enum ProcessorMode {
        Connecting(0),
        ConnectionSuccess(1),
        ConnectionFail(2),
        Configuring(3),
        ConfiguringSuccess(4),
        ConfigurationSuccess(5),
        ConfigurationFail(6),
        ConfigurationTokenRequired(7);

        private int value;

        ProcessorMode(int value) {
            this.value = value;
        }

        public int value() {
            return this.value;
        }

    }

    void updateStatus();

    void onCloudKeyConnected(boolean success);

    void onCloudKeySetup(boolean success);

    void onCloudKeySetupTwoFARequired();

    void onCloudKeyLoginFailed();

    void destroy();

}
