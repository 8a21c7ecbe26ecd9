/*
 * Downloads a URL to a file for each queued request on the IntentService worker thread and reports
 * every stage through broadcasts. onHandleIntent reads the request extras and calls download,
 * which sends DOWNLOADING, holds a Wi-Fi lock and hands the HTTP transfer to HttpDownloader;
 * onHandleIntent then sends DOWNLOADED or CANCELLED, and download sends ERROR on I/O failure.
 * Cancellation is taken on the main thread in onStartCommand, and also in onDestroy, by setting
 * the shared volatile cancelled flag and the current DownloadCallback's flag while the worker may
 * still be transferring.
 */
package com.mivorio.dev274283.app269762;

import android.app.IntentService;
import android.content.Context;
import android.content.Intent;
import android.net.wifi.WifiManager;
import android.webkit.URLUtil;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.net.HttpURLConnection;
import java.util.ArrayList;
import java.util.Collection;

public class FileDownloader extends IntentService {

	public FileDownloader() {
		super("FileDownloader");
	}

	private File download(String spec, String toPath, String acceptHeader, Collection unacceptableMimeTypes, boolean overwrite) {
		if (spec == null || toPath == null)
			return null;

		File f = new File(toPath);
		if (f.isDirectory()) {
			// treat as directory and guess filename from the source URL
			String guessedFileName = URLUtil.guessFileName(spec, null, null);
			if (guessedFileName != null)
				f = new File(f, guessedFileName);
			else {
				// This is not an IOException, so the catch below does not turn it into an ERROR
				// broadcast; it leaves download.
				throw new IllegalArgumentException("Could not determine filename.");
			}
		}

		// An existing file is returned without any network access, and the caller reports it as
		// DOWNLOADED.
		if (!overwrite && f.exists())
			return f;

		WifiManager.WifiLock wifiLock = ((WifiManager) getSystemService(Context.WIFI_SERVICE))
				.createWifiLock(WifiManager.WIFI_MODE_FULL, "Mivorio-FileDownloader");
		File result = null;
		try {
			if (wifiLock != null) {
				// Without reference counting, the single release in the finally block undoes the
				// acquire.
				wifiLock.setReferenceCounted(false);
				try {
					wifiLock.acquire();
				}
				catch (UnsupportedOperationException e) {
					// continue without the lock
					e.printStackTrace();
				}
			}

			// announce that the download is starting
			String absolutePath = f.getAbsolutePath();
			Intent localIntent = new Intent();
			localIntent.setAction("com.mivorio.dev274283.app269762.FileDownloader.broadcast.DOWNLOADING");
			localIntent.addCategory(Intent.CATEGORY_DEFAULT);
			localIntent.putExtra("com.mivorio.dev274283.app269762.extra.FROM_URI", spec);
			localIntent.putExtra("com.mivorio.dev274283.app269762.extra.TO_PATH", absolutePath);
			sendBroadcast(localIntent);

			// A new callback is made for each download and kept in the field, so onStartCommand
			// and onDestroy can flag the transfer that is in progress.
			downloadCallback = new DownloadCallback(this, spec);
			if (spec == null)
				throw new IllegalArgumentException("spec cannot be null");
			HttpURLConnection connection = HttpDownloader.openConnection(spec, acceptHeader, null, 30000, 60000);
			if (connection != null) {
				// FileNotFoundException is an IOException, so a rejected content type goes to the
				// catch below, broadcasts ERROR and leaves result null.
				if (unacceptableMimeTypes != null && HttpDownloader.hasUnacceptableContentType(connection, unacceptableMimeTypes))
					throw new FileNotFoundException("Unacceptable content-type.");
				HttpDownloader.saveToFile(connection, f, downloadCallback);
			}
			// Reached only when no exception was thrown, so result stays null after any failure.
			result = f;
		}
		catch (IOException e) {
			e.printStackTrace();
			broadcastError(spec, e.getMessage());
		}
		finally {
			// Runs on success and on failure, so the lock never outlives the call.
			if (wifiLock != null && wifiLock.isHeld())
				wifiLock.release();
		}

		return result;
	}

	private void broadcastCancelled(String fromUri) {
		Intent localIntent = new Intent();
		localIntent.setAction("com.mivorio.dev274283.app269762.FileDownloader.broadcast.CANCELLED");
		localIntent.putExtra("com.mivorio.dev274283.app269762.extra.FROM_URI", fromUri);
		localIntent.addCategory(Intent.CATEGORY_DEFAULT);
		sendBroadcast(localIntent);
	}

	private void broadcastError(String url, String errorMessage) {
		Intent localIntent = new Intent();
		localIntent.setAction("com.mivorio.dev274283.app269762.FileDownloader.broadcast.ERROR");
		localIntent.addCategory(Intent.CATEGORY_DEFAULT);
		localIntent.putExtra("com.mivorio.dev274283.app269762.extra.FROM_URI", url);
		localIntent.putExtra("com.mivorio.dev274283.app269762.extra.ERROR_MESSAGE", errorMessage);
		sendBroadcast(localIntent);
	}

