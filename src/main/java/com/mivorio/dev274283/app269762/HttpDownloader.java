package com.mivorio.dev274283.app269762;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Collection;
import java.util.Locale;

/**
 * HTTP helpers: open a GET connection, check its content type, and save its body to a file.
 */
final class HttpDownloader {
	private HttpDownloader() {
	}

	/** A connection to url asking for the accept type; the user agent is sent when not null. */
	static HttpURLConnection openConnection(String url, String accept, String userAgent, int connectTimeout, int readTimeout) throws IOException {
		HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
		connection.setConnectTimeout(connectTimeout);
		connection.setReadTimeout(readTimeout);
		if (accept != null) {
			connection.setRequestProperty("Accept", accept);
		}
		if (userAgent != null) {
			connection.setRequestProperty("User-Agent", userAgent);
		}
		return connection;
	}

	/** Whether the answer's media type, without its parameters, is one of the given types. */
	static boolean hasUnacceptableContentType(HttpURLConnection connection, Collection<?> unacceptableMimeTypes) {
		String contentType = connection.getContentType();
		if (contentType == null) {
			return false;
		}
		int end = contentType.indexOf(';');
		String mimeType = (end >= 0? contentType.substring(0, end): contentType).trim().toLowerCase(Locale.US);
		return unacceptableMimeTypes.contains(mimeType);
	}

	/**
	 * Saves the body into file through a ".part" file that replaces it only when the whole body
	 * came; progress goes to the callback, and a cancel stops it and leaves file as it was.
	 */
	static void saveToFile(HttpURLConnection connection, File file, DownloadCallback callback) throws IOException {
		File part = new File(file.getPath() + ".part");
		boolean saved = false;
		try {
			long total = connection.getContentLength();
			long bytes = 0;
			InputStream in = connection.getInputStream();
			try {
				OutputStream out = new FileOutputStream(part);
				try {
					byte[] buffer = new byte[8192];
					int n;
					while (!callback.cancelled && (n = in.read(buffer)) != -1) {
						out.write(buffer, 0, n);
						bytes += n;
						callback.onProgress(bytes, total);
					}
				} finally {
					out.close();
				}
			} finally {
				in.close();
			}
			if (callback.cancelled) {
				return;
			}
			if (total >= 0 && bytes < total) {
				throw new IOException("Download incomplete.");
			}
			if (!part.renameTo(file)) {
				throw new IOException("Could not write " + file.getPath());
			}
			saved = true;
		} finally {
			connection.disconnect();
			if (!saved) {
				part.delete();
			}
		}
	}
}
