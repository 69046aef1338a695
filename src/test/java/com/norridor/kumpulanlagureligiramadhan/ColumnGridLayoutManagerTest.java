/*
 * Checks how ColumnGridLayoutManager picks its span count when it is attached to a RecyclerView.
 * Under the app's theme, a list of a given width gets the column count whose width is closest to a
 * third of the reference width. The count stays at the 3 it was built with when the list has no
 * width or the theme is a plain platform theme.
 */
package com.norridor.kumpulanlagureligiramadhan;

import static org.junit.Assert.assertEquals;

import android.content.Context;
import android.content.ContextWrapper;
import android.content.res.Resources;
import android.support.v7.widget.RecyclerView;
import android.view.View;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class ColumnGridLayoutManagerTest {

    /**
     * Builds a 3-span manager on a new RecyclerView and measures and lays the view out at the
     * given width. Layout is skipped for width 0, leaving the view unlaid. The method then calls
     * onAttachedToWindow, after which the span count is read.
     */
    private static ColumnGridLayoutManager attach(Context context, int width) {
        RecyclerView view = new RecyclerView(context);
        ColumnGridLayoutManager manager = new ColumnGridLayoutManager(context, 3);
        view.setLayoutManager(manager);
        if (width > 0) {
            view.measure(View.MeasureSpec.makeMeasureSpec(width, View.MeasureSpec.EXACTLY),
                    View.MeasureSpec.makeMeasureSpec(100, View.MeasureSpec.EXACTLY));
            view.layout(0, 0, width, 100);
        }
        manager.onAttachedToWindow(view);
        return manager;
    }

    @Test
    public void picksTheColumnCountClosestToTheReferenceWidth() {
        Context context = Robolectric.setupActivity(HomeActivity.class);
        int reference = ThemeUtils.getReferenceWidth(context);
        // 3 columns of reference/3 each; a list 4/3 as wide fits 4 of them
        assertEquals(4, attach(context, reference * 4 / 3).getSpanCount());
        // At exactly the reference width, 3 columns fit.
        assertEquals(3, attach(context, reference).getSpanCount());
        // attached again, it starts from its own span count and not from the last result
        ColumnGridLayoutManager manager = attach(context, reference * 4 / 3);
        // The anonymous subclass lays itself out at the wider width in its initializer, without a
        // measure pass.
        manager.onAttachedToWindow(new RecyclerView(context) {
            {
                layout(0, 0, reference * 4 / 3, 100);
            }
        });
        // Still 4, the same as the first attach at this width.
        assertEquals(4, manager.getSpanCount());
    }

    @Test
    public void keepsItsInputWhenDisabledOrNotLaidOut() {
        Context context = Robolectric.setupActivity(HomeActivity.class);
        int reference = ThemeUtils.getReferenceWidth(context);
        // Width 0 skips layout, so the manager keeps the 3 it was given.
        assertEquals(3, attach(context, 0).getSpanCount());
        // A fresh theme styled only with the platform's base Theme, served by a ContextWrapper in
        // place of the activity's own theme.
        final Resources.Theme theme = context.getResources().newTheme();
        theme.applyStyle(android.R.style.Theme, true);
        Context plain = new ContextWrapper(context) {
            @Override
            public Resources.Theme getTheme() {
                return theme;
            }
        };
        // Even at twice the reference width the count stays at 3 under that theme.
        assertEquals(3, attach(plain, reference * 2).getSpanCount());
    }
}
