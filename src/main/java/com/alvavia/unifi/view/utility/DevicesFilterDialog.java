/*
 * A non-modal popup that lists device filter items and reports the user's choice. onCreate fills a
 * GenericAdapter from the DevicesFilterParameter, colouring the item whose mIndex equals
 * mHighlightIndex. A tap on an item dismisses the dialog and passes that item to
 * onDevicesFiltered. The window flags turn off dimming and let touches outside reach the screen
 * below, while ACTION_OUTSIDE still arrives in onTouchEvent, where it dismisses the dialog and
 * calls onOutsideClicked. Both callbacks run only if the IDialogBuilderUser also implements
 * IDevicesFilterDialogBuilderUser.
 */
package com.alvavia.unifi.view.utility;

import android.app.AlertDialog;
import android.content.Context;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.v4.content.ContextCompat;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.TextView;

import com.alvavia.unifi.R;
import com.alvavia.unifi.presenter.adapter.GenericAdapter;
import com.alvavia.unifi.presenter.utility.Log;
import com.alvavia.unifi.view.interfaces.IGenericAdapterView;

public class DevicesFilterDialog extends AlertDialog {

    //////////////////////////////////////////////////////////////////////////////////////////////
    // Static
    //////////////////////////////////////////////////////////////////////////////////////////////
    private static final String TAG = "DevicesFilterDialog";


    //////////////////////////////////////////////////////////////////////////////////////////////
    // Components
    //////////////////////////////////////////////////////////////////////////////////////////////
    private DialogFragmentBuilder.DevicesFilterParameter mDevicesFilterParameter;
    /**
     * May be null, or may not implement IDevicesFilterDialogBuilderUser. In either case the dialog
     * still dismisses, but nobody is told.
     */
    private DialogFragmentBuilder.IDialogBuilderUser mIDialogBuilderUser;


    //////////////////////////////////////////////////////////////////////////////////////////////
    // Constructor
    //////////////////////////////////////////////////////////////////////////////////////////////

    DevicesFilterDialog(@NonNull Context context, DialogFragmentBuilder.DevicesFilterParameter devicesFilterParameter, DialogFragmentBuilder.IDialogBuilderUser iDialogBuilderUser) {
        super(context);
        mDevicesFilterParameter = devicesFilterParameter;
        mIDialogBuilderUser = iDialogBuilderUser;
    }

    @Override
    protected void onCreate(Bundle savedInstaceState) {
        super.onCreate(savedInstaceState);

        setContentView(R.layout.dialog_devices_filter);

        ListView listView = (ListView)findViewById(R.id.listView);
        final GenericAdapter genericAdapter = new GenericAdapter(new IGenericAdapterView(){

            @Override
            public View getView(ViewGroup parent, View convertView, Object object) {
                DialogFragmentBuilder.DevicesFilterParameter.DevicesFilterItem devicesFilterItem = (DialogFragmentBuilder.DevicesFilterParameter.DevicesFilterItem)object;
                View view = LayoutInflater.from(getContext()).inflate(R.layout.list_item_devices_filter, parent, false);
                TextView textView = (TextView)view.findViewById(R.id.textView);
                textView.setText(devicesFilterItem.mName);
                // Highlighting compares the item's own mIndex, not its list position. With
                // mHighlightIndex 2, only the item whose mIndex is 2 is azure; all others are
                // purple grey.
                if (mDevicesFilterParameter.mHighlightIndex == devicesFilterItem.mIndex) {
                    textView.setTextColor(getContext().getResources().getColor(R.color.colorTextAzure));
                } else {
                    textView.setTextColor(getContext().getResources().getColor(R.color.colorPurpleGrey));
                }
                return view;
            }
        });
        listView.setAdapter(genericAdapter);

        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                Object object = genericAdapter.getItem(position);
                // Dismisses before calling back, so the caller's handler runs with the popup
                // already closing. Any other item type is logged and ignored.
                if (object instanceof DialogFragmentBuilder.DevicesFilterParameter.DevicesFilterItem) {
                    dismiss();
                    if (mIDialogBuilderUser != null && mIDialogBuilderUser instanceof DialogFragmentBuilder.IDevicesFilterDialogBuilderUser) {
                        DialogFragmentBuilder.DevicesFilterParameter.DevicesFilterItem devicesFilterItem = (DialogFragmentBuilder.DevicesFilterParameter.DevicesFilterItem)object;
                        ((DialogFragmentBuilder.IDevicesFilterDialogBuilderUser)mIDialogBuilderUser).onDevicesFiltered(devicesFilterItem);
                    }
                } else {
                    Log.e(TAG, "onItemClick(), object is not instanceof DevicesFilterItem");
                }
            }
        });

        listView.setDivider(new ColorDrawable(ContextCompat.getColor(getContext(), R.color.colorSeparator)));
        // One dp converted to pixels, so the separator line looks the same thickness on every
        // screen density.
        listView.setDividerHeight((int)Utility.convertDpToPixel(getContext(), 1));

        // Fills the list only after the adapter, click listener and divider are set up.
        genericAdapter.notifyDataSetChanged(mDevicesFilterParameter.mDevicesFilterItems);

        Window window = getWindow();
        if (window != null) {
            // Removing the dim and making the window non-touch-modal let touches outside reach the
            // views underneath. FLAG_WATCH_OUTSIDE_TOUCH is needed as well for this dialog to get
            // ACTION_OUTSIDE.
            window.clearFlags(WindowManager.LayoutParams.FLAG_DIM_BEHIND);
            window.setFlags(WindowManager.LayoutParams.FLAG_NOT_TOUCH_MODAL, WindowManager.LayoutParams.FLAG_NOT_TOUCH_MODAL);
            window.setFlags(WindowManager.LayoutParams.FLAG_WATCH_OUTSIDE_TOUCH, WindowManager.LayoutParams.FLAG_WATCH_OUTSIDE_TOUCH);
        }
    }

    @Override
    public boolean onTouchEvent(@NonNull MotionEvent motionEvent) {
        // An outside touch is consumed here and closes the dialog. Every other event goes to the
        // normal AlertDialog handling.
        if (MotionEvent.ACTION_OUTSIDE == motionEvent.getAction()) {
            dismiss();
            if (mIDialogBuilderUser != null && mIDialogBuilderUser instanceof DialogFragmentBuilder.IDevicesFilterDialogBuilderUser) {
                ((DialogFragmentBuilder.IDevicesFilterDialogBuilderUser)mIDialogBuilderUser).onOutsideClicked();
            }
            return true;
        }
        return super.onTouchEvent(motionEvent);
    }
}
