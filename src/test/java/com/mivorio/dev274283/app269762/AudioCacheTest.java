/*
 * Robolectric tests of the audio cache against a local StationServer. Each test takes the service
 * intents that AudioCacheService starts from the shadow application, builds that service with
 * Robolectric and feeds it the intent itself. It then idles the main looper so posted broadcasts
 * are sent. Results are checked through the service's getters and through the broadcasts the
 * shadow recorded. Those are filtered by action under the app's package prefix, with extras keyed
 * under "extra.".
 */
package com.mivorio.dev274283.app269762;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.os.Looper;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;

import stubs.StationServer;

/**
 * The audio cache's intents through AudioCacheService, FileDownloader, AudioCacheSaver and
 * AudioCacheLoader, with the test delivering the intents they start, as the system would.
 */
@RunWith(RobolectricTestRunner.class)
public class AudioCacheTest {
	private static final String APP = "com.mivorio.dev274283.app269762.";
	private static final String EXTRA = APP + "extra.";

	private final Application app = RuntimeEnvironment.getApplication();
	private StationServer server;
	private String base;
	private AudioCacheService service;

	@Before
	public void setUp() throws Exception {
		server = new StationServer("radio32514", 0).start();
		// The base URL uses the port the server reports, so each test reaches its own server.
		base = "http://127.0.0.1:" + server.getPort();
		// create() runs onCreate once, and this one instance receives every command in the test.
		service = Robolectric.buildService(AudioCacheService.class).create().get();
	}

	@After
	public void tearDown() {
		server.stop();
	}

	// --- downloads

	@Test
	public void downloadLeavesFileDownloadedThenAlreadyInCache() {
		String uri = base + "/files/morning_show.wav";
		download(uri);
		String path = service.getPath(uri);
		// The file on disk holds the 8044 bytes the server sends, the same count as the last
		// PROGRESS broadcast's progress and total.
		assertEquals(44 + 8000, new File(path).length());
		assertTrue(service.isDownloaded(uri));
		assertEquals(CacheItemState.DOWNLOADED, service.getState(uri));
		assertEquals(path, last("AudioCache.broadcast.DOWNLOADING").getStringExtra(EXTRA + "TO_PATH"));
		Intent progress = last("FileDownloader.broadcast.PROGRESS");
		assertEquals(8044L, progress.getLongExtra(EXTRA + "PROGRESS_BYTES", 0));
		assertEquals(8044L, progress.getLongExtra(EXTRA + "TOTAL_BYTES", 0));
		Intent downloaded = last("AudioCache.broadcast.DOWNLOADED");
		assertEquals(uri, downloaded.getStringExtra(EXTRA + "FROM_URI"));
		assertEquals(path, downloaded.getStringExtra(EXTRA + "TO_PATH"));
		// These are this URI's STATUS_CHANGE broadcasts in the order they were sent.
		assertEquals("[QUEUED, DOWNLOADING, DOWNLOADED]", statuses(uri).toString());

		// A second DOWNLOAD of a cached file starts no FileDownloader. It broadcasts
		// ALREADY_IN_CACHE and moves the state to READY, the fourth status change.
		command("DOWNLOAD", uri);
		assertNull("nothing to fetch again", next(FileDownloader.class.getName(), false));
		assertEquals(path, last("AudioCache.broadcast.ALREADY_IN_CACHE").getStringExtra(EXTRA + "TO_PATH"));
		assertEquals(CacheItemState.READY, service.getState(uri));
		assertEquals("READY", statuses(uri).get(3));
	}

	@Test
	public void refusedContentTypeAndServerErrorEndInError() {
		// Each case pairs a path with text the ERROR message must contain: an HTML page refused by
		// its content type, and a path the server answers with 500.
		String[][] cases = {{"/about.html", "Unacceptable content-type."}, {"/error", "500"}};
		for (String[] c : cases) {
			String uri = base + c[0];
			download(uri);
			assertEquals(CacheItemState.ERROR, service.getState(uri));
			assertFalse(service.isDownloaded(uri));
			String message = last("AudioCache.broadcast.ERROR").getStringExtra(EXTRA + "FILE");
			assertTrue(message, message.contains(c[1]));
			// Neither the final file nor its .part file is left after a failed download.
			assertFalse(new File(service.getPath(uri)).exists());
			assertFalse(new File(service.getPath(uri) + ".part").exists());
		}
	}

