/*
 * Declares the callbacks a QR code scanner screen gives its presenter: a status refresh, a
 * received name and the end of the scan with a haveDimmer flag.
 */
package com.alvavia.unifi.view.interfaces;

public interface IQRCodeScannerView extends IBaseView {

    enum Mode {
        Generic(0);

        private int value;

        Mode(int value) {
            this.value = value;
        }

        public int value() {
            return this.value;
        }
    }

    void updateStatus();

    void onNameGotten(String name);

    void onFinish(boolean haveDimmer);
}
