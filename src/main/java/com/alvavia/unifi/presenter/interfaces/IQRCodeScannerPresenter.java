/*
 * Contract for a QR code scanning screen: the view hands over its DecoratedBarcodeView, reads
 * QRCodeScannerData through getData, and sends Action requests through setAction. The data keeps
 * the scan result text, a selected flag, an enabled flag and one count per Device.Product value.
 */
package com.alvavia.unifi.presenter.interfaces;

import com.journeyapps.barcodescanner.DecoratedBarcodeView;
import com.alvavia.unifi.presenter.utility.Device;

public interface IQRCodeScannerPresenter extends IBasePresenter {

    class Action {
        public enum ActionType {
            SelectDevice,
            Save,
            SetName,
            SetDimmers,
            Finish,
            cancelFinish
        }
        public ActionType mActionType;
        public boolean mSelected;
        public String mName;
    }

    class DeviceSelector {
        public boolean mSelected;
        public Device mDevice;
    }

    class QRCodeScannerData {
        public String mQRCodeResult;
        public boolean mSelected;
        public int[] mCounts;
        public boolean mEnabled = false;

        public QRCodeScannerData() {
            // The array length follows the number of Device.Product values; for example, 3 values
            // give new int[3], with every count starting at zero.
            mCounts = new int[Device.Product.values().length];
        }
        public QRCodeScannerData(final QRCodeScannerData qrCodeScannerData) {
            mQRCodeResult = qrCodeScannerData.mQRCodeResult;
            mSelected = qrCodeScannerData.mSelected;
            // The source array must be no longer than the number of Device.Product values, or
            // System.arraycopy throws an IndexOutOfBoundsException; the fresh array lets the
            // copy's counts change independently of the source.
            mCounts = new int[Device.Product.values().length];
            System.arraycopy(qrCodeScannerData.mCounts, 0, mCounts, 0, qrCodeScannerData.mCounts.length);
            mEnabled = qrCodeScannerData.mEnabled;
        }
    }
    void setAction(final Action action);
    QRCodeScannerData getData();
    void setDecoratedBarcodeView(final DecoratedBarcodeView result);
}
