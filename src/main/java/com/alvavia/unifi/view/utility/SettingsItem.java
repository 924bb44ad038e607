/*
 * Builds a settings row entirely in code: a vertical layout holding a horizontal row (title,
 * content, icon, operation button, switcher) and a thin bottom line. A row click is dispatched by
 * mode: editable content takes focus, a visible switcher toggles, and otherwise the content is
 * reported as a selection. All events go to the single ISettingsItemOperation set with
 * setOperation; with none set they are dropped. setSwitcher changes the switch without reporting
 * it, using the mSettingSwitcher flag.
 */
package com.alvavia.unifi.view.utility;

import android.content.Context;
import android.content.res.TypedArray;
import android.support.v4.content.ContextCompat;
import android.support.v7.widget.SwitchCompat;
import android.text.InputType;
import android.text.method.ArrowKeyMovementMethod;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.alvavia.unifi.R;

/**
 * A row of a settings screen: a title (android:title in the layout, or setTitle) and its content, with a bottom line.
 * The content is text, or an editable field once it has a hint (the name); a row can also show an icon, a switcher
 * or an operation button (a firmware upgrade). A click on a plain row selects it. The screen hears of it all through
 * ISettingsItemOperation.
 */
public class SettingsItem extends LinearLayout {

    /**
     * Each callback that concerns the item itself passes it along, so one listener can serve
     * several rows. onSwitcherChecked fires only for changes not made through setSwitcher.
     */
    public interface ISettingsItemOperation {
        void onSwitcherChecked(boolean isChecked, SettingsItem settingsItem);

        void onSelectionSelected(String content, SettingsItem settingsItem);

        void onOperated();

        void onFocusChanged(boolean hasFocus);
    }

    /**
     * Both sizes are in dp and scaled by density in setup; at density 2.0, for example, the
     * padding is 32 px and the minimum row height 112 px.
     */
    private static final int PADDING_DP = 16;
    private static final int ROW_HEIGHT_DP = 56;

    private TextView mTitle;
    private EditText mContent;
    private ImageView mIcon;
    private SwitchCompat mSwitcher;
    private Button mOperation;
    private View mBottomLine;

    private ISettingsItemOperation mISettingsItemOperation;
    /**
     * Set to true only by setContentHint and not set back anywhere here; it decides what a row
     * click does.
     */
    private boolean mEditable = false;
    /** True while the code, not the user, sets the switcher. **/
    private boolean mSettingSwitcher = false;

    public SettingsItem(Context context) {
        super(context);
        setup(context, null);
    }

    public SettingsItem(Context context, AttributeSet attrs) {
        super(context, attrs);
        setup(context, attrs);
    }

    public SettingsItem(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        setup(context, attrs);
    }

    /**
     * Called by every constructor. attrs is null from the code-only constructor, which skips the
     * title lookup.
     */
    private void setup(Context context, AttributeSet attrs) {
        setOrientation(VERTICAL);
        float density = getResources().getDisplayMetrics().density;
        int padding = (int) (PADDING_DP * density);

        LinearLayout row = new LinearLayout(context);
        row.setOrientation(HORIZONTAL);
        row.setGravity(Gravity.CENTER_VERTICAL);
        row.setMinimumHeight((int) (ROW_HEIGHT_DP * density));
        row.setPadding(padding, 0, padding, 0);
        addView(row, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));

        mTitle = new TextView(context);
        mTitle.setTextSize(TypedValue.COMPLEX_UNIT_SP, 16);
        mTitle.setTextColor(ContextCompat.getColor(context, R.color.colorDevicesConnectedText));
        // Title and content each get width 0 and weight 1, so they split equally the space left
        // after the icon, button and switcher.
        row.addView(mTitle, new LayoutParams(0, LayoutParams.WRAP_CONTENT, 1.0f));

        mContent = new EditText(context);
        mContent.setBackground(null);
        mContent.setGravity(Gravity.END | Gravity.CENTER_VERTICAL);
        mContent.setTextSize(TypedValue.COMPLEX_UNIT_SP, 16);
        mContent.setTextColor(ContextCompat.getColor(context, R.color.colorTextGray));
        mContent.setSingleLine(true);
        // Plain text until it has a hint: the row, not the field, takes the touches.
        mContent.setKeyListener(null);
        mContent.setMovementMethod(null);
        mContent.setFocusable(false);
        mContent.setClickable(false);
        mContent.setLongClickable(false);
        row.addView(mContent, new LayoutParams(0, LayoutParams.WRAP_CONTENT, 1.0f));

