/*
 * Opens HomeActivity and checks its list. There must be one row per SCREENS entry, each row must
 * show the TITLES string at the same index, and clicking row i must start the activity class
 * SCREENS[i].
 */
package com.norridor.kumpulanlagureligiramadhan;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.ViewGroup;
import android.widget.ListView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class HomeActivityTest {

    @Test
    public void listsTheScreensByTitleAndOpensTheTappedOne() {
        HomeActivity home = Robolectric.setupActivity(HomeActivity.class);
        // The list is the first child of the content frame.
        ListView list = (ListView) ((ViewGroup) home.findViewById(android.R.id.content)).getChildAt(0);
        assertEquals(HomeActivity.SCREENS.length, list.getCount());
        for (int i = 0; i < list.getCount(); i++) {
            assertEquals(home.getString(HomeActivity.TITLES[i]), list.getItemAtPosition(i));
            // A null view is passed; the position and id are both i.
            list.performItemClick(null, i, i);
            Intent started = shadowOf(home).getNextStartedActivity();
            assertEquals(HomeActivity.SCREENS[i].getName(), started.getComponent().getClassName());
        }
    }
}
