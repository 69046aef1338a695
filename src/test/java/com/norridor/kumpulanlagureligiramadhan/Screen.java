/*
 * Builds one app screen for a Robolectric test. It creates the audio and cache services and
 * registers their binders so that the screen's bindService calls reach those same instances. It
 * then opens the screen by clicking its row in the launcher, so the activity gets the intent the
 * launcher sends. Each interaction helper ends in pump, so tests assert on the state after the
 * services have answered. The list helpers force a fixed layout before reading rows, and close
 * tears everything down: activity first, then services, then the server.
 */
package com.norridor.kumpulanlagureligiramadhan;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Environment;
import android.support.v7.widget.RecyclerView;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.PopupMenu;
import android.widget.TextView;

import com.android.internal.view.menu.ContextMenuBuilder;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;

/**
 * Opens an audio screen from the launcher the way a user does, with its playback and cache
 * services running and the playlists' web server on loopback.
 */
final class Screen<A extends Activity> implements AutoCloseable {
    final TestServer server;
    final AudioService audio;
    final AudioCacheService cache;
    private final ServiceController<AudioService> audioController;
    private final ServiceController<AudioCacheService> cacheController;
    final ActivityController<A> controller;
    final A activity;

    Screen(Class<A> type) throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        // Every data source reports a 2000 ms duration and no preparation delay, so MediaPlayer
        // can prepare any URL the playlists name.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(2000, 0));
        // Bound to the port the playlists' URLs use, so only one Screen can be open at a time.
        server = new TestServer(18080);
        // Both services exist before the activity is built, so the bind registrations below can
        // hand out their binders when the screen binds.
        audioController = Robolectric.buildService(AudioService.class).create();
        audio = audioController.get();
        cacheController = Robolectric.buildService(AudioCacheService.class).create();
        cache = cacheController.get();
        // Robolectric matches the bind by intent, so the action must equal the one the screen
        // binds with: the play action with PLAY replaced by START.
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(
                new Intent(audio.getPlayAction().replace("PLAY", "START"), null, app, AudioService.class),
                new ComponentName(app, AudioService.class), audio.onBind(null));
        // The cache service is bound with a plain component intent, with no action.
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(
                new Intent(app, AudioCacheService.class),
                new ComponentName(app, AudioCacheService.class), cache.onBind(null));

        HomeActivity home = Robolectric.setupActivity(HomeActivity.class);
        // The launcher list is taken as the first child of the content view.
        ListView launcher = (ListView) ((ViewGroup) home.findViewById(android.R.id.content)).getChildAt(0);
        // The row index is the class's position in HomeActivity.SCREENS, so the type must be
        // listed there.
        int row = Arrays.asList(HomeActivity.SCREENS).indexOf(type);
        launcher.performItemClick(null, row, row);
        // Builds the screen from the intent the launcher click started, so any extras it carries
        // reach the activity; setup runs it through create, start and resume.
        controller = Robolectric.buildActivity(type, shadowOf(home).getNextStartedActivity()).setup();
        activity = controller.get();
        // Lets the services handle the binds and starts that setup caused before any test looks at
        // the screen.
        pump();
    }

    /** Lets the services handle what the screen sent them, and the screen their answers. */
    void pump() throws Exception {
        Services.runIntentServices(audio, cache);
    }

    RecyclerView list() {
        RecyclerView list = (RecyclerView) activity.findViewById(R.id.recycler);
        // Measuring at exactly 480 by 4000 pixels and laying out lays out all rows that fit in
        // 4000 pixels. Without this, findViewByPosition finds no rows.
        list.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(4000, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 480, 4000);
        return list;
    }

    View row(int position) {
        // Null when the position lies outside the laid-out area.
        return list().getLayoutManager().findViewByPosition(position);
    }

    List<String> titles() {
        List<String> titles = new ArrayList<>();
        RecyclerView list = list();
        // Goes by the adapter's count, so every item must be laid out and have an
        // android.R.id.text1 TextView.
        for (int i = 0; i < list.getAdapter().getItemCount(); i++) {
            titles.add(((TextView) row(i).findViewById(android.R.id.text1)).getText().toString());
        }
        return titles;
    }

    String text(int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    /** Picks the entry with the title from the row's long-press menu. */
    void contextMenu(int position, int title) throws Exception {
        // Collects the items that the row's context menu creation adds, without showing a menu.
        ContextMenuBuilder menu = new ContextMenuBuilder(activity);
        row(position).createContextMenu(menu);
        // Entries are matched by their resolved title text, not by item id.
        String wanted = activity.getString(title);
        for (int i = 0; i < menu.size(); i++) {
            if (menu.getItem(i).getTitle().toString().equals(wanted)) {
                activity.onContextItemSelected(menu.getItem(i));
                pump();
                return;
            }
        }
        // Fails the test when no entry carries the wanted title.
        throw new AssertionError("no menu entry " + wanted);
    }

    /** Picks an entry of the options menu. */
    void optionsMenu(int id) throws Exception {
        // The popup is never shown; it only supplies an empty Menu, and its constructor needs an
        // anchor view.
        Menu menu = new PopupMenu(activity, activity.findViewById(R.id.recycler)).getMenu();
        activity.onCreateOptionsMenu(menu);
        // Prepare runs after create, as Android does, so checked states reflect the current modes
        // before the item is picked.
        activity.onPrepareOptionsMenu(menu);
        MenuItem item = menu.findItem(id);
        activity.onOptionsItemSelected(item);
        pump();
    }

    void click(int id) throws Exception {
        activity.findViewById(id).performClick();
        pump();
    }

    @Override
    public void close() {
        // The activity is paused, stopped and destroyed before the services go, so whatever it
        // sends on the way down still reaches live services.
        controller.pause().stop().destroy();
        audioController.destroy();
        cacheController.destroy();
        server.close();
    }
}
