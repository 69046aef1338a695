/*
 * Shows a plain list of screen titles and starts the activity at the tapped position. SCREENS and
 * TITLES are parallel arrays: the title at index i labels the activity class at index i. The
 * adapter's rows follow TITLES order.
 */
package com.norridor.kumpulanlagureligiramadhan;

import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;

/**
 * The app's start: lists the audio screens by their titles and opens the one tapped.
 */
public class HomeActivity extends AppCompatActivity implements AdapterView.OnItemClickListener {

    /**
     * This array must keep the same length and order as TITLES. onItemClick indexes it by row
     * position, so an extra title would throw ArrayIndexOutOfBoundsException, and a swapped entry
     * would open the wrong screen.
     */
    static final Class<?>[] SCREENS = {
            Audio305909.class,
            Audio305916.class,
            Audio305919.class,
            Audio305922.class,
            Audio305927.class,
            Audio305929.class,
            Audio305934.class,
            Audio305937.class,
            Audio305939.class,
            Audio305943.class,
            Audio305945.class,
            Audio305946.class,
    };

    static final int[] TITLES = {
            R.string.Audio305909_activity_title,
            R.string.Audio305916_activity_title,
            R.string.Audio305919_activity_title,
            R.string.Audio305922_activity_title,
            R.string.Audio305927_activity_title,
            R.string.Audio305929_activity_title,
            R.string.Audio305934_activity_title,
            R.string.Audio305937_activity_title,
            R.string.Audio305939_activity_title,
            R.string.Audio305943_activity_title,
            R.string.Audio305945_activity_title,
            R.string.Audio305946_activity_title,
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The titles are resolved once here, so the number of rows comes from TITLES.length.
        String[] titles = new String[TITLES.length];
        for (int i = 0; i < titles.length; i++) {
            titles[i] = getString(TITLES[i]);
        }
        ListView list = new ListView(this);
        list.setAdapter(new ArrayAdapter<>(this, android.R.layout.simple_list_item_1, titles));
        list.setOnItemClickListener(this);
        setContentView(list);
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        // The row position is used directly as the index into SCREENS.
        startActivity(new Intent(this, SCREENS[position]));
    }
}