	@Test
	public void cancelStopsRunningDownloadAndTheQueuedOneRuns() throws Exception {
		// This download is still running when the cancel arrives, while the second URL waits
		// behind it.
		String uri = base + "/stream";
		String queued = base + "/files/morning_show.wav";
		command("DOWNLOAD", uri);
		Intent job = next(FileDownloader.class.getName(), true);
		FileDownloader downloader = Robolectric.buildService(FileDownloader.class, job).create().get();
		// onStartCommand, unlike a direct onHandleIntent, hands the job to the IntentService
		// worker thread, so the test goes on while the download runs.
		downloader.onStartCommand(job, 0, 1);
		await(() -> service.getState(uri) == CacheItemState.DOWNLOADING);
		command("DOWNLOAD", queued);
		// The second job queues on the same worker behind the running one, under a new start id.
		downloader.onStartCommand(next(FileDownloader.class.getName(), true), 0, 2);

		service.cancelDownload(uri);
		// cancelDownload starts a FileDownloader CANCEL intent, which is delivered to the running
		// downloader like any other start.
		Intent cancel = next(APP + "FileDownloader.action.CANCEL", true);
		downloader.onStartCommand(cancel, 0, 3);
		await(() -> sent("FileDownloader.broadcast.CANCELLED").size() == 2);
		// The queued download still completes after the first one is cancelled.
		await(() -> service.getState(queued) == CacheItemState.DOWNLOADED);
		// the queued copy of the CANCEL request, as the worker takes it next: nothing to download
		downloader.onHandleIntent(cancel);
		idle();
		assertEquals(CacheItemState.CANCELLED, service.getState(uri));
		// A cancel is not reported as an ERROR broadcast.
		assertTrue(sent("FileDownloader.broadcast.ERROR").isEmpty());
		assertFalse(new File(service.getPath(uri)).exists());
		assertFalse(new File(service.getPath(uri) + ".part").exists());
	}

	@Test
	public void deleteRemovesFileInBackgroundAndBroadcastsDeleted() throws Exception {
		String uri = base + "/files/morning_show.wav";
		download(uri);
		String path = service.getPath(uri);
		command("DELETE", uri);
		// The delete runs off the main thread, so the test polls until DELETED is sent.
		await(() -> !sent("AudioCache.broadcast.DELETED").isEmpty());
		assertEquals(path, last("AudioCache.broadcast.DELETED").getStringExtra(EXTRA + "TO_PATH"));
		assertFalse(new File(path).exists());
		assertFalse(service.isDownloaded(uri));
		// After deletion the URI stays known, with state READY, but is no longer downloaded.
		assertEquals(CacheItemState.READY, service.getState(uri));
	}

	// --- cache files

	@Test
	public void savedCacheLoadsBackWithSameItems() {
		String uri = base + "/files/morning_show.wav";
		download(uri);
		// SAVE_CACHE with a file name starts an AudioCacheSaver, which runSaver then runs.
		service.onStartCommand(new Intent(APP + "AudioCache.action.SAVE_CACHE").putExtra(EXTRA + "FILENAME", "round.dat"), 0, 1);
		runSaver();
		assertEquals("round.dat", last("AudioCache.broadcast.SAVED").getStringExtra(EXTRA + "FILENAME"));

		// A second service instance plays the restarted app. Its cache can hold the URI only
		// through loading round.dat.
		AudioCacheService restarted = Robolectric.buildService(AudioCacheService.class).create().get();
		restarted.onStartCommand(new Intent(APP + "AudioCache.action.LOAD_CACHE").putExtra(EXTRA + "FILENAME", "round.dat"), 0, 1);
		runLoader();
		assertEquals("round.dat", last("AudioCache.broadcast.LOADED").getStringExtra(EXTRA + "FILENAME"));
		// Loading installs a new map rather than sharing the first service's.
		assertNotSame(service.cache, restarted.cache);
		assertEquals(service.getPath(uri), restarted.getPath(uri));
		assertTrue(restarted.isDownloaded(uri));
		assertEquals(CacheItemState.DOWNLOADED, restarted.getState(uri));
		// the loaded map reports its state changes too
		restarted.setState(uri, CacheItemState.PLAYING);
		idle();
		assertEquals("PLAYING", statuses(uri).get(statuses(uri).size() - 1));
	}

