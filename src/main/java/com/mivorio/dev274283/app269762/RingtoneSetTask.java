package com.mivorio.dev274283.app269762;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Locale;

/**
 * Reads a live stream's SHOUTcast status page (/7.html on the stream's host and port) and hands
 * the ServerStatus, or ServerStatus.empty() when unreadable, to its StatusCallback.
 */
final class RingtoneSetTask extends RingtoneTask<String, ServerStatus> {
	private final StatusCallback callback;

	RingtoneSetTask(StatusCallback callback) {
		this.callback = callback;
	}

	@Override
	protected ServerStatus doInBackground(String... urls) {
		HttpURLConnection conn = null;
		try {
			URL stream = new URL(urls[0]);
			// SHOUTcast serves the page only to browsers; other clients get the stream.
			conn = HttpDownloader.openConnection(new URL(stream.getProtocol(), stream.getHost(), stream.getPort(),
					"/7.html").toString(), null, "Mozilla/5.0", 15000, 15000);
			if (conn.getResponseCode() != HttpURLConnection.HTTP_OK) {
				return ServerStatus.empty();
			}
			InputStream in = conn.getInputStream();
			ByteArrayOutputStream out = new ByteArrayOutputStream();
			byte[] buf = new byte[1024];
			for (int n; (n = in.read(buf)) != -1 && !isCancelled(); ) {
				out.write(buf, 0, n);
			}
			in.close();
			String page = out.toString("UTF-8");
			String lower = page.toLowerCase(Locale.US);
			int start = lower.indexOf("<body>");
			int end = lower.indexOf("</body>", start);
			if (start < 0 || end < 0) {
				return ServerStatus.empty();
			}
			return ServerStatus.parse(page.substring(start + "<body>".length(), end));
		}
		catch (IOException e) {
			return ServerStatus.empty();
		}
		finally {
			if (conn != null) {
				conn.disconnect();
			}
		}
	}

	@Override
	protected void onPostExecute(ServerStatus status) {
		callback.onStreamInfo(status);
	}
}
