package com.alvavia.unifi.view.impl;

import android.content.Intent;
import android.os.Handler;
import android.os.Looper;
import android.support.annotation.NonNull;
import android.support.design.widget.NavigationView;
import android.support.v4.view.GravityCompat;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.app.ActionBar;
import android.support.v7.app.ActionBarDrawerToggle;
import android.support.v7.app.AppCompatActivity;
import android.view.MenuItem;

import com.alvavia.unifi.R;
import com.alvavia.unifi.presenter.utility.Log;
import com.alvavia.unifi.view.utility.DialogBuilder;

/**
 * The base of the app's screens: tells the presenters whether the screen is visible, sets up the action bar of a
 * sub screen (initView) or the navigation drawer of a top screen (initDrawer), starts the next screen and shows a
 * progress dialog that goes away by itself after a while.
 */
public class BaseActivity extends AppCompatActivity {

    private static final String TAG = "BaseActivity";
    private static final Handler mHandler = new Handler(Looper.getMainLooper());

    /** True between onResume and onPause. **/
    private boolean mVisibility = false;

    /** The drawer of a top screen, null on the other screens. **/
    private DrawerLayout mDrawerLayout;
    private NavigationView mNavigationView;
    private ActionBarDrawerToggle mDrawerToggle;
    /** The drawer item of this screen. **/
    private int mNavigationItemId;

    private DialogBuilder mProgressDialogBuilder;
    private final Runnable mProgressRunnable = new Runnable() {
        @Override
        public void run() {
            unloadProgress();
        }
    };

    @Override
    protected void onResume() {
        super.onResume();
        mVisibility = true;
    }

    @Override
    protected void onPause() {
        mVisibility = false;
        super.onPause();
    }

    @Override
    protected void onDestroy() {
        mHandler.removeCallbacks(mProgressRunnable);
        super.onDestroy();
    }

    public boolean getVisibility() {
        return mVisibility;
    }

    /**
     * Sets up the action bar of a screen without a drawer.
     * @param showBackButton whether the action bar shows the arrow that goes back
     */
    protected void initView(boolean showBackButton) {
        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            actionBar.setDisplayHomeAsUpEnabled(showBackButton);
        }
    }

    /**
     * Sets up the navigation drawer of a top screen, whose layout holds the drawer (R.id.drawer_layout) and its
     * navigation view (R.id.nav_view): the action bar's toggle opens it, its items open the app's top screens.
     * @param navigationItemId the drawer item of this screen, R.id.nav_...
     */
    protected void initDrawer(int navigationItemId) {
        mNavigationItemId = navigationItemId;

        mDrawerLayout = (DrawerLayout) findViewById(R.id.drawer_layout);
        mNavigationView = (NavigationView) findViewById(R.id.nav_view);
        mNavigationView.setNavigationItemSelectedListener(new NavigationView.OnNavigationItemSelectedListener() {
            @Override
            public boolean onNavigationItemSelected(@NonNull MenuItem item) {
                return openNavigationItem(item.getItemId());
            }
        });
        mNavigationView.setCheckedItem(navigationItemId);

        mDrawerToggle = new ActionBarDrawerToggle(this, mDrawerLayout,
                R.string.navigation_drawer_open, R.string.navigation_drawer_close);
        mDrawerLayout.addDrawerListener(mDrawerToggle);
        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            actionBar.setDisplayHomeAsUpEnabled(true);
        }
        mDrawerToggle.syncState();
    }

    /** The drawer's navigation view, null on a screen without a drawer. **/
    protected NavigationView getNavigationView() {
        return mNavigationView;
    }

    private boolean openNavigationItem(int id) {
        mDrawerLayout.closeDrawer(GravityCompat.START);
        if (id == mNavigationItemId) {
            return true;
        }

        Intent intent = new Intent();
        switch (id) {
            case R.id.nav_lights:
                intent.setClass(this, DevicesActivity.class);
                intent.putExtra("without_splash", true);
                break;
            case R.id.nav_groups:
                intent.setClass(this, GroupsActivity.class);
                break;
            case R.id.nav_energy:
                intent.setClass(this, EnergyActivity.class);
                break;
            case R.id.nav_energy_group:
                intent.setClass(this, EnergyGroupActivity.class);
                break;
            case R.id.nav_about:
                intent.setClass(this, AboutActivity.class);
                break;
            default:
                Log.w(TAG, "openNavigationItem(), unknown item " + id);
                return false;
        }

        // A top screen replaces the other one.
        startActivity(intent);
        finish();
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (mDrawerToggle != null && mDrawerToggle.onOptionsItemSelected(item)) {
            return true;
        }
        if (item.getItemId() == android.R.id.home) {
            onBackPressed();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    /**
     * Starts the next screen.
     * @param intent the intent with the extras for the next screen
     * @param activityClass the next screen
     */
    public void goNextActivity(Intent intent, Class<?> activityClass) {
        intent.setClass(this, activityClass);
        startActivity(intent);
    }

    /**
     * Shows the progress dialog, which goes away after the timeout unless unloadProgress is called before.
     * @param timeout in milliseconds
     */
    protected void loadProgress(int timeout) {
        mHandler.removeCallbacks(mProgressRunnable);
        if (mProgressDialogBuilder != null) {
            mProgressDialogBuilder.dismissDialog();
        }
        mProgressDialogBuilder = DialogBuilder.newInstance(getFragmentManager(),
                new DialogBuilder.DialogParameter(DialogBuilder.DialogType.Progress));
        mHandler.postDelayed(mProgressRunnable, timeout);
    }

    /** Takes the progress dialog away, then calls onProgressUnloaded. **/
    protected void unloadProgress() {
        mHandler.removeCallbacks(mProgressRunnable);
        if (mProgressDialogBuilder != null) {
            mProgressDialogBuilder.dismissDialog();
            mProgressDialogBuilder = null;
            onProgressUnloaded();
        }
    }

    /** Called when the progress dialog has gone away. **/
    protected void onProgressUnloaded() {
    }
}
