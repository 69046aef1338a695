/*
 * Checks that DetachingRecyclerView drops its adapter once it is removed from its parent. The view
 * is shown in a HomeActivity with a two-item adapter and then taken out of the content view, after
 * which getAdapter() must return null.
 */
package com.norridor.kumpulanlagureligiramadhan;

import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;

import android.app.Activity;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class DetachingRecyclerViewTest {

    @Test
    public void letsGoOfItsAdapterWhenDetached() {
        Activity activity = Robolectric.setupActivity(HomeActivity.class);
        DetachingRecyclerView view = new DetachingRecyclerView(activity);
        view.setLayoutManager(new LinearLayoutManager(activity));
        // A minimal adapter of two TextView rows, so the view has items to show while it is
        // attached.
        view.setAdapter(new RecyclerView.Adapter<RecyclerView.ViewHolder>() {
            @Override
            public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int type) {
                return new RecyclerView.ViewHolder(new TextView(parent.getContext())) { };
            }

            @Override
            public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
            }

            @Override
            public int getItemCount() {
                return 2;
            }
        });
        // Setting the view as the content view puts it in a window, so the removal below is a real
        // detach.
        activity.setContentView(view);
        assertNotNull(view.getAdapter());
        ((ViewGroup) view.getParent()).removeView(view);
        assertNull(view.getAdapter());
    }
}
