/*
 * Shows the selected site as a collapsed row that expands into a list of sites, and covers it with
 * a progress dialog while a connection loads. setup inflates the layout, applies the XML
 * attributes to the SiteItem row, and gives a GenericAdapterView and the ListView to SiteHelper.
 * setMode switches between the collapsed ItemMode and the expanded FullMode, showing or hiding the
 * background and the list together. loading, cancelLoading, onTimeUp and setVisibility share
 * mVisibility, mShowLoading, mDialogBuilder and mLoadingRunnable, so a loading request made while
 * hidden waits until setVisibility(true).
 */
package com.alvavia.unifi.view.utility;

import android.app.Activity;
import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.drawable.Drawable;
import android.os.Handler;
import android.os.Looper;
import android.support.v4.content.ContextCompat;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.alvavia.unifi.R;
import com.alvavia.unifi.presenter.connection.ConnectionPoint;
import com.alvavia.unifi.presenter.utility.SiteHelper;
import com.alvavia.unifi.presenter.utility.TimerRunnable;
import com.alvavia.unifi.view.interfaces.IGenericAdapterView;

/**
 * Implements ITimerRegistration so that the TimerRunnable built in loading can reach onTimeUp,
 * which closes the progress dialog.
 */
public class ConnectionPointSwitcher extends FrameLayout implements TimerRunnable.ITimerRegistration {

    //////////////////////////////////////////////////////////////////////////////////////////////
    // Parameters
    //////////////////////////////////////////////////////////////////////////////////////////////

    private enum SwitcherMode {
        ItemMode,
        FullMode
    }

    public interface ISiteSelectorUser {
         void onClick(SiteHelper.SiteInfo siteInfo);
    }

    /**
     * One main-thread handler is shared by every instance. Each instance removes only its own
     * runnable, by identity, so instances don't cancel each other's timers.
     */
    private static final Handler mHandler = new Handler(Looper.getMainLooper());
    /**
     * Milliseconds: 10 * 1000 = 10 000, so a progress dialog stays up for at most ten seconds
     * unless it is cancelled sooner.
     */
    private static final int LOADING_TIMER = 10 * 1000;


    //////////////////////////////////////////////////////////////////////////////////////////////
    // Components
    //////////////////////////////////////////////////////////////////////////////////////////////

    private SiteItem mSiteItem;
    private LinearLayout mBackground;
    private LinearLayout mSiteBackground;
    private ListView mListView;

    private Context mContext;
    /**
     * Starts collapsed, which matches setup hiding mBackground and mListView.
     */
    private SwitcherMode mSwitcherMode = SwitcherMode.ItemMode;
    private SiteHelper.SiteInfo mSiteInfo;
    private SiteHelper mSiteHelper;
    private ISiteSelectorUser mISiteSelectorUser;

    private GenericAdapterView mGenericAdapterView;
    /**
     * Set only by setVisibility(boolean). While false, loading() records its request in
     * mShowLoading and returns without showing a dialog.
     */
    private boolean mVisibility = false;
    private boolean mShowLoading = false;
    private boolean mDisableClick = false;

    private DialogBuilder mDialogBuilder;
    private DialogBuilder.DialogType mDialogType;
    private TimerRunnable mLoadingRunnable;


    //////////////////////////////////////////////////////////////////////////////////////////////
    // Constructor
    //////////////////////////////////////////////////////////////////////////////////////////////

    public ConnectionPointSwitcher(Context context) {
        super(context);
        setup(context, null);
    }

    public ConnectionPointSwitcher(Context context, AttributeSet attrs) {
        super(context, attrs);
        setup(context, attrs);
    }

    public ConnectionPointSwitcher(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        setup(context, attrs);
    }

