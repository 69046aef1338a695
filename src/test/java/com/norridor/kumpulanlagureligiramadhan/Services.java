package com.norridor.kumpulanlagureligiramadhan;

import static org.robolectric.Shadows.shadowOf;

import android.app.IntentService;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import java.util.ArrayList;
import java.util.List;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

/** Runs what the app starts, the way Android would, for the tests. */
final class Services {

    private Services() {
    }

    /**
     * Forgets what earlier tests left in static state: the local broadcast manager of an earlier
     * application, with its receivers, and AudioCacheService's cache maps.
     */
    static void reset() throws Exception {
        java.lang.reflect.Field instance = LocalBroadcastManager.class.getDeclaredField("mInstance");
        instance.setAccessible(true);
        instance.set(null, null);
        AudioCacheService.registerCache(PlaylistAdapter.CACHE_FILE, null);
        AudioCacheService.registerCache("songs.cache", null);
    }

    static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Runs the main looper until the condition holds, for work that background threads post. */
    static void await(java.util.function.BooleanSupplier condition) throws InterruptedException {
        for (int i = 0; i < 500 && !condition.getAsBoolean(); i++) {
            Thread.sleep(10);
            idle();
        }
    }

    /**
     * Hands each started service its intent until none is left: the running ones given, then
     * IntentServices, each in a new instance; other services' starts are returned.
     */
    @SuppressWarnings("unchecked")
    static List<Intent> runIntentServices(Service... running) throws Exception {
        List<Intent> others = new ArrayList<>();
        idle();
        Intent intent;
        next:
        while ((intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService()) != null) {
            Class<?> type = Class.forName(intent.getComponent().getClassName());
            for (Service service : running) {
                if (service.getClass() == type) {
                    // Robolectric lists binds among the starts; a bind intent has no action
                    if (intent.getAction() != null) {
                        service.onStartCommand(intent, 0, 1);
                    }
                    idle();
                    continue next;
                }
            }
            if (IntentService.class.isAssignableFrom(type)) {
                Robolectric.buildIntentService((Class<? extends IntentService>) type, intent)
                        .create().handleIntent().destroy();
            } else {
                others.add(intent);
            }
            idle();
        }
        return others;
    }

    /** Records the local broadcasts with the given actions. */
    static List<Intent> record(String... actions) {
        final List<Intent> received = new ArrayList<>();
        IntentFilter filter = new IntentFilter();
        for (String action : actions) {
            filter.addAction(action);
        }
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(RuntimeEnvironment.getApplication()).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                received.add(intent);
            }
        }, filter);
        return received;
    }
}
