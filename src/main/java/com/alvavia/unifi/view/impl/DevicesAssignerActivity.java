/*
 * Lists devices of one product type, Light or Dimmer, chosen from the "product" intent extra, and
 * passes row taps, locate taps and menu choices to a presenter as actions. The presenter is given
 * the ListView and calls back through getView to build each row, with a layout and status text
 * that depend on the product. Tapping a row opens a quick-setup screen for that device and passes
 * its name. For the Dimmer product the menu holds a finish item whose enabled state and colour
 * setMenu keeps in step. doProgressing shows a modal progress dialog that a TimerRunnable closes
 * through onTimeUp after seven seconds.
 */
package com.alvavia.unifi.view.impl;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.support.v4.content.ContextCompat;
import android.support.v4.widget.SwipeRefreshLayout;
import android.text.SpannableString;
import android.text.style.ForegroundColorSpan;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.alvavia.unifi.R;
import com.alvavia.unifi.presenter.impl.DevicesAssignerPresenter;
import com.alvavia.unifi.presenter.interfaces.IDevicesAssignerPresenter;
import com.alvavia.unifi.presenter.interfaces.IDevicesAssignerPresenter.Action;
import com.alvavia.unifi.presenter.interfaces.IDevicesAssignerPresenter.AssignedStatus;
import com.alvavia.unifi.presenter.interfaces.IDevicesAssignerPresenter.DevicesAssigner;
import com.alvavia.unifi.presenter.utility.Device;
import com.alvavia.unifi.presenter.utility.TimerRunnable;
import com.alvavia.unifi.view.interfaces.IDevicesAssignerView;
import com.alvavia.unifi.view.utility.DialogBuilder;

