/*
 * Contract whose single callback passes an int index for the scanned entry.
 */
package com.alvavia.unifi.view.interfaces;

public interface ICloudKeyScannerView extends IBaseView {

    void onCloudKeyScanned(int index);

}
