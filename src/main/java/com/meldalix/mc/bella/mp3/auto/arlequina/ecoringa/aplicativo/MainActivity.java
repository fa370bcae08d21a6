package com.meldalix.mc.bella.mp3.auto.arlequina.ecoringa.aplicativo;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;

/**
 * The app's start and every screen's parent (R.array.activity_000_classes): lists the playlist
 * screens by their titles and opens the one tapped.
 */
public class MainActivity extends AndromoActivity implements AdapterView.OnItemClickListener {
    /** The playlist screens, in the order listed. */
    static final Class<?>[] SCREENS = {
    };
    static final int[] TITLES = {
    };

    @Override
    public void onCreate(final Bundle bundle) {
        super.onCreate(bundle);
        this.setToolbarTitle(R.string.app_name);
        final String[] titles = new String[TITLES.length];
        for (int i = 0; i < titles.length; i++) {
            titles[i] = this.getString(TITLES[i]);
        }
        final ListView list = (ListView) this.findViewById(R.id.screens);
        list.setAdapter(new ArrayAdapter<String>(this, android.R.layout.simple_list_item_1, titles));
        list.setOnItemClickListener(this);
    }

    @Override
    public void onItemClick(final AdapterView<?> parent, final View view, final int position, final long id) {
        this.startActivity(new Intent(this, SCREENS[position]));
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