public class DevicesAssignerActivity extends BaseActivity implements IDevicesAssignerView, TimerRunnable.ITimerRegistration{
    /**
     * Bound to the main looper and shared by every instance, so the timeout Runnable always runs
     * on the UI thread.
     */
    private final static Handler mHandler = new Handler(Looper.getMainLooper());
    private IDevicesAssignerPresenter mIDevicesAssignerPresenter;
    private Device.Product mProduct;
    private DialogBuilder.DialogType mDialogType;
    private DialogBuilder mDialogBuilder;
    /**
     * Set only for the Dimmer product; while it is null, setMenu does nothing.
     */
    private Menu mMenu;
    private Dialog mProgressDialog;
    /**
     * Holds the pending timeout while a progress dialog is showing; onTimeUp clears it.
     */
    private TimerRunnable mTimerRunnable;
    /**
     * Shown in a row's abbreviation circle when the device has no showing name.
     */
    private final static String DEFAULT_ABBREVIATION = "U";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_devices_assigner);
        // initData must come before initView, because initView selects the title by mProduct and
        // hands the ListView to the presenter.
        initData();
        initView();
    }
    @Override
    protected void onResume() {
        super.onResume();
        if(mIDevicesAssignerPresenter != null){
            mIDevicesAssignerPresenter.onResume();
        }
    }
    @Override
    protected void onPause() {
        if(mDialogBuilder != null){
            // Any dialog open from the dialog builder is closed before the presenter pauses.
            mDialogBuilder.dismissDialog();
        }
        if(mIDevicesAssignerPresenter != null){
            mIDevicesAssignerPresenter.onPause();
        }
        super.onPause();
    }
    @Override
    protected void onDestroy() {
        if(mIDevicesAssignerPresenter != null){
            Action action = new Action();
            // ClearGroups is sent before presenter.onDestroy, so the presenter can still process
            // it.
            action.mActionType = Action.ActionType.ClearGroups;
            mIDevicesAssignerPresenter.setAction(action);
            mIDevicesAssignerPresenter.onDestroy();
        }
        super.onDestroy();
    }
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        switch (mProduct){                  //查看Action bar, 设置item
            case Light:
                getMenuInflater().inflate(R.menu.lights_assigner, menu);
                break;
            case Dimmer:
                getMenuInflater().inflate(R.menu.devices_assigner_dimmer, menu);    //菜单加载器, 加载
                // The menu is kept so setMenu can find the finish item again later; it starts
                // enabled.
                mMenu = menu;
                setMenu(true);
                break;
        }
        return true;
    }
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();
        switch (id) {
            case R.id.menu_lights_assigner:
                Intent intent = new Intent();
                Bundle bundle = new Bundle();
                // Relaunches this same activity for the Dimmer product; initData reads this extra
                // to choose the product.
                bundle.putInt("product", Device.Product.Dimmer.value());
                intent.putExtras(bundle);
                goNextActivity(intent, DevicesAssignerActivity.class);
                return true;
            case R.id.menu_devices_assigner_dimmer:
                Action action = new Action();
                action.mActionType = Action.ActionType.Finish;
                // Finish is sent to the presenter before the activity closes.
                mIDevicesAssignerPresenter.setAction(action);
                finish();
                return true;
        }

        return super.onOptionsItemSelected(item);
    }
    @Override
    public boolean getVisibility(){
        return super.getVisibility();
    }
    @Override
    public View getView(ViewGroup parent, View convertView, Object object) {
        // The row layout depends on the product; for any other value the incoming convertView is
        // returned unchanged.
        switch (mProduct){
            case Light:
                convertView = getLightView(parent, convertView, object);
                break;
            case Dimmer:
                convertView = getDimmerView(parent, convertView, object);
                break;
        }
        return convertView;
    }
    @Override
    public void clickItem(DevicesAssigner devicesAssigner) {
        Intent intent;
        Bundle bundle;
        // Rows with no assigner or no device are ignored rather than launching a screen with no
        // name.
        if(devicesAssigner == null || devicesAssigner.mDevice == null){
            return;
        }
        intent = new Intent();
        bundle = new Bundle();
        // The device is identified to the next screen only by name, under the same "device_name"
        // key that DeviceControllerFragment reads from its activity intent.
        bundle.putString("device_name", devicesAssigner.mDevice.getName());
        intent.putExtras(bundle);
        switch (mProduct){
            case Light:
                goNextActivity(intent, GroupsQuickSetupActivity.class);
                break;
            case Dimmer:
                goNextActivity(intent, DimmerQuickSetupActivity.class);
                break;
        }
    }
    @Override
    public void doProgressing(){
        // The dialog is modal (no back key, no outside touch) and is closed by cancelDialog, which
        // onTimeUp calls 7000 ms later.
        mProgressDialog = createProgress();
        mProgressDialog.show();
        mTimerRunnable = new TimerRunnable(this);
        mHandler.postDelayed(mTimerRunnable, 7 * 1000);
    }
    @Override
    public void setFinish() {
        // Reached when the presenter reports the work is done; it re-enables the finish item.
        setMenu(true);
    }
    @Override
    public void onTimeUp() {
        // The timer has fired, so the reference is dropped before the dialog is dismissed.
        mTimerRunnable = null;
        cancelDialog();
    }
    @Override
    public void destroy() {
        finish();
    }
    private void initData(){
        // The int extra is used as an index into values(), so it must equal the constant's
        // position in the enum; with no extra, Light's value() is the index used.
        mProduct = Device.Product.values()[getIntent().getIntExtra("product", Device.Product.Light.value())];
        // The application context is passed, so the presenter does not hold this activity as its
        // Context.
        mIDevicesAssignerPresenter = new DevicesAssignerPresenter(this, getApplicationContext(), mProduct);
    }
    private void initView(){
        super.initView(true);
        switch (mProduct){
            case Light:
                setTitle(R.string.devices_assigner_lights_title);
                break;
            case Dimmer:
                setTitle(R.string.devices_assigner_dimmer_title);
                break;
        }

        ListView listView = (ListView) findViewById(R.id.listView);
        mIDevicesAssignerPresenter.setAdapter(listView);

        final SwipeRefreshLayout swipeRefreshLayout = (SwipeRefreshLayout) findViewById(R.id.refreshLayout);
        swipeRefreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                //TODO: refresh
                swipeRefreshLayout.setRefreshing(false);
            }
        });
    }
    private View getLightView(ViewGroup parent, View convertView, Object object){
        TextView abbreviation, name, content;
        ImageButton locate;
        ImageView icon;
        final DevicesAssigner devicesAssigner = (DevicesAssigner)object;
        // A new row is inflated on each call and the recycled convertView is discarded, so every
        // row reflects the assigner's current state.
        convertView = LayoutInflater.from(getApplicationContext()).inflate(R.layout.list_item_device_assigner, parent, false);
        icon = (ImageView) convertView.findViewById(R.id.iconImageView);
        icon.setImageResource(R.drawable.listview_light_on);
        abbreviation = (TextView) convertView.findViewById(R.id.abbreviationTextView);
        abbreviation.setTextColor(ContextCompat.getColor(getApplicationContext(), R.color.colorDevicesConnectedText));
        // The abbreviation is the first character of the showing name, so "Kitchen" gives "K"; a
        // null or empty name gives "U".
        if(devicesAssigner.mDevice.getShowingName() == null || devicesAssigner.mDevice.getShowingName().isEmpty()){
            abbreviation.setText(DEFAULT_ABBREVIATION);
        }else{
            abbreviation.setText(String.valueOf(devicesAssigner.mDevice.getShowingName().charAt(0)));
        }

        name = (TextView) convertView.findViewById(R.id.nameTextView);
        name.setText(devicesAssigner.mDevice.getShowingName());

        content = (TextView) convertView.findViewById(R.id.contentTextView);
        // For lights, a null mGroups means the device is in no group; otherwise the mGroups text
        // is shown in grey.
        if(devicesAssigner.mGroups == null){                      //groups == null, 表示无组
            content.setTextColor(ContextCompat.getColor(getApplicationContext(), R.color.colorDevicesAssignerNotAssigned));
            content.setText(R.string.devices_assigner_not_assigned_to_group);
        }else{
            content.setTextColor(ContextCompat.getColor(getApplicationContext(), R.color.colorPurpleGrey));
            content.setText(devicesAssigner.mGroups);
        }

        locate = (ImageButton) convertView.findViewById(R.id.locateImageButton);        //led 闪烁
        // The locate icon shows the locate controller's current state. A tap only sends a Locate
        // action for this row's assigner, and the icon updates when the row is built again.
        locate.setImageResource(devicesAssigner.mLocateController.getIsLocating() ? R.drawable.btn_locate_on : R.drawable.btn_locate_off);
        locate.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if(mIDevicesAssignerPresenter != null){
                    Action action = new Action();
                    action.mActionType = Action.ActionType.Locate;
                    action.mDevicesAssigner = devicesAssigner;
                    mIDevicesAssignerPresenter.setAction(action); /*在这里, 执行点灯和控制UI的代码*/
                }
            }
        });
        return convertView;
    }
    private View getDimmerView(ViewGroup parent, View convertView, Object object){
        TextView abbreviation, name, content;
        ImageButton locate;
        ImageView icon;
        final DevicesAssigner devicesAssigner = (DevicesAssigner)object;
        convertView = LayoutInflater.from(getApplicationContext()).inflate(R.layout.list_item_device_assigner, parent, false);
        icon = (ImageView) convertView.findViewById(R.id.iconImageView);
        icon.setImageResource(R.drawable.listview_dimmer_on);
        abbreviation = (TextView) convertView.findViewById(R.id.abbreviationTextView);
        abbreviation.setTextColor(ContextCompat.getColor(getApplicationContext(), R.color.colorWhite));
        // Same abbreviation rule as light rows, but the text is drawn in white.
        if(devicesAssigner.mDevice.getShowingName() == null || devicesAssigner.mDevice.getShowingName().isEmpty()){
            abbreviation.setText(DEFAULT_ABBREVIATION);
        }else{
            abbreviation.setText(String.valueOf(devicesAssigner.mDevice.getShowingName().charAt(0)));   //设置设备缩写
        }

        name = (TextView) convertView.findViewById(R.id.nameTextView);             //设置名字
        name.setText(devicesAssigner.mDevice.getShowingName());

        content = (TextView) convertView.findViewById(R.id.contentTextView);    //设置内容(分配状态)
        // Only NotAssigned shows the warning text and colour; every other status shows the generic
        // assigned text.
        if(devicesAssigner.mAssignedStatus == AssignedStatus.NotAssigned){
            content.setTextColor(ContextCompat.getColor(getApplicationContext(), R.color.colorDevicesAssignerNotAssigned));
            content.setText(R.string.devices_assigner_not_assigned_to_led);
        }else{
            content.setTextColor(ContextCompat.getColor(getApplicationContext(), R.color.colorPurpleGrey));
            content.setText(R.string.devices_assigner_assigned);
        }

        locate = (ImageButton) convertView.findViewById(R.id.locateImageButton);        //设置灯的状态
        // Same locate icon and Locate action as light rows.
        locate.setImageResource(devicesAssigner.mLocateController.getIsLocating() ? R.drawable.btn_locate_on : R.drawable.btn_locate_off);
        locate.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if(mIDevicesAssignerPresenter != null){
                    Action action = new Action();
                    action.mActionType = Action.ActionType.Locate;
                    action.mDevicesAssigner = devicesAssigner;
                    mIDevicesAssignerPresenter.setAction(action);
                }
            }
        });
        return convertView;
    }
    private void setMenu(boolean isEnable){
        if(mMenu == null){
            return;
        }
        MenuItem item = mMenu.findItem(R.id.menu_devices_assigner_dimmer);
        // The title is recoloured with a span over its full length, from 0 to length: white when
        // enabled, semi-transparent white when disabled. The item's enabled flag is set to match,
        // so the look and behaviour stay in step.
        SpannableString spannableString = new SpannableString(item.getTitle().toString());
        spannableString.setSpan(new ForegroundColorSpan(
                        ContextCompat.getColor(
                                getApplicationContext(), isEnable ?
                                R.color.colorWhite : R.color.colorWhite50Transparent)),
                0,
                spannableString.length(),
                0);
        item.setTitle(spannableString);
        item.setEnabled(isEnable);
    }
    private Dialog createProgress(){
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setView(R.layout.dialog_progress);
        builder.setOnKeyListener(new DialogInterface.OnKeyListener() {
            @Override
            public boolean onKey(DialogInterface dialogInterface, int keyCode, KeyEvent event) {
                // The back key is consumed, so the user cannot dismiss the progress dialog; all
                // other keys keep their default handling.
                if(keyCode == KeyEvent.KEYCODE_BACK){
                    return true;
                }else{
                    return false; // 默认返回 false
                }
            }
        });
        Dialog dialog = builder.create();
        dialog.setCanceledOnTouchOutside(false);                            //屏幕点击dialog外, dialog不消失
        if(dialog.getWindow() != null){
            // Colour 0 is fully transparent, so only the content of the progress layout is
            // visible.
            dialog.getWindow().setBackgroundDrawable(new ColorDrawable(0));
        }
        return dialog;
    }
    public void cancelDialog(){
        if(mProgressDialog != null){
            // Setting the field to null makes a second call, for example from onTimeUp after a
            // manual cancel, do nothing.
            mProgressDialog.dismiss();
            mProgressDialog = null;
        }
    }
}
