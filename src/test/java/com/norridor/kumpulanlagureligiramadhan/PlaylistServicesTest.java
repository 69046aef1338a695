/*
 * Drives each playlist manager service listed in SERVICES through EXPAND, SAVE and LOAD, and
 * gathers every failure into one list so a single run names all misbehaving services. The services
 * do not share one naming scheme, so each service's package prefix and extra names are found by
 * reflection over its static String members. Its playlist is set through its static Playlist
 * setter. One AudioService is created first and is asked to play each playlist before expansion,
 * which checks that it ends up holding the expanded four-track list.
 */
package com.norridor.kumpulanlagureligiramadhan;

import static org.junit.Assert.assertEquals;

import android.app.Application;
import android.app.IntentService;
import android.content.Intent;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;

/**
 * The playlist services whose screens are not in the project answer EXPAND, SAVE and LOAD.
 */
@RunWith(RobolectricTestRunner.class)
public class PlaylistServicesTest {
    /**
     * Class name stems; each is completed to
     * com.norridor.kumpulanlagureligiramadhan.<name>_PlaylistManager.
     */
    private static final String[] SERVICES = {
            "Audio305911", "Audio305924", "Audio305932", "Audio305935",
            "Audioplayer_1582086758_90d125a86b", "Audioplayer_1582088800_1160ee4554",
            "Audioplayer_1582089875_1e16ec0f01", "Audioplayer_1582093543_432e9fc4d8",
            "Audioplayer_1582094569_afcb03857a", "Audioplayer_1582098226_c7ddb7dd25",
            "Audioplayer_1582099192_a7c92e8cc1", "Audioplayer_1582100189_f50a472ade",
            "Audioplayer_1582100779_7e06543ee1", "Audioplayer_1582166405_6ebc00da95",
            "Audioplayer_1582167201_5c06a8fade", "Audioplayer_1582167825_50f2fdd363",
            "Audioplayer_1582168936_9dc211cf1e", "Audioplayer_1582169929_1b7020c0f3",
            "Audioplayer_1582170287_0b0656ce61", "Audioplayer_1582171154_0e3f679ecc",
            "Audioplayer_1582174319_f780ea585a", "Audioplayer_1582178719_d3e3b404b2",
            "Audioplayer_1582699916_e9bbade4b4", "Audioplayer_1582701355_68165f304e",
            "Audioplayer_1582702236_507a96ae75", "Audioplayer_1582702925_3fd655ed37",
            "Audioplayer_1582703443_6f3079f8a2", "Audioplayer_1582703789_80f496e46b",
    };

    @Before
    public void setUp() throws Exception {
        Services.reset();
    }

    /** The package that the service's own action and extra names use. */
    private static String packageOf(Class<?> type) throws Exception {
        // Matches, at the start of a string, the prefix com.<word>.kumpulanlagureligiramadhan
        // followed by a dot; the middle word may differ between services.
        Pattern pattern = Pattern.compile("(com\\.\\w+\\.kumpulanlagureligiramadhan)\\.");
        List<String> values = new ArrayList<>();
        // Values come from static String fields and from static no-argument methods returning
        // String, so names built in a method are found too.
        for (Field field : type.getDeclaredFields()) {
            if (Modifier.isStatic(field.getModifiers()) && field.getType() == String.class) {
                field.setAccessible(true);
                values.add((String) field.get(null));
            }
        }
        for (Method method : type.getDeclaredMethods()) {
            if (Modifier.isStatic(method.getModifiers()) && method.getReturnType() == String.class
                    && method.getParameterCount() == 0) {
                method.setAccessible(true);
                values.add((String) method.invoke(null));
            }
        }
        for (String value : values) {
            // Null values are skipped; the first value that starts with the pattern gives the
            // package.
            Matcher matcher = value == null ? null : pattern.matcher(value);
            if (matcher != null && matcher.lookingAt()) {
                return matcher.group(1);
            }
        }
        // A service with no such name fails the whole test here instead of being added to the
        // failures.
        throw new AssertionError("no action names in " + type.getSimpleName());
    }

    /** The service's name for an extra: its own constant for it, or the usual one. */
    private static String extra(Class<?> type, String extras, String name) throws Exception {
        // Looks for a static String constant ending in "." plus the name, such as one ending
        // ".FILENAME"; if there is none, it falls back to the shared extras prefix plus the name.
        for (Field field : type.getDeclaredFields()) {
            if (Modifier.isStatic(field.getModifiers()) && field.getType() == String.class) {
                field.setAccessible(true);
                String value = (String) field.get(null);
                if (value != null && value.endsWith("." + name)) {
                    return value;
                }
            }
        }
        return extras + name;
    }

