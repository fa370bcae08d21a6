/*
 * Builds the launcher list from the activities declared in the app's own package. onCreate asks
 * PackageManager for them, keeps each one other than this activity whose class loads, and shows
 * their labels in a ListView. The screens list and the adapter's titles are filled in the same
 * loop, so a row's position indexes both, and onItemClick relies on that to start the chosen class
 * by name.
 */
package com.meldalix.mc.bella.mp3.auto.arlequina.ecoringa.aplicativo;

import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import java.util.ArrayList;
import java.util.List;

/**
 * The app's start and every screen's parent (R.array.activity_000_classes): lists the playlist
 * screens that the manifest declares and this build holds, by their titles, and opens the one
 * tapped.
 */
public class MainActivity extends AndromoActivity implements AdapterView.OnItemClickListener {
    /**
     * Class names of the listed screens, in the same order as the rows shown.
     */
    private final List<String> screens = new ArrayList<String>();

    @Override
    public void onCreate(final Bundle bundle) {
        super.onCreate(bundle);
        this.setToolbarTitle(R.string.app_name);
        final List<String> titles = new ArrayList<String>();
        final PackageManager packageManager = this.getPackageManager();
        try {
            for (final ActivityInfo info : packageManager.getPackageInfo(this.getPackageName(), PackageManager.GET_ACTIVITIES).activities) {
                // Skips this launcher itself and any declared activity whose class is absent from
                // this build.
                if (!info.name.equals(this.getClass().getName()) && this.isInBuild(info.name)) {
                    this.screens.add(info.name);
                    titles.add(info.loadLabel(packageManager).toString());
                }
            }
        } catch (PackageManager.NameNotFoundException e) {
            // A failed lookup of the app's own package is rethrown unchecked, which ends onCreate.
            throw new IllegalStateException(e);
        }
        final ListView list = (ListView) this.findViewById(R.id.screens);
        list.setAdapter(new ArrayAdapter<String>(this, android.R.layout.simple_list_item_1, titles));
        list.setOnItemClickListener(this);
    }

    /**
     * True when the class can be loaded; Class.forName also runs the class's static initialisers.
     */
    private boolean isInBuild(final String className) {
        try {
            Class.forName(className);
            return true;
        } catch (ClassNotFoundException e) {
            return false;
        }
    }

    @Override
    public void onItemClick(final AdapterView<?> parent, final View view, final int position, final long id) {
        // position comes from the adapter built over titles, so it indexes screens directly.
        this.startActivity(new Intent().setClassName(this, this.screens.get(position)));
    }

    @Override
    protected void setContentView() {
        this.setContentView(R.layout.launcher);
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return this.getString(R.string.app_name);
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Launcher";
    }
}
