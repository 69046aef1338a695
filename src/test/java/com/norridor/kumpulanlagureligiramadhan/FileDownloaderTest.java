/*
 * Runs FileDownloader directly with hand-built intents against a local TestServer and counts its
 * ERROR and DOWNLOADED broadcasts. A missing file and an HTML page each give one error and leave
 * no file behind. An existing file is kept unless OVERWRITE is true, and the skipped case still
 * reports DOWNLOADED.
 */
package com.norridor.kumpulanlagureligiramadhan;

import static org.junit.Assert.assertEquals;

import android.content.Intent;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class FileDownloaderTest {
    private static final String EXTRA = "com.norridor.kumpulanlagureligiramadhan.extra.";
    private static final String BROADCAST = "com.norridor.kumpulanlagureligiramadhan.FileDownloader.broadcast.";

    /**
     * Fills the extras FileDownloader reads: source url, target path, a refused-type list holding
     * only text/html, and OVERWRITE unless it is null, in which case the extra is left out. It
     * then handles the intent synchronously and idles so the broadcast is delivered before
     * returning.
     */
    private static void download(String url, File to, Boolean overwrite) {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), FileDownloader.class);
        intent.putExtra(EXTRA + "FROM_URI", url);
        intent.putExtra(EXTRA + "TO_PATH", to.getPath());
        ArrayList<String> refused = new ArrayList<>();
        refused.add("text/html");
        intent.putStringArrayListExtra(EXTRA + "UNACCEPTABLE_MIME_TYPES", refused);
        if (overwrite != null) {
            intent.putExtra(EXTRA + "OVERWRITE", overwrite);
        }
        Robolectric.buildIntentService(FileDownloader.class, intent).create().handleIntent();
        Services.idle();
    }

    @Before
    public void setUp() throws Exception {
        Services.reset();
    }

    @Test
    public void reportsAnErrorForABadUrlOrARefusedType() throws Exception {
        File dir = RuntimeEnvironment.getApplication().getCacheDir();
        List<Intent> errors = Services.record(BROADCAST + "ERROR");
        try (TestServer server = new TestServer()) {
            // Two failing cases, each expected to give one error: a path the server does not serve
            // and an HTML page that the refused-type list rejects.
            download(server.url("/missing.mp3"), new File(dir, "a.mp3"), null);
            download(server.url("/page.html"), new File(dir, "b.mp3"), null);
        }
        assertEquals(2, errors.size());
        // Neither target file may exist after an error.
        assertEquals(false, new File(dir, "a.mp3").exists() || new File(dir, "b.mp3").exists());
    }

    @Test
    public void skipsAnExistingFileUnlessAskedToOverwrite() throws Exception {
        File file = new File(RuntimeEnvironment.getApplication().getCacheDir(), "track.mp3");
        Files.write(file.toPath(), "old".getBytes());
        List<Intent> downloaded = Services.record(BROADCAST + "DOWNLOADED");
        try (TestServer server = new TestServer()) {
            // With overwrite false, the old bytes stay in place.
            download(server.url("/track.mp3"), file, false);
            assertEquals("old", new String(Files.readAllBytes(file.toPath())));
            download(server.url("/track.mp3"), file, true);
            assertEquals(new String(TestServer.AUDIO), new String(Files.readAllBytes(file.toPath())));
        }
        // Both calls broadcast DOWNLOADED, including the one that skipped the existing file.
        assertEquals(2, downloaded.size());
    }
}
