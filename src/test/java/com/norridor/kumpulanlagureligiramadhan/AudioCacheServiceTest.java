/*
 * Tests AudioCacheService and AudioCacheMap under Robolectric against a local TestServer. A
 * download queued through the service runs when the intent services run, lands at the path the
 * cache gives, and is announced by broadcast. A running FileDownloader is stopped by a cancel, and
 * a cached file is deleted. A named cache map is saved and survives a service restart, and the map
 * evicts its least recently used entry together with its file and merges a newer map. Each test
 * starts after Services.reset() with external storage marked mounted and a freshly created
 * service, and closes the server when it is done.
 */
package com.norridor.kumpulanlagureligiramadhan;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.PendingIntent;
import android.content.Intent;
import android.os.Environment;

import java.io.File;
import java.nio.file.Files;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.IntentServiceController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowEnvironment;

@RunWith(RobolectricTestRunner.class)
public class AudioCacheServiceTest {
    /**
     * Per-test fixtures made in setUp; the controller is kept so a test can destroy the service it
     * wraps.
     */
    private TestServer server;
    private ServiceController<AudioCacheService> controller;
    private AudioCacheService service;

    @Before
    public void setUp() throws Exception {
        // Reset runs before the server, service or any recorder is made, so nothing this test
        // builds is cleared by it.
        Services.reset();
        // Robolectric's environment reports external storage as mounted, so code that checks the
        // storage state sees it as usable.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        server = new TestServer();
        // create() runs onCreate, so the service can be used through direct method calls without
        // being started.
        controller = Robolectric.buildService(AudioCacheService.class).create();
        service = controller.get();
    }

    @After
    public void tearDown() {
        // Closing the server frees it so the next test can start its own.
        server.close();
    }

    @Test
    public void downloadLandsInTheCache() throws Exception {
        String url = server.url("/track.mp3");
        // Recorded before the download so that the broadcast sent when the file is done is caught.
        List<Intent> done = Services.record("com.norridor.kumpulanlagureligiramadhan.AudioCache.broadcast.DOWNLOADED");
        // download returns true when it accepts the url; until the intent services run, the item
        // only sits in QUEUED.
        assertTrue(service.download(url));
        assertEquals(CacheItem.CacheState.QUEUED, service.getCacheItem(url).state);
        // Runs the queued downloader; afterwards the item is DOWNLOADED and marked complete.
        Services.runIntentServices();
        CacheItem item = service.getCacheItem(url);
        assertEquals(CacheItem.CacheState.DOWNLOADED, item.state);
        assertTrue(item.complete);
        assertTrue(service.isFileCached(url));
        String file = service.getFilePath(url);
        // The cached file must hold exactly the bytes the server serves.
        assertEquals(new String(TestServer.AUDIO), new String(Files.readAllBytes(new File(file).toPath())));
        // The DOWNLOADED broadcast carries the final file path in its TO_PATH extra, the same path
        // getFilePath returns.
        assertEquals(file, done.get(0).getStringExtra("com.norridor.kumpulanlagureligiramadhan.extra.TO_PATH"));
        // asked again, the file is reused and the download notification goes away
        assertTrue(service.enqueueDownload(url, false, false, null));
        // The shadow records whether stopForeground was called; the second enqueue must have
        // called it.
        assertTrue(shadowOf(service).isForegroundStopped());
    }

