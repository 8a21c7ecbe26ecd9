package stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.HashSet;
import java.util.Set;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;

/**
 * A stand-in for the radio stations' SHOUTcast hosts, own code, for tests and for trying the app by
 * hand. One instance is one station on one port of 127.0.0.1, as with SHOUTcast: it serves its
 * station lists (/listen.pls, /listen.m3u), an endless live tone at 64 kbps (/stream), the status
 * page computed from its real listeners (/7.html), short remote audio files (/files/*.wav), small
 * HTML pages (*.html) and a failing /error.
 */
public class StationServer implements HttpHandler {
	private static final int RATE = 8000, CHUNK = 800, BITRATE = 64, MAX_LISTENERS = 32;
	private static final String[] SONGS = {"Morning Tune", "Midday Groove", "Evening Drive", "Night Owl"};
	/** One second of a 440 Hz tone, 8-bit unsigned samples; it loops without a seam. */
	private static final byte[] TONE = new byte[RATE];

	static {
		for (int i = 0; i < RATE; i++) {
			TONE[i] = (byte) (128 + 100 * Math.sin(2 * Math.PI * 440 * i / RATE));
		}
	}

	private final String name;
	private final int port;
	private final Set<String> uniqueHosts = new HashSet<String>();
	private HttpServer server;
	private ExecutorService executor;
	private volatile boolean running;
	private long startTime;
	private int currentListeners, peakListeners, streamRequests;

	public StationServer(String name, int port) {
		this.name = name;
		this.port = port;
	}

	public StationServer start() throws IOException {
		server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
		executor = Executors.newCachedThreadPool();
		server.setExecutor(executor);
		server.createContext("/", this);
		startTime = System.currentTimeMillis();
		running = true;
		server.start();
		return this;
	}

	public int getPort() {
		return server.getAddress().getPort();
	}

	/** Stops the station at once, ending the open streams before it returns. */
	public void stop() {
		running = false;
		server.stop(0);
		executor.shutdownNow();
		try {
			executor.awaitTermination(2, TimeUnit.SECONDS);
		} catch (InterruptedException e) {
			Thread.currentThread().interrupt();
		}
	}

	/** The song on air: the station's titles change every 10 seconds of running time. */
	public String getSongTitle() {
		long slot = (System.currentTimeMillis() - startTime) / 10000;
		return name + " - " + SONGS[(int) (slot % SONGS.length)];
	}

	public synchronized int getCurrentListeners() {
		return currentListeners;
	}

	public synchronized int getPeakListeners() {
		return peakListeners;
	}

	public synchronized int getUniqueListeners() {
		return uniqueHosts.size();
	}

	public synchronized int getStreamRequests() {
		return streamRequests;
	}

	@Override
	public void handle(HttpExchange ex) throws IOException {
		String path = ex.getRequestURI().getPath();
		String url = "http://127.0.0.1:" + getPort() + "/stream";
		if (path.equals("/listen.pls")) {
			send(ex, 200, "audio/x-scpls", "[playlist]\nFile1=" + url + "\nTitle1=" + name + " live\nLength1=-1\n"
					+ "File2=" + url + "?hq\nTitle2=" + name + " live (high quality)\nLength2=-1\n"
					+ "NumberOfEntries=2\nVersion=2\n");
		} else if (path.equals("/listen.m3u")) {
			send(ex, 200, "audio/x-mpegurl", "#EXTM3U\n#EXTINF:-1," + name + " live\n" + url + "\n");
		} else if (path.equals("/stream")) {
			stream(ex);
		} else if (path.equals("/7.html")) {
			String status;
			synchronized (this) {
				status = currentListeners + ",1," + peakListeners + "," + MAX_LISTENERS + "," + uniqueHosts.size()
						+ "," + BITRATE + "," + getSongTitle();
			}
			send(ex, 200, "text/html", "<html><body>" + status + "</body></html>");
		} else if (path.startsWith("/files/") && path.endsWith(".wav")) {
			byte[] file = new byte[44 + RATE];
			System.arraycopy(wavHeader(RATE), 0, file, 0, 44);
			System.arraycopy(TONE, 0, file, 44, RATE);
			send(ex, 200, "audio/x-wav", file);
		} else if (path.endsWith(".html")) {
			send(ex, 200, "text/html", "<html><head><title>" + name + "</title></head>"
					+ "<body><p>This is a web page of " + name + ", not audio.</p></body></html>");
		} else if (path.equals("/error")) {
			send(ex, 500, "text/plain", "Internal Server Error\n");
		} else {
			send(ex, 404, "text/plain", "Not Found\n");
		}
	}

	/** Writes the live tone at the real bitrate pace while the listener stays and the station runs. */
	private void stream(HttpExchange ex) {
		synchronized (this) {
			streamRequests++;
			uniqueHosts.add(ex.getRemoteAddress().getHostString());
			peakListeners = Math.max(peakListeners, ++currentListeners);
		}
		ex.getResponseHeaders().set("Content-Type", "audio/x-wav");
		ex.getResponseHeaders().set("icy-name", name);
		ex.getResponseHeaders().set("icy-br", String.valueOf(BITRATE));
		try {
			ex.sendResponseHeaders(200, 0);
			OutputStream out = ex.getResponseBody();
			out.write(wavHeader(0x7fffffff));
			long begin = System.nanoTime();
			for (long sent = 0; running; sent += CHUNK) {
				out.write(TONE, (int) (sent % RATE), CHUNK);
				out.flush();
				long ahead = (sent + CHUNK) * 1000 / RATE - (System.nanoTime() - begin) / 1000000;
				if (ahead > 0) {
					Thread.sleep(ahead);
				}
			}
		} catch (IOException | InterruptedException e) {
			// the listener has gone or the station stops
		} finally {
			synchronized (this) {
				currentListeners--;
			}
			ex.close();
		}
	}

	/** A 44-byte PCM WAV header for 8 kHz, 8-bit mono with the given data length. */
	private static byte[] wavHeader(int dataLength) {
		byte[] h = "RIFF....WAVEfmt ....................data....".getBytes(StandardCharsets.US_ASCII);
		int[][] fields = {{4, 36 + dataLength, 4}, {16, 16, 4}, {20, 1, 2}, {22, 1, 2}, {24, RATE, 4},
				{28, RATE, 4}, {32, 1, 2}, {34, 8, 2}, {40, dataLength, 4}};
		for (int[] f : fields) {
			for (int i = 0; i < f[2]; i++) {
				h[f[0] + i] = (byte) (f[1] >>> (8 * i));
			}
		}
		return h;
	}

	private static void send(HttpExchange ex, int code, String type, String body) throws IOException {
		send(ex, code, type, body.getBytes(StandardCharsets.UTF_8));
	}

	private static void send(HttpExchange ex, int code, String type, byte[] body) throws IOException {
		ex.getResponseHeaders().set("Content-Type", type);
		ex.sendResponseHeaders(code, body.length);
		OutputStream out = ex.getResponseBody();
		out.write(body);
		out.close();
	}

	/** Starts the stations given as pairs {@code name port} and serves until killed. */
	public static void main(String[] args) throws IOException {
		if (args.length == 0) {
			args = new String[] {"radio32514", "8765", "radio32526", "8766"};
		}
		for (int i = 0; i + 1 < args.length; i += 2) {
			StationServer s = new StationServer(args[i], Integer.parseInt(args[i + 1])).start();
			String base = "http://127.0.0.1:" + s.getPort();
			System.out.println(args[i] + ": " + base + "/listen.pls " + base + "/listen.m3u " + base + "/stream "
					+ base + "/7.html");
		}
	}
}
