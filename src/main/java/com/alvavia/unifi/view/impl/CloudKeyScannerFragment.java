/*
 * Shows one scanned cloud key as a pager page: an image picked by a count, plus the key's name, IP
 * and MAC. setData stores the data in a field and in the arguments bundle, and onCreateView reads
 * it back from the arguments, so setData must run before the view is built. Values equal to a
 * placeholder string are shown blank, and their rows are hidden.
 */
package com.alvavia.unifi.view.impl;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.alvavia.unifi.R;
import com.alvavia.unifi.view.utility.CloudKeyInfo;

import java.io.Serializable;

public class CloudKeyScannerFragment extends Fragment {
    /**
     * Bundle key under which setData stores the data and onCreateView reads it back.
     */
    private static final String CLOUD_KEY_SCANNER_FRAGMENT_DATA = "cloud_key_scanner_fragment_data";

    private CloudKeyScannerFragmentData mCloudKeyScannerFragmentData;

    public CloudKeyScannerFragment() {
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Keeps this instance through configuration changes, so the data field survives while the
        // activity is rebuilt.
        this.setRetainInstance(true);
    }

    @Override
    public View onCreateView(LayoutInflater layoutInflater, ViewGroup container, Bundle savedInstanceState) {
        View view = layoutInflater.inflate(R.layout.view_pager_item_cloud_key, container, false);
        // the fragment that the system makes anew after the app's process ended holds only its arguments
        mCloudKeyScannerFragmentData = (CloudKeyScannerFragmentData) getArguments().getSerializable(CLOUD_KEY_SCANNER_FRAGMENT_DATA);

        int size = mCloudKeyScannerFragmentData.mSize;
        CloudKeyInfo cloudKeyInfo = mCloudKeyScannerFragmentData.mCloudKeyInfo;

        ImageView imageView = view.findViewById(R.id.itemImageView);

        // The count picks the image: 0 and 1 each have their own, and any other value, such as 3
        // or a negative one, falls to the default.
        switch (size) {
            case 0: {
                imageView.setImageResource(R.drawable.controller_not_detected_5_unable_to_troubleshoot_copy);
                break;
            }
            case 1: {
                imageView.setImageResource(R.drawable.ckg_2_plus);
                break;
            }
            default: {
                imageView.setImageResource(R.drawable.cloudkey_plus_zoom);
                break;
            }
        }

        TextView nameTextView = view.findViewById(R.id.nameTextView);
        // "empty_name" marks a missing name. It shows as blank text, but the view stays visible.
        nameTextView.setText("empty_name".equals(cloudKeyInfo.getName()) ? "" : cloudKeyInfo.getName());

        TextView ipTextView = view.findViewById(R.id.ipTextView);
        ipTextView.setText(String.format(getString(R.string.cloud_key_scanner_ip), "empty_ip".equals(cloudKeyInfo.getIp()) ? "" : cloudKeyInfo.getIp()));
        // A placeholder IP hides the text view itself, after its text has already been formatted
        // with a blank value.
        ipTextView.setVisibility("empty_ip".equals(cloudKeyInfo.getIp()) ? View.GONE : View.VISIBLE);

        TextView macTextView = view.findViewById(R.id.macTextView);
        macTextView.setText(String.format(getString(R.string.cloud_key_scanner_mac), "empty_mac".equals(cloudKeyInfo.getMac()) ? "" : cloudKeyInfo.getMac()));

        LinearLayout macLinearLayout = view.findViewById(R.id.macLinearLayout);
        // For the MAC, the whole enclosing layout is hidden, not only its text view.
        macLinearLayout.setVisibility("empty_mac".equals(cloudKeyInfo.getMac()) ? View.GONE : View.VISIBLE);

        return view;
    }

    public void setData(CloudKeyScannerFragmentData cloudKeyScannerFragmentData) {
        mCloudKeyScannerFragmentData = cloudKeyScannerFragmentData;
        Bundle bundle = new Bundle();
        bundle.putSerializable(CLOUD_KEY_SCANNER_FRAGMENT_DATA, cloudKeyScannerFragmentData);
        setArguments(bundle);
    }

    /**
     * Serializable so it can go into a Bundle; the CloudKeyInfo it holds must also be serializable
     * at runtime for that to work.
     */
    static class CloudKeyScannerFragmentData implements Serializable {
        public CloudKeyInfo mCloudKeyInfo;

        public int mSize;
    }

}