    @Test
    public void downloadWithAutoplaySendsItsIntentWhenDone() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        // An immutable PendingIntent for HomeActivity; its class name is what the test later looks
        // for among started activities.
        PendingIntent play = PendingIntent.getActivity(app, 0, new Intent(app, HomeActivity.class), PendingIntent.FLAG_IMMUTABLE);
        service.enqueueDownload(server.url("/track.mp3"), false, true, play);
        // Nothing is started while the download is only queued.
        assertEquals(null, shadowOf(app).getNextStartedActivity());
        Services.runIntentServices();
        // Once the downloader has run, the pending intent has been sent and HomeActivity was
        // started.
        assertEquals(HomeActivity.class.getName(), shadowOf(app).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void cancelStopsADownload() throws Exception {
        String url = server.url("/slow.mp3");
        // Both cancel and error broadcasts are recorded, because a cancel must not surface as an
        // error.
        List<Intent> cancelled = Services.record("com.norridor.kumpulanlagureligiramadhan.FileDownloader.broadcast.CANCELLED");
        List<Intent> errors = Services.record("com.norridor.kumpulanlagureligiramadhan.FileDownloader.broadcast.ERROR");
        service.download(url);
        // download started FileDownloader with an intent; the test takes that intent from the
        // shadow so it can drive the service itself.
        Intent start = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
        IntentServiceController<FileDownloader> downloader = Robolectric.buildIntentService(FileDownloader.class, start).create();
        // onHandleIntent does not return until the download ends, so it runs on a worker thread
        // and leaves this thread free to cancel.
        Thread worker = new Thread(() -> downloader.get().onHandleIntent(start));
        worker.start();
        String path = service.getFilePath(url);
        // Polls every 5 ms, up to 400 times (about 2 seconds), until the .part file shows the
        // download is writing, so the cancel arrives mid-download.
        for (int i = 0; i < 400 && !new File(path + ".part").exists(); i++) {
            Thread.sleep(5);
        }
        // cancelDownload starts FileDownloader again with a cancel intent, which the shadow hands
        // back as the next started service.
        service.cancelDownload(url);
        Intent cancel = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
        // Delivered through onStartCommand while the worker is still inside onHandleIntent, with
        // start id 2 as the second start.
        downloader.get().onStartCommand(cancel, 0, 2);
        // After the service is destroyed, the worker must finish within 3 seconds.
        downloader.destroy();
        worker.join(3000);
        assertFalse(worker.isAlive());
        // the cancel was also queued behind the download, and its turn downloads nothing
        downloader.get().onHandleIntent(cancel);
        // Idles so that broadcasts from the worker and from the cancel are delivered before they
        // are counted.
        Services.idle();
        assertEquals(0, errors.size());
        // The item ends CANCELLED, and neither the final file nor the .part file is left behind.
        assertEquals(CacheItem.CacheState.CANCELLED, service.getCacheItem(url).state);
        assertFalse(new File(path).exists());
        assertFalse(new File(path + ".part").exists());
        // Two CANCELLED broadcasts: one from the interrupted download and one from the cancel's
        // own turn.
        assertEquals(2, cancelled.size());
    }

    @Test
    public void deleteRemovesTheFile() throws Exception {
        String url = server.url("/track.mp3");
        service.download(url);
        Services.runIntentServices();
        File file = new File(service.getFilePath(url));
        assertTrue(file.exists());
        // Recorded only after the download so that the count covers just the delete.
        List<Intent> deleted = Services.record("com.norridor.kumpulanlagureligiramadhan.AudioCache.broadcast.DELETED");
        assertTrue(service.deleteCachedFile(url));
        // The deletion finishes on its own time; the test waits for its broadcast before checking
        // the disk.
        Services.await(() -> !deleted.isEmpty());
        assertFalse(file.exists());
        assertFalse(service.isFileCached(url));
        // The item stays in the map, back in READY, and no longer counts as cached.
        assertEquals(CacheItem.CacheState.READY, service.getCacheItem(url).state);
        assertEquals(1, deleted.size());
        // A second delete finds no file and returns false.
        assertFalse(service.deleteCachedFile(url));
    }

    @Test
    public void cacheMapIsSavedAndLoadedAgainAfterARestart() throws Exception {
        String url = server.url("/track.mp3");
        List<Intent> saved = Services.record("com.norridor.kumpulanlagureligiramadhan.AudioCache.broadcast.SAVED");
        // Selects the map file songs.cache, so the map is saved under that name.
        service.selectFile("songs.cache");
        service.download(url);
        Services.runIntentServices();
        // One SAVED broadcast after the download shows that the map was written.
        assertEquals(1, saved.size());
        String path = service.getFilePath(url);
        controller.destroy();
        // a new process starts with no map in memory
        AudioCacheService.registerCache("songs.cache", null);

        // A second service instance acts as the restarted process.
        AudioCacheService restarted = Robolectric.buildService(AudioCacheService.class).create().get();
        List<Intent> loaded = Services.record("com.norridor.kumpulanlagureligiramadhan.AudioCache.broadcast.LOADED");
        restarted.selectFile("songs.cache");
        // Right after selectFile the map is not loaded yet; the load happens when the intent
        // services run.
        assertFalse(restarted.isFileCached(url));
        Services.runIntentServices();
        // After one LOADED broadcast the url maps to the same path again, in the DOWNLOADED state.
        assertEquals(1, loaded.size());
        assertTrue(restarted.isFileCached(url));
        assertEquals(path, restarted.getFilePath(url));
        assertEquals(CacheItem.CacheState.DOWNLOADED, restarted.getCacheItem(url).state);
    }

    @Test
    public void cacheMapDropsItsLeastRecentlyUsedItemWithItsFileAndMergesNewerItems() throws Exception {
        List<String> deleted = new java.util.ArrayList<>();
        // Capacity 2; the listener records each removed url together with the boolean it is
        // passed.
        AudioCacheMap map = new AudioCacheMap(2, (url, path, success) -> deleted.add(url + " " + success));
        // The map's directory must exist before files are written into it.
        new File(map.getDirectory()).mkdirs();
        for (String name : new String[]{"a", "b"}) {
            // Each entry gets a real file at the path the map creates and is marked complete, so
            // the map holds two cached items at capacity.
            String path = map.createPath("http://127.0.0.1/" + name + ".mp3");
            Files.write(new File(path).toPath(), name.getBytes());
            map.setPath("http://127.0.0.1/" + name + ".mp3", path);
            map.setComplete("http://127.0.0.1/" + name + ".mp3", true);
        }
        // b's path is kept so its file can be checked after eviction.
        String dropped = map.getPath("http://127.0.0.1/b.mp3");
        // reading a makes b the least recently used
        assertTrue(map.isCached("http://127.0.0.1/a.mp3"));
        // getKey maps a path back to its url.
        assertEquals("http://127.0.0.1/b.mp3", map.getKey(dropped));
        // A third url pushes the map past 2 entries: b, the least recently used, is removed, the
        // listener gets true and b's file is deleted, while a stays.
        map.setState("http://127.0.0.1/c.mp3", CacheItem.CacheState.QUEUED);
        assertEquals(java.util.Arrays.asList("http://127.0.0.1/b.mp3 true"), deleted);
        assertFalse(new File(dropped).exists());
        assertFalse(map.contains("http://127.0.0.1/b.mp3"));
        assertTrue(map.isCached("http://127.0.0.1/a.mp3"));

        // A separate map with a null listener holds a newer state for a.
        AudioCacheMap newer = new AudioCacheMap(2, null);
        newer.setState("http://127.0.0.1/a.mp3", CacheItem.CacheState.ERROR);
        // Merging takes a's ERROR state from the newer map and keeps c, which only the older map
        // has.
        map.merge(newer);
        assertEquals(CacheItem.CacheState.ERROR, map.getState("http://127.0.0.1/a.mp3"));
        assertEquals(CacheItem.CacheState.QUEUED, map.getState("http://127.0.0.1/c.mp3"));
    }
}