    private void setup(Context context, AttributeSet attrs) {
        mContext = context;
        // Inflates straight into this FrameLayout, so every findViewById below searches the
        // inflated children.
        inflate(mContext, R.layout.view_connection_point_switcher, this);

        mSiteItem = (SiteItem)findViewById(R.id.siteItem);

        mBackground = (LinearLayout)findViewById(R.id.backgroundLinearLayout);
        // Tapping the background always toggles the mode, even when mDisableClick is set.
        mBackground.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                setMode();
            }
        });
        mBackground.setVisibility(GONE);

        mSiteBackground = (LinearLayout)findViewById(R.id.siteBackgroundLinearLayout);
        mSiteBackground.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                // Only the site row honours setDisableClick, so a disabled switcher can't be
                // opened from the row.
                if (!mDisableClick) {
                    setMode();
                }
            }
        });

        mListView = (ListView)findViewById(R.id.listView);
        mListView.setVisibility(GONE);

        // SiteHelper receives this switcher along with the context.
        mSiteHelper = new SiteHelper(mContext, this);

        if (attrs != null) {
            TypedArray arrayAttr = getContext().obtainStyledAttributes(attrs, R.styleable.ConnectionPointSwitcher);
            for (int i = 0; i < arrayAttr.getIndexCount(); i++) {
                int attrIndex = arrayAttr.getIndex(i);
                // Styleable indices: 0 = direction, 1 = site name, 2 = icon
                switch (attrIndex) {
                    case 1:
                        CharSequence siteName = arrayAttr.getText(attrIndex);
                        if (mSiteItem != null) {
                            mSiteItem.setSite(siteName.toString());
                        }
                        break;
                    case 2:
                        Drawable icon = arrayAttr.getDrawable(attrIndex);
                        if (mSiteItem != null) {
                            mSiteItem.setIcon(icon);
                        }
                        break;
                    case 0:
                        Drawable direction = arrayAttr.getDrawable(attrIndex);
                        if (mSiteItem != null) {
                            mSiteItem.setDirection(direction);
                        }
                        break;
                    default:
                        break;
                }
            }
            // The TypedArray must be recycled after reading. Each attribute above is applied only
            // if it appears in XML, because getIndexCount covers only the attributes that were
            // set.
            arrayAttr.recycle();
        }

        mGenericAdapterView = new GenericAdapterView();
        // Built after the attributes are read. From here on, SiteHelper holds the adapter view
        // that draws each list row.
        mSiteHelper.setAdapter(mGenericAdapterView, mListView);
    }


    //////////////////////////////////////////////////////////////////////////////////////////////
    // Methods
    //////////////////////////////////////////////////////////////////////////////////////////////

    public void setSiteInfo(final SiteHelper.SiteInfo siteInfo) {
        // The posted runnable reads the field, not the parameter. If two calls happen before it
        // runs, each run shows the newest site.
        mSiteInfo = siteInfo;
        // Posting to the main looper lets callers on any thread update the row's views.
        mHandler.post(new Runnable() {
            @Override
            public void run() {
                mSiteItem.setSite(mSiteInfo.mName);
                ConnectionPoint connectionPoint = mSiteInfo.mConnectionPoint;
                switch (connectionPoint) {
                    case Lan:
                        mSiteItem.setIcon(ContextCompat.getDrawable(mContext, R.drawable.btn_login_lan));
                        break;
                    case Controller:
                        mSiteItem.setIcon(ContextCompat.getDrawable(mContext, R.drawable.btn_login_controller_online));
                        break;
                    // A ConnectionPoint other than Lan or Controller keeps whatever icon the row
                    // already shows.
                    default:
                        break;
                }
            }
        });
    }

    public void setSite() {
        mSiteHelper.setSite();
    }

    /**
     * Cancels the timer and dialog before releasing SiteHelper, so no delayed callback runs
     * against a destroyed switcher.
     */
    public void destroy() {
        cancelLoading();
        if (mSiteHelper != null) {
            mSiteHelper.destroy();
        }
    }

    public void clickItem(SiteHelper.SiteInfo siteInfo) {
        // Ignored unless there is both a site and a listener. Because setMode toggles, a pick made
        // from the expanded list collapses it again.
        if (siteInfo != null && mISiteSelectorUser != null) {
            mISiteSelectorUser.onClick(siteInfo);
            setMode();
        }
    }

    public void setISiteSelectorUser(ISiteSelectorUser iSiteSelectorUser) {
        mISiteSelectorUser = iSiteSelectorUser;
    }

    public void setMode() {
        // Switches between the two modes. Collapsing or expanding both clears any delete mode, so
        // a delete button shown on a row does not survive the list closing.
        switch (mSwitcherMode) {
            case ItemMode:
                mSwitcherMode = SwitcherMode.FullMode;

                mBackground.setVisibility(VISIBLE);
                mBackground.setOnClickListener(new OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        setMode();
                    }
                });

                mListView.setVisibility(VISIBLE);
                // The arrow icon shows the action that is available: collapse while open, expand
                // while closed.
                mSiteItem.setDirection(ContextCompat.getDrawable(mContext, R.drawable.ic_collapse));
                break;
            case FullMode:
                mSwitcherMode = SwitcherMode.ItemMode;
                mBackground.setVisibility(GONE);
                mListView.setVisibility(GONE);
                mSiteItem.setDirection(ContextCompat.getDrawable(mContext, R.drawable.ic_expanded));
                break;
            default:
                break;
        }

        if (mSiteHelper != null) {
            mSiteHelper.clearDeleteMode();
        }
    }

    public void setDisableClick(boolean disableClick) {
        mDisableClick = disableClick;
        // Passes the flag down so the SiteItem row's own click handling matches mSiteBackground's.
        mSiteItem.setDisableClick(disableClick);
    }

    public void refreshConnectionPoints() {
        mSiteHelper.refreshSites();
    }

    public void loading() {
        if (!mVisibility) {
            mShowLoading = true;
            return;
        }

        cancelLoading();
        // Precondition: the registered ISiteSelectorUser must be an Activity, because its fragment
        // manager hosts the progress dialog. Any earlier dialog and timer are cancelled first, so
        // only one dialog is ever tracked.
        mDialogBuilder = DialogBuilder.newInstance(((Activity)mISiteSelectorUser).getFragmentManager(), new DialogBuilder.DialogParameter(DialogBuilder.DialogType.Progress));
        mDialogType = DialogBuilder.DialogType.Progress;

        mLoadingRunnable = new TimerRunnable(this);
        // Runs once after LOADING_TIMER, unless cancelLoading removes it first.
        mHandler.postDelayed(mLoadingRunnable, LOADING_TIMER);
    }

    public void cancelLoading() {
        // Idempotent: each field is checked and then nulled, so repeated calls, from onTimeUp,
        // destroy or a hide, do nothing more.
        if (mLoadingRunnable != null) {
            mHandler.removeCallbacks(mLoadingRunnable);
            mLoadingRunnable = null;
        }

        if (mDialogBuilder != null) {
            mDialogBuilder.dismissDialog();
            mDialogBuilder = null;
        }
    }

    @Override
    public void onTimeUp() {
        cancelLoading();
    }

    /**
     * Overloads View.setVisibility(int) and does not change this view's own visibility. A request
     * stored while hidden is replayed once and then cleared. Hiding closes any dialog that is
     * showing.
     */
    public void setVisibility(boolean visible) {
        mSiteHelper.setVisibility(visible);
        mVisibility = visible;
        if (mVisibility) {
            if (mShowLoading) {
                loading();
                mShowLoading = false;
            }
        } else {
            cancelLoading();
        }
    }


    //////////////////////////////////////////////////////////////////////////////////////////////
    // Generic Adapter
    //////////////////////////////////////////////////////////////////////////////////////////////

    private class GenericAdapterView implements IGenericAdapterView {

        @Override
        public View getView(ViewGroup parent, View convertView, Object object) {
            final SiteHelper.SiteInfo siteInfo = (SiteHelper.SiteInfo)object;
            View view = LayoutInflater.from(mContext).inflate(R.layout.view_site_list_item, parent, false);

            ImageView iconImageView = (ImageView)view.findViewById(R.id.iconImageView);
            // A site's icon is online only when its name equals the current mSiteInfo name. For
            // example, with "Office" selected, an "Office" Lan row gets btn_login_lan and a "Home"
            // Lan row gets btn_login_lan_offline. A None row shows the add icon.
            if (siteInfo.mConnectionPoint == ConnectionPoint.Lan) {
                if (mSiteInfo != null) {
                    iconImageView.setImageResource(siteInfo.mName.equals(mSiteInfo.mName) ? R.drawable.btn_login_lan : R.drawable.btn_login_lan_offline);
                } else {
                    iconImageView.setImageResource(R.drawable.btn_login_lan_offline);
                }
            } else if (siteInfo.mConnectionPoint == ConnectionPoint.Controller) {
                if (mSiteInfo != null) {
                    iconImageView.setImageResource(siteInfo.mName.equals(mSiteInfo.mName) ? R.drawable.btn_login_controller_online : R.drawable.btn_login_controller_offline);
                } else {
                    iconImageView.setImageResource(R.drawable.btn_login_controller_offline);
                }
            } else if (siteInfo.mConnectionPoint == ConnectionPoint.None) {
                iconImageView.setImageResource(R.drawable.ic_add);
            }

            TextView siteItemTextView = (TextView)view.findViewById(R.id.siteTextView);
            siteItemTextView.setText(siteInfo.mName);

            // Text colour follows the same name match: azure for the current site, purple grey for
            // the others, and always purple grey for a None row.
            if (siteInfo.mConnectionPoint == ConnectionPoint.None) {
                siteItemTextView.setTextColor(ContextCompat.getColor(mContext, R.color.colorPurpleGrey));
            } else {
                if (mSiteInfo != null) {
                    siteItemTextView.setTextColor(siteInfo.mName.equals(mSiteInfo.mName) ? ContextCompat.getColor(mContext, R.color.colorTextAzure) :
                            ContextCompat.getColor(mContext, R.color.colorPurpleGrey));
                } else {
                    siteItemTextView.setTextColor(ContextCompat.getColor(mContext, R.color.colorPurpleGrey));
                }
            }

            ImageView directionImageView = (ImageView)view.findViewById(R.id.directionImageView);
            directionImageView.setVisibility(View.GONE);

            Button deleteButton = (Button)view.findViewById(R.id.deleteButton);
            // Each row's delete button follows its SiteInfo's mDeleteMode. The listener captures
            // this row's siteInfo, so a tap deletes exactly that site.
            deleteButton.setVisibility(siteInfo.mDeleteMode ? VISIBLE : GONE);
            deleteButton.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (mSiteHelper != null) {
                        mSiteHelper.deleteControllerSite(siteInfo);
                    }
                }
            });

            ImageView separatorThin = (ImageView) view.findViewById(R.id.separatorThin);
            ImageView separatorThick = (ImageView) view.findViewById(R.id.separatorThick);
            // Thin separator: shown for Controller rows, hidden for None and Lan. Thick separator:
            // shown only for Lan rows.
            separatorThin.setVisibility(siteInfo.mConnectionPoint == ConnectionPoint.None || siteInfo.mConnectionPoint == ConnectionPoint.Lan ? GONE : VISIBLE);
            separatorThick.setVisibility(siteInfo.mConnectionPoint != ConnectionPoint.None && siteInfo.mConnectionPoint == ConnectionPoint.Lan ? VISIBLE : GONE);
            return view;
        }
    }
}
