/*
 * Shows and controls one group, named by the "group_name" intent extra, by turning user input into
 * Action objects passed to the presenter's setAction. The presenter is built in onCreate before
 * the views are wired, and the activity forwards onResume, onPause and onDestroy to it. Status
 * flows the other way: updateStatus wraps the presenter's data in a new GroupControllerData and
 * applies it to the widgets on the UI thread. The name field stays read-only until the edit button
 * focuses it. Losing focus locks it again and sends SetName, and mNameFocus stops status updates
 * from overwriting text while the user types.
 */
package com.alvavia.unifi.view.impl;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.content.ContextCompat;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.text.method.TextKeyListener;
import android.view.MotionEvent;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.TextView;

import com.alvavia.unifi.R;
import com.alvavia.unifi.presenter.impl.GroupControllerPresenter;
import com.alvavia.unifi.presenter.interfaces.IGroupControllerPresenter;
import com.alvavia.unifi.presenter.utility.Log;
import com.alvavia.unifi.view.interfaces.IGroupControllerView;
import com.alvavia.unifi.view.utility.DimSeekBar;

/*
 * @startuml
 * GroupControllerActivity -> GroupControllerPresenter
 * @enduml
 */
public class GroupControllerActivity extends BaseActivity implements IGroupControllerView {
    private static final String TAG                          = "GroupControllerActivity";
    private static final String PERCENTAGE                   = "%";
    private static final float  HUNDRED_DEGREE               = 137.0f;
    private static final float  ZERO_DEGREE                  = -137.0f;
    private static final float  DIM_VALUE_CONNECTED_TEXT_SIZE = 28.0f;
    private static final float  DIM_VALUE_DISCONNECTED_TEXT_SIZE=20.0f;

    /**
     * Created in initData; every handler and lifecycle method checks it for null before sending
     * actions.
     */
    private IGroupControllerPresenter mIGroupControllerPresenter;