	/**
	 * The only broadcast helper that is not private, with progress and total given in bytes.
	 */
	final void broadcastProgress(String url, long progress, long total) {
		Intent localIntent = new Intent();
		localIntent.setAction("com.mivorio.dev274283.app269762.FileDownloader.broadcast.PROGRESS");
		localIntent.addCategory(Intent.CATEGORY_DEFAULT);
		localIntent.putExtra("com.mivorio.dev274283.app269762.extra.FROM_URI", url);
		localIntent.putExtra("com.mivorio.dev274283.app269762.extra.PROGRESS_BYTES", progress);
		localIntent.putExtra("com.mivorio.dev274283.app269762.extra.TOTAL_BYTES", total);
		sendBroadcast(localIntent);
	}

	@Override
	public void onDestroy() {
		// Also flags the live callback, so a transfer still running when the service is destroyed
		// can see the cancel.
		cancelled = true;
		if (downloadCallback != null)
			downloadCallback.cancelled = true;
		super.onDestroy();
	}

	DownloadCallback downloadCallback;

	@Override
	protected void onHandleIntent(/* @Nullable */final Intent intent) {
		// A CANCEL request is handled in onStartCommand; its queued copy has nothing to download.
		if ("com.mivorio.dev274283.app269762.FileDownloader.action.CANCEL".equals(intent.getAction()))
			return;
		// Clearing the flag here means a cancel that arrived between requests does not stop the
		// next download.
		cancelled = false;
		sourceUri = intent.getStringExtra("com.mivorio.dev274283.app269762.extra.FROM_URI");
		String toPath = intent.getStringExtra("com.mivorio.dev274283.app269762.extra.TO_PATH");
		String acceptHeader = intent.getStringExtra("com.mivorio.dev274283.app269762.extra.ACCEPT_HEADER");
		ArrayList<String> unacceptableMimeTypes = intent.getStringArrayListExtra("com.mivorio.dev274283.app269762.extra.UNACCEPTABLE_MIME_TYPES");

		// OVERWRITE defaults to true, so a request without it downloads again over an existing
		// file.
		boolean overwrite = intent.getBooleanExtra("com.mivorio.dev274283.app269762.extra.OVERWRITE", true);

		if (sourceUri != null && toPath != null) {
			File file = download(sourceUri, toPath, acceptHeader, unacceptableMimeTypes, overwrite);
			// Cancellation is checked before the result, so a stopped download reports CANCELLED
			// even when a file came back. The flag is cleared when the next download starts.
			if (cancelled) {
				broadcastCancelled(sourceUri);
			}
			else if (file != null) {
				// report download completed
				boolean autoPlay = intent.getBooleanExtra("com.mivorio.dev274283.app269762.extra.AUTOPLAY", false);
				String fromUri = sourceUri;
				String toPath2 = file.getAbsolutePath();

				Intent localIntent2 = new Intent();
				localIntent2.setAction("com.mivorio.dev274283.app269762.FileDownloader.broadcast.DOWNLOADED");
				localIntent2.addCategory(Intent.CATEGORY_DEFAULT);
				localIntent2.putExtra("com.mivorio.dev274283.app269762.extra.FROM_URI", fromUri);
				localIntent2.putExtra("com.mivorio.dev274283.app269762.extra.TO_PATH", toPath2);
				localIntent2.putExtra("com.mivorio.dev274283.app269762.extra.AUTOPLAY", autoPlay);
				sendBroadcast(localIntent2);
			}
		}
		else broadcastError(sourceUri, "Invalid Parameters");
	}

	/**
	 * Both fields are written on the main thread in onStartCommand and read on the worker thread,
	 * which is why they are volatile.
	 */
	private volatile String sourceUri;
	private volatile boolean cancelled;

	@Override
	public int onStartCommand(final Intent intent, final int flags, final int startId) {
		if (intent != null) {
			final String action = intent.getAction();
			// The cancel is acted on here, before super.onStartCommand queues the intent, because
			// the worker thread may be busy with the download being cancelled.
			if (action != null && action.equals("com.mivorio.dev274283.app269762.FileDownloader.action.CANCEL")) {
				String fromUri = intent.getStringExtra("com.mivorio.dev274283.app269762.extra.FROM_URI");
				// A null FROM_URI cancels whatever is running, while a non-empty one must match
				// the current source. An empty FROM_URI cancels nothing.
				if (fromUri == null || (fromUri.length() > 0 && fromUri.equals(sourceUri))) {
					cancelled = true;
					if (downloadCallback != null)
						downloadCallback.cancelled = true;
					broadcastCancelled(sourceUri);
				}
			}
		}

		return super.onStartCommand(intent, flags, startId);
	}

}
