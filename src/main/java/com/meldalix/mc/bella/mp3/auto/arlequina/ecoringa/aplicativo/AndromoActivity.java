package com.meldalix.mc.bella.mp3.auto.arlequina.ecoringa.aplicativo;

import android.app.Activity;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.util.Log;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;

/**
 * Base of every screen: sets the content view through the setContentView() hook, makes the
 * toolbar the action bar, offers Up to the parent named by getParentClassNamesArray and tells the
 * subclass the toolbar's colours and when the delayed ad load is due.
 */
public abstract class AndromoActivity extends AppCompatActivity {
    private static final String TAG = "AndromoActivity";

    /** Decides whether a screen's parent activity can be reached for Up navigation. */
    public static class ParentChecker {
        public boolean isReachable(final AndromoActivity activity, final String flavor) {
            return activity.getParentClass() != null;
        }
    }

    @Override
    protected void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        this.setContentView();
        if (this.isToolbarEnabled()) {
            final Toolbar toolbar = (Toolbar) this.findViewById(R.id.toolbar);
            if (toolbar != null) {
                this.setSupportActionBar(toolbar);
            }
        }
        final ActionBar actionBar = this.getSupportActionBar();
        if (actionBar != null && this.isParentReachable()) {
            actionBar.setDisplayHomeAsUpEnabled(true);
        }
        AdManager.scheduleDelayedLoad(this);
    }

    /** The subclass has its views by now: tell it the toolbar's colours (-1 = none). */
    @Override
    protected void onPostCreate(final Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);
        int toolbarColor = -1;
        int textColor = -1;
        if (this.isToolbarEnabled()) {
            if (this.findViewById(R.id.toolbar) != null) {
                toolbarColor = ThemeUtils.resolveColor(this, R.attr.colorPrimary);
                final int themeRes = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
                if (themeRes != 0) {
                    textColor = ThemeUtils.getPrimaryTextColor(ThemeUtils.createThemedContext(this, themeRes));
                }
            }
        }
        if (toolbarColor != -1 && this.getHandleCustomWindowColor() && Build.VERSION.SDK_INT >= 21) {
            this.getWindow().setStatusBarColor(toolbarColor);
        }
        this.onToolbarSwatchReady(toolbarColor, textColor);
    }

    @Override
    protected void onStart() {
        super.onStart();
        Log.i(TAG, "screen view: " + this.getActivityTypeForAnalytics() + " / " + this.getActivityTitleForAnalytics());
    }

    /** The subclass sets its layout here; onCreate calls it before the subclass looks up its views. */
    protected abstract void setContentView();

    public void setToolbarTitle(final int titleRes) {
        this.setTitle(titleRes);
        final ActionBar actionBar = this.getSupportActionBar();
        if (actionBar != null) {
            actionBar.setTitle(titleRes);
        }
    }

    /** Called by a subclass that has inflated its own menu into this one. */
    public boolean onCreateOptionsMenu(final MenuInflater menuInflater, final Menu menu, final boolean inflateDefaults) {
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(final MenuItem item) {
        if (item.getItemId() == android.R.id.home && this.isParentReachable()) {
            this.navigateToParent();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    /** A detail screen goes back to where it came from; any other starts its parent on top of the task. */
    private void navigateToParent() {
        if (!this.isDetailActivity()) {
            final Intent intent = new Intent(this, this.getParentClass());
            intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
            this.startActivity(intent);
        }
        this.finish();
    }

    Class<? extends Activity> getParentClass() {
        final String[] names = this.getParentClassNamesArray();
        if (names != null) {
            for (final String name : names) {
                try {
                    return Class.forName(name).asSubclass(Activity.class);
                } catch (ClassNotFoundException | ClassCastException e) {
                    Log.w(TAG, "parent not found: " + name);
                }
            }
        }
        return null;
    }

    /** The ad stand-in calls this once the screen exists. */
    public void onDelayedAdLoad() {
    }

    protected void onToolbarSwatchReady(final int toolbarColor, final int textColor) {
    }

    protected abstract String getActivityTitleForAnalytics();

    protected abstract String getActivityTypeForAnalytics();

    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    public String[] getParentClassNamesArray() {
        return null;
    }

    protected boolean isDetailActivity() {
        return false;
    }

    protected boolean isParentReachable() {
        return false;
    }

    protected boolean isToolbarEnabled() {
        return true;
    }
}