        mIcon = new ImageView(context);
        mIcon.setVisibility(GONE);
        row.addView(mIcon, new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT));

        // The button always reads as the upgrade label; setOperationVisibility decides whether it
        // shows.
        mOperation = new Button(context);
        mOperation.setText(R.string.settings_item_upgrade);
        mOperation.setVisibility(GONE);
        mOperation.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                if (mISettingsItemOperation != null) {
                    mISettingsItemOperation.onOperated();
                }
            }
        });
        row.addView(mOperation, new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT));

        mSwitcher = new SwitchCompat(context);
        mSwitcher.setVisibility(GONE);
        mSwitcher.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                // The flag separates setChecked calls made by setSwitcher from user toggles, so
                // only user toggles reach the screen.
                if (!mSettingSwitcher && mISettingsItemOperation != null) {
                    mISettingsItemOperation.onSwitcherChecked(isChecked, SettingsItem.this);
                }
            }
        });
        row.addView(mSwitcher, new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT));

        mBottomLine = new View(context);
        mBottomLine.setBackgroundColor(ContextCompat.getColor(context, R.color.colorSeparator));
        // Line height is the density rounded down, with a minimum of 1 px; density 0.75 gives 1 px
        // and 2.625 gives 2 px.
        addView(mBottomLine, new LayoutParams(LayoutParams.MATCH_PARENT, Math.max(1, (int) density)));

        row.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                // The order of the checks matters: an editable row focuses its field even when a
                // switcher is also visible.
                if (mEditable) {
                    mContent.requestFocus();
                } else if (mSwitcher.getVisibility() == VISIBLE) {
                    // toggle runs with mSettingSwitcher false, so tapping the row reports like
                    // tapping the switch itself.
                    mSwitcher.toggle();
                } else if (mISettingsItemOperation != null) {
                    mISettingsItemOperation.onSelectionSelected(getContent(), SettingsItem.this);
                }
            }
        });

        if (attrs != null) {
            // Only android:title is read; if the attribute is missing, the title stays empty.
            TypedArray a = context.obtainStyledAttributes(attrs, new int[]{android.R.attr.title});
            CharSequence title = a.getText(0);
            if (title != null) {
                mTitle.setText(title);
            }
            // The TypedArray from obtainStyledAttributes is recycled once the title is read.
            a.recycle();
        }
    }

    public void setOperation(ISettingsItemOperation iSettingsItemOperation) {
        mISettingsItemOperation = iSettingsItemOperation;
    }

    public void setTitle(String title) {
        mTitle.setText(title);
    }

    public void setContent(String content) {
        mContent.setText(content);
    }

    public String getContent() {
        return mContent.getText().toString();
    }

    /** Makes the content an editable field, with the hint shown while it is empty. **/
    public void setContentHint(String hint) {
        // The hint is updated on every call, but the field is converted only the first time, so
        // its listeners are not added twice.
        mContent.setHint(hint);
        if (mEditable) {
            return;
        }
        mEditable = true;
        mContent.setInputType(InputType.TYPE_CLASS_TEXT);
        mContent.setMovementMethod(ArrowKeyMovementMethod.getInstance());
        mContent.setImeOptions(EditorInfo.IME_ACTION_DONE);
        mContent.setFocusable(true);
        mContent.setFocusableInTouchMode(true);
        mContent.setClickable(true);
        mContent.setLongClickable(true);
        mContent.setOnFocusChangeListener(new OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                if (mISettingsItemOperation != null) {
                    mISettingsItemOperation.onFocusChanged(hasFocus);
                }
            }
        });
        mContent.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                if (actionId == EditorInfo.IME_ACTION_DONE) {
                    // Clearing focus on Done fires the focus listener, so Done reaches the screen
                    // as onFocusChanged(false).
                    mContent.clearFocus();
                    return true;
                }
                return false;
            }
        });
    }

    /** Shows an icon beside the content, such as the Wi-Fi signal. **/
    public void setIcon(int drawableId) {
        mIcon.setImageResource(drawableId);
        mIcon.setVisibility(VISIBLE);
    }

    /** Shows the switcher, set without telling the screen. **/
    public void setSwitcher(boolean on) {
        mSwitcher.setVisibility(VISIBLE);
        // setChecked calls the listener synchronously, and only when the state actually changes;
        // the flag is raised around it so the listener stays quiet.
        mSettingSwitcher = true;
        mSwitcher.setChecked(on);
        mSettingSwitcher = false;
    }

    public boolean getSwitcher() {
        return mSwitcher.isChecked();
    }

    public void setOperationVisibility(boolean visible) {
        // GONE rather than INVISIBLE gives the button's space back to the title and content.
        mOperation.setVisibility(visible ? VISIBLE : GONE);
    }

    public void setOperationColor(int colorId) {
        // Takes a color resource id, which is resolved here, not a color value.
        mOperation.setTextColor(ContextCompat.getColor(getContext(), colorId));
    }

    public void setBottomLineVisibility(boolean visible) {
        mBottomLine.setVisibility(visible ? VISIBLE : GONE);
    }
}