    @SuppressWarnings("unchecked")
    private static void send(Class<?> type, String action, String extras, Intent intent) throws Exception {
        // Sets the action and the target class on the given intent and adds the file name
        // other.json and a one-day max age under the service's own extra names. It then handles
        // the intent synchronously and idles.
        intent.setAction(action);
        intent.setClass(RuntimeEnvironment.getApplication(), type);
        intent.putExtra(extra(type, extras, "FILENAME"), "other.json");
        intent.putExtra(extra(type, extras, "MAX_AGE_MILLISECS"), 86400000L);
        // The cast is unchecked because the class is only known as Class<?>.
        Robolectric.buildIntentService((Class<? extends IntentService>) type, intent).create().handleIntent();
        Services.idle();
    }

    @Test
    public void everyServiceExpandsSavesAndLoadsItsPlaylist() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        List<String> failures = new ArrayList<>();
        // Every media source reports a 2000 ms duration and no preparation delay, so
        // AudioService's player sees a duration for any source.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(2000, 0));
        AudioService audio = Robolectric.buildService(AudioService.class).create().get();
        for (String name : SERVICES) {
            Class<?> type = Class.forName("com.norridor.kumpulanlagureligiramadhan." + name + "_PlaylistManager");
            String pkg = packageOf(type);
            // Actions follow pkg.name.PlaylistManager.action or broadcast plus a name, and extras
            // follow pkg.PlaylistManager.extra plus a name, unless the service has its own
            // constant.
            String actions = pkg + "." + name + ".PlaylistManager.";
            String extras = pkg + ".PlaylistManager.extra.";
            List<Intent> answers = Services.record(actions + "broadcast.PLAYLIST_EXPANDED",
                    actions + "broadcast.PLAYLIST_SAVED", actions + "broadcast.PLAYLIST_LOADED");
            // The static void method taking one Playlist is used as the setter; it receives an
            // empty playlist with id Other/<name> before expansion.
            for (Method method : type.getDeclaredMethods()) {
                if (Modifier.isStatic(method.getModifiers()) && method.getReturnType() == void.class
                        && method.getParameterCount() == 1 && method.getParameterTypes()[0] == Playlist.class) {
                    method.setAccessible(true);
                    Playlist.PlaylistExpander empty = new Playlist.PlaylistExpander("Other/" + name, "Other");
                    method.invoke(null, empty.expand(new String[0], new String[0], new String[0], new String[0]).build());
                }
            }
            Intent expand = new Intent();
            // Every service expands from the same Audio305909 resource arrays, so one expected
            // size applies to all of them.
            expand.putExtra(extra(type, extras, "FILES_RES_ID"), R.array.Audio305909_track_files);
            expand.putExtra(extra(type, extras, "TITLES_RES_ID"), R.array.Audio305909_track_titles);
            expand.putExtra(extra(type, extras, "DESCRIPTIONS_RES_ID"), R.array.Audio305909_track_descriptions);
            expand.putExtra(extra(type, extras, "TRACK_TYPES_RES_ID"), R.array.Audio305909_track_types);
            // a track of the playlist was asked for before it was expanded
            audio.onStartCommand(new Intent(audio.getPlayAction())
                    .putExtra("com.norridor.kumpulanlagureligiramadhan.extra.PLAYLIST_ID", "Other/" + name), 0, 1);
            // The server on port 18080 serves the web playlist that expansion fetches, and it
            // stays open through SAVE and LOAD.
            try (TestServer server = new TestServer(18080)) {
                send(type, actions + "action.EXPAND", extras, expand);
                if (audio.getPlaylist() == null || audio.getPlaylist().size() != 4) {
                    failures.add(name + " plays the playlist before expansion");
                }
                send(type, actions + "action.SAVE", extras, new Intent());
                send(type, actions + "action.LOAD", extras, new Intent());
            }
            List<String> got = new ArrayList<>();
            for (Intent answer : answers) {
                // Strips the action prefix and "broadcast." to leave the bare answer names.
                got.add(answer.getAction().substring(actions.length() + "broadcast.".length()));
            }
            // Each service must answer exactly EXPANDED, SAVED and LOADED, in that order.
            if (!got.equals(java.util.Arrays.asList("PLAYLIST_EXPANDED", "PLAYLIST_SAVED", "PLAYLIST_LOADED"))) {
                failures.add(name + " " + got);
            }
            // The saved file is removed so the next service's LOAD cannot read this service's
            // file.
            app.deleteFile("other.json");
        }
        // Comparing with an empty list makes a failing run print every failure at once.
        assertEquals(new ArrayList<String>(), failures);
    }
}
