/*
 * Common base for the player's screens. In onCreate it sets the subclass's layout, then shows or
 * hides the action bar and turns on the Up arrow. After creation it colours the status bar and
 * toolbar from the theme's primary colour, and one second later runs a hook unless the screen is
 * finishing. Up navigation starts the first resolvable parent class other than this one, then
 * closes the screen.
 */
package com.mivorio.dev614087.app993736;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;

/**
 * The base of every player screen: it sets the screen's content view, its action bar and title,
 * and Up navigation to the parent screen.
 */
public abstract class MivorioActivity extends AppCompatActivity {

    /**
     * Tells whether a screen uses a given style family, by the name of its theme.
     */
    public static class ActivityHelper {
        public boolean hasTheme(Activity activity, String token) {
            try {
                // Looks up the theme declared for this activity in the manifest, then its resource
                // entry name.
                int theme = activity.getPackageManager().getActivityInfo(activity.getComponentName(), 0).getThemeResource();
                // The name is lower-cased but the token is not, so only a lower-case token can
                // match. For example, "Theme_Dark" becomes "theme_dark", which contains "dark" but
                // not "Dark".
                return activity.getResources().getResourceEntryName(theme).toLowerCase(java.util.Locale.ROOT).contains(token);
            } catch (PackageManager.NameNotFoundException e) {
                return false;
            }
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Passes the application context rather than the activity.
        NetworkState.init(getApplicationContext());
        setContentView();
        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            if (isToolbarEnabled()) {
                // The arrow shows for any screen with a reachable parent, and for detail screens,
                // which only close on Up.
                actionBar.setDisplayHomeAsUpEnabled(isParentReachable() || isDetailActivity());
            } else {
                actionBar.hide();
            }
        }
    }

    /**
     * Once the screen's own onCreate is done, its controls get the theme's primary colour and the
     * delayed ad load is posted.
     */
    @Override
    protected void onPostCreate(Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);
        int swatchColor = ThemeUtils.resolveColor(this, R.attr.colorPrimary);
        // Status-bar colouring needs API 21 or later and a subclass that asks for it.
        if (getHandleCustomWindowColor() && Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            getWindow().setStatusBarColor(swatchColor);
        }
        // No text colour is worked out here, so the unknown value -1 is passed.
        onToolbarSwatchReady(swatchColor, -1);
        // Runs one second after creation and is skipped if the screen is closing by then.
        getWindow().getDecorView().postDelayed(new Runnable() {
            @Override
            public void run() {
                if (!isFinishing()) {
                    onDelayedAdLoad();
                }
            }
        }, 1000);
    }

    protected abstract void setContentView();

    protected abstract boolean isToolbarEnabled();

    protected abstract boolean getHandleCustomWindowColor();

    protected abstract String getActivityTypeForAnalytics();

    protected abstract String getActivityTitleForAnalytics();

    public abstract String[] getParentClassNamesArray();

    protected abstract boolean isParentReachable();

    protected abstract boolean isDetailActivity();

    /**
     * The first colour is the action bar's, the second its text colour; -1 means unknown.
     */
    protected abstract void onToolbarSwatchReady(int swatchColor, int textColor);

    public void onDelayedAdLoad() {
    }

    /**
     * Falls back to the window title when there is no support action bar.
     */
    protected void setToolbarTitle(int resId) {
        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            actionBar.setTitle(resId);
        } else {
            setTitle(resId);
        }
    }

    /**
     * The screens inflate their own menu and then return through here.
     */
    protected boolean onCreateOptionsMenu(MenuInflater inflater, Menu menu, boolean addCommonItems) {
        // Returns the framework's own default result.
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            navigateUp();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    /**
     * Starts the first parent screen that exists, other than this one; a detail screen, or one
     * without a parent, just closes.
     */
    private void navigateUp() {
        // Parent classes are tried only for non-detail screens with a reachable parent; in every
        // other case the screen just closes.
        if (isParentReachable() && !isDetailActivity()) {
            for (String className : getParentClassNamesArray()) {
                Intent parent = new Intent().setComponent(new ComponentName(this, className));
                // Skips this screen's own class and any class name that no installed activity
                // answers to.
                if (!className.equals(getClass().getName()) && parent.resolveActivity(getPackageManager()) != null) {
                    // With CLEAR_TOP, an existing instance of the parent in this task is brought
                    // forward, and the screens above it are closed.
                    startActivity(parent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP));
                    break;
                }
            }
        }
        // Runs whether or not a parent was started, so this screen always closes on Up.
        finish();
    }
}