	@Test
	public void selectItemSavesLoadedFileThenLoadsNext() {
		String uri = base + "/files/morning_show.wav";
		// With nothing selected before, only a loader starts. The absent file loads as an empty
		// cache, and loading does not create it.
		service.selectItem("a.dat");
		runLoader();
		assertFalse("absent file loads empty", service.contains(uri));
		assertFalse(app.getFileStreamPath("a.dat").exists());
		service.setPath(uri, "/x/morning_show.wav");

		// Switching files first saves the current map to a.dat and then loads b.dat. The saver and
		// loader are run in that order because next() discards intents it passes over.
		service.selectItem("b.dat");
		runSaver();
		runLoader();
		assertEquals("b.dat", last("AudioCache.broadcast.LOADED").getStringExtra(EXTRA + "FILENAME"));
		assertFalse(service.contains(uri));

		service.selectItem("a.dat");
		runSaver();
		runLoader();
		// The path set earlier comes back from a.dat, so the save captured it.
		assertEquals("/x/morning_show.wav", service.getPath(uri));
	}

	// --- helpers: the system's part

	private void command(String action, String uri) {
		// Every command uses start id 1, which is enough for a service that is never stopped in
		// these tests.
		service.onStartCommand(new Intent(APP + "AudioCache.action." + action).putExtra(EXTRA + "FROM_URI", uri), 0, 1);
	}

	/** DOWNLOAD through the service, then the FileDownloader job it started, run to its end. */
	private void download(String uri) {
		command("DOWNLOAD", uri);
		// DOWNLOAD marks the URI QUEUED at once, before any worker runs.
		assertEquals(CacheItemState.QUEUED, service.getState(uri));
		Intent job = next(FileDownloader.class.getName(), true);
		// Called directly, onHandleIntent runs the whole download on the test thread before
		// returning.
		Robolectric.buildService(FileDownloader.class, job).create().get().onHandleIntent(job);
		idle();
	}

	private void runSaver() {
		Intent intent = next(AudioCacheSaver.class.getName(), true);
		Robolectric.buildService(AudioCacheSaver.class, intent).create().get().onHandleIntent(intent);
		idle();
	}

	private void runLoader() {
		Intent intent = next(AudioCacheLoader.class.getName(), true);
		Robolectric.buildService(AudioCacheLoader.class, intent).create().get().onHandleIntent(intent);
		idle();
	}

	/** The next started service intent for that class (or action). */
	private Intent next(String name, boolean required) {
		// Each call pops intents from the shadow's queue, so any intent that does not match is
		// lost for later calls. A match is either the intent's action or its component's class
		// name.
		for (Intent i; (i = shadowOf(app).getNextStartedService()) != null;) {
			if (name.equals(i.getAction()) || i.getComponent() != null && name.equals(i.getComponent().getClassName())) {
				return i;
			}
		}
		// With required false, a caller can assert that nothing was started.
		if (required) {
			fail("not started: " + name);
		}
		return null;
	}

	private List<Intent> sent(String action) {
		List<Intent> result = new ArrayList<>();
		// The shadow holds every broadcast since the test began, oldest first, so the last match
		// is the newest.
		for (Intent i : shadowOf(app).getBroadcastIntents()) {
			if ((APP + action).equals(i.getAction())) {
				result.add(i);
			}
		}
		return result;
	}

	private Intent last(String action) {
		List<Intent> list = sent(action);
		assertFalse("no " + action, list.isEmpty());
		return list.get(list.size() - 1);
	}

	private List<String> statuses(String uri) {
		List<String> result = new ArrayList<>();
		for (Intent i : sent("AudioCache.broadcast.STATUS_CHANGE")) {
			// STATUS_CHANGE carries the URI under FILE and the state's name under STATUS.
			if (uri.equals(i.getStringExtra(EXTRA + "FILE"))) {
				result.add(i.getStringExtra(EXTRA + "STATUS"));
			}
		}
		return result;
	}

	private static void idle() {
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** Idles the main looper until the work of another thread shows. */
	private static void await(Callable<Boolean> done) throws Exception {
		// The loop polls every 10 ms for up to 30 seconds and idles the looper on each round, so
		// work another thread posted gets run.
		for (long end = System.currentTimeMillis() + 30000; !done.call(); Thread.sleep(10)) {
			assertTrue("timed out", System.currentTimeMillis() < end);
			idle();
		}
	}
}