    private DimSeekBar    mDimSeekBar;
    private TextView      mModel;
    private ImageButton   mPower;
    private ImageButton   mEdit;
    private EditText      mName;
    /**
     * Read from the intent; passed to the presenter, shown as the hint when the name field is
     * empty, and forwarded to the settings and editor screens.
     */
    private String        mGroupName;
    /**
     * True while the name field has focus for editing; updateStatusInner leaves the field's text
     * alone while it is set.
     */
    private boolean       mNameFocus = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_group_controller);
        // initData must run first because initView reads the presenter's data for the initial
        // power icon; the reverse order would dereference a null presenter.
        initData();
        initView();
    }

    @Override
    protected void onResume() {
        super.onResume();

        if (mIGroupControllerPresenter != null) {
            mIGroupControllerPresenter.onResume();
        }
    }

    @Override
    protected void onPause() {
        if (mIGroupControllerPresenter != null) {
            // The current name is sent on every pause, whether or not it changed.
            if (mName != null && mName.getText() != null) {
                IGroupControllerPresenter.Action action = new IGroupControllerPresenter.Action();
                action.actionType = IGroupControllerPresenter.Action.ActionType.SetName;
                action.name = mName.getText().toString();
                mIGroupControllerPresenter.setAction(action);

                // Clearing focus runs the focus listener below, which hides the keyboard, locks
                // the field and sends SetName again.
                if (mName.hasFocus()) {
                    mName.clearFocus();
                }

            } else {
                Log.e(TAG, "onPause(), prepare to set new name but the new name is invalid");
            }
            // SaveState is sent after SetName, and the presenter's onPause runs before
            // super.onPause.
            IGroupControllerPresenter.Action action = new IGroupControllerPresenter.Action();
            action.actionType = IGroupControllerPresenter.Action.ActionType.SaveState;
            mIGroupControllerPresenter.setAction(action);

            mIGroupControllerPresenter.onPause();
        }

        super.onPause();
    }

    @Override
    protected void onDestroy() {
        if (mIGroupControllerPresenter != null) {
            mIGroupControllerPresenter.onDestroy();
        }

        super.onDestroy();
    }

    @Override
    public void updateStatus() {
        if (mIGroupControllerPresenter == null) {
            return;
        }

        // The data is captured on the calling thread before posting, so the UI applies the values
        // read at call time. runOnUiThread runs the Runnable at once on the UI thread and posts it
        // from any other thread.
        final IGroupControllerPresenter.GroupControllerData groupControllerData =
                new IGroupControllerPresenter.GroupControllerData(mIGroupControllerPresenter.getGroupControllerData());
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                updateStatusInner(groupControllerData);
            }
        });
    }

    @Override
    public void destroy() {
        // Lets the presenter close this screen through finish.
        finish();
    }

    @Override
    public boolean getVisibility() {
        return super.getVisibility();
    }

    /**
     * The connected flag both enables touch on the dim bar and marks it online, and it hides the
     * power button (GONE) while disconnected.
     */
    private void updateStatusInner(IGroupControllerPresenter.GroupControllerData groupControllerData) {
        if (mDimSeekBar != null) {
            mDimSeekBar.setStatus(groupControllerData.mPower);
            mDimSeekBar.setIsTouchEnabled(groupControllerData.mConnected);
            mDimSeekBar.setOnline(groupControllerData.mConnected);
            mDimSeekBar.setProgress(groupControllerData.mDim);
            mDimSeekBar.invalidate();
        }

        if (mPower != null) {
            if (groupControllerData.mConnected) {
                mPower.setVisibility(View.VISIBLE);
                mPower.setImageResource(groupControllerData.mPower ? R.drawable.btn_pwr_l_on : R.drawable.btn_pwr_l_off);
            } else {
                mPower.setVisibility(View.GONE);
            }
        }

        if (mModel != null && groupControllerData.mModel != null) {
            mModel.setText(groupControllerData.mModel);
        }

        if (mName != null) {
            // The text is replaced only when it differs, so an unchanged name does not reset the
            // text or fire the TextWatcher. A null name in the data leaves the field as it is.
            if (!mNameFocus) {
                if (groupControllerData.mName != null && mName.getText() != null) {
                    if (!groupControllerData.mName.equals(mName.getText().toString())) {
                        mName.setText(groupControllerData.mName);
                    }
                }
            }
        }
    }

    private void initData() {
        Intent intent = getIntent();
        // getStringExtra returns null when the extra is absent, and that null then reaches the
        // presenter and the hint.
        mGroupName = intent.getStringExtra("group_name");

        mIGroupControllerPresenter = new GroupControllerPresenter(this,
                getApplicationContext(), mGroupName);
    }

    private void initView() {
        super.initView(true);
        setTitle(R.string.group_controller_title);

        mName = (EditText) findViewById(R.id.nameTextView);
        // With no key listener the field takes no typing until it gains focus, and long names are
        // cut off with an ellipsis at the end.
        mName.setKeyListener(null);
        mName.setEllipsize(TextUtils.TruncateAt.END);
        mName.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                // Returning true consumes touches while the field is unfocused, so tapping cannot
                // focus it; only the edit button can. Once the field is focused, touches pass
                // through so the user can place the cursor.
                return !mName.hasFocus();
            }
        });
        mName.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                if (!hasFocus) {
                    InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
                    // If no InputMethodManager is available, the method returns before it restores
                    // the colour, the edit button or mNameFocus.
                    if (imm == null) {
                        return;
                    }

                    mName.setTextColor(ContextCompat.getColor(getApplicationContext(),
                            R.color.colorTextGray));
                    mEdit.setVisibility(View.VISIBLE);

                    imm.hideSoftInputFromWindow(mName.getWindowToken(), 0);
                    mNameFocus = false;

                    mName.setKeyListener(null);
                    mName.setEllipsize(TextUtils.TruncateAt.END);

                    if (mName.getText() != null) {
                        // Each loss of focus sends the text as it stands, including an empty
                        // string.
                        IGroupControllerPresenter.Action action = new IGroupControllerPresenter.Action();
                        action.actionType = IGroupControllerPresenter.Action.ActionType.SetName;
                        action.name = mName.getText().toString();
                        mIGroupControllerPresenter.setAction(action);
                    }

                } else {
                    mName.setTextColor(ContextCompat.getColor(getApplicationContext(),
                            R.color.colorTextAzure));
                    mNameFocus = true;
                    // On gaining focus, a TextKeyListener with no auto-capitalization and no
                    // auto-text makes the field typeable again. Removing the ellipsis shows the
                    // full name while editing.
                    mName.setKeyListener(new TextKeyListener(TextKeyListener.Capitalize.NONE, false));
                    mName.setEllipsize(null);
                }
            }
        });
        mName.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // When the text is cleared, the group name reappears as a hint; typing any
                // character removes the hint.
                if (!TextUtils.isEmpty(mName.getText().toString())) {
                    mName.setHint("");
                } else {
                    mName.setHint(mGroupName);
                }
            }

            @Override
            public void afterTextChanged(Editable s) {
            }
        });

        mModel = (TextView) findViewById(R.id.modelTextView);
        mDimSeekBar = (DimSeekBar) findViewById(R.id.dimSeekBar);
        mDimSeekBar.setOnSeekBarChangeListener(new CircleSeekBarListener());

        mPower = (ImageButton) findViewById(R.id.powerImageButton);
        // Sets the icon from the presenter's data before the first status update arrives.
        mPower.setImageResource(mIGroupControllerPresenter.getGroupControllerData().mPower ?
                R.drawable.btn_pwr_l_on : R.drawable.btn_pwr_l_off);
        mPower.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (mIGroupControllerPresenter != null) {
                    IGroupControllerPresenter.Action action = new IGroupControllerPresenter.Action();
                    action.actionType = IGroupControllerPresenter.Action.ActionType.Power;
                    mIGroupControllerPresenter.setAction(action);
                }
            }
        });

        ImageButton settings = (ImageButton) findViewById(R.id.settingsButton);
        settings.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (mIGroupControllerPresenter != null) {
                    Intent aIntent = new Intent();
                    Bundle intentData = new Bundle();
                    // Both navigation buttons pass the group name under the same "group_name" key
                    // that initData reads.
                    intentData.putString("group_name", mGroupName);
                    aIntent.putExtras(intentData);
                    goNextActivity(aIntent, GroupSettingsActivity.class);
                }
            }
        });

        ImageButton editor = (ImageButton) findViewById(R.id.editorButton);
        editor.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (mIGroupControllerPresenter != null) {
                    Intent aIntent = new Intent();
                    Bundle intentData = new Bundle();
                    intentData.putString("group_name", mGroupName);
                    aIntent.putExtras(intentData);
                    goNextActivity(aIntent, GroupEditorActivity.class);
                }
            }
        });

        mEdit = (ImageButton) findViewById(R.id.editImageButton);
        mEdit.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (mName != null) {
                    InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
                    if (imm == null) {
                        return;
                    }
                    // Puts the caret after the last character; for "Kitchen", which has a length
                    // of 7, the selection is 7. requestFocus then fires the focus listener, which
                    // enables typing.
                    mName.setSelection(mName.getText().length());
                    mName.requestFocus();

                    imm.showSoftInput(mName, InputMethodManager.SHOW_IMPLICIT);
                    // The edit button stays hidden until the field loses focus and the focus
                    // listener shows it again.
                    mEdit.setVisibility(View.GONE);
                }
            }
        });
    }

    /**
     * Translates DimSeekBar callbacks into presenter actions: StartDim on touch down, Dim while
     * dragging, and StopDim plus SaveState on release.
     */
    public class CircleSeekBarListener implements DimSeekBar.OnCircularSeekBarChangeListener {
        @Override
        public void onProgressChanged(DimSeekBar circularSeekBar, int progress, boolean fromUser) {
            // Changes reported with fromUser false, such as those made by setProgress in
            // updateStatusInner, are not sent back. User values below 10 are raised to 10, so a
            // drag to 3 sends a dim of 10.
            if (fromUser) {
                if (progress < 10)
                    progress = 10;
                if (mIGroupControllerPresenter != null) {
                    IGroupControllerPresenter.Action action = new IGroupControllerPresenter.Action();
                    action.actionType = IGroupControllerPresenter.Action.ActionType.Dim;
                    action.dim = progress;
                    mIGroupControllerPresenter.setAction(action);
                }
            }
        }

        @Override
        public void onStartTrackingTouch(DimSeekBar seekBar) {
            if (mIGroupControllerPresenter != null) {
                IGroupControllerPresenter.Action action = new IGroupControllerPresenter.Action();
                action.actionType = IGroupControllerPresenter.Action.ActionType.StartDim;
                mIGroupControllerPresenter.setAction(action);
            }
        }

        @Override
        public void onStopTrackingTouch(DimSeekBar seekBar) {
            if (mIGroupControllerPresenter != null) {
                IGroupControllerPresenter.Action action = new IGroupControllerPresenter.Action();
                action.actionType = IGroupControllerPresenter.Action.ActionType.StopDim;
                mIGroupControllerPresenter.setAction(action);

                // The same Action instance is reused for SaveState by changing only its type after
                // the StopDim call.
                action.actionType = IGroupControllerPresenter.Action.ActionType.SaveState;
                mIGroupControllerPresenter.setAction(action);
            }
        }

        @Override
        public void onInitialized() {
            // Pulls fresh status once the bar reports it is initialized, so the bar shows the
            // current data.
            updateStatus();
        }
    }
}
