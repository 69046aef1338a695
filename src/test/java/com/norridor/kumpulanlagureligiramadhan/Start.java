package com.norridor.kumpulanlagureligiramadhan;

import android.view.ViewGroup;
import android.widget.ListView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/**
 * Starts the app's launcher in Robolectric, Android's stand-in here, and prints what it shows.
 * Run it with: mvn -B -ntp test -Dtest=Start
 */
@RunWith(RobolectricTestRunner.class)
public class Start {

    @Test
    public void start() {
        HomeActivity home = Robolectric.setupActivity(HomeActivity.class);
        ListView list = (ListView) ((ViewGroup) home.findViewById(android.R.id.content)).getChildAt(0);
        System.out.println("== " + home.getTitle() + " ==");
        for (int i = 0; i < list.getCount(); i++) {
            System.out.println((i + 1) + ". " + list.getItemAtPosition(i));
        }
    }
}
