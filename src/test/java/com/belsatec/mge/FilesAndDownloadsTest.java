/*
 * Tests the activity's file answers and its downloadFile against an HttpServer on loopback that
 * this class starts on first use. served names what the server holds, and ranges records the Range
 * header of every request it answered, so tests can see whether a download resumed. A synchronous
 * download returns 0, -2 for a missing file or -1 when nothing listens, and shows a failure dialog
 * whose negative button retries. An asynchronous one returns 0 at once and reports its states
 * through nativeDownloadState.
 */
package com.belsatec.mge;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Environment;

import com.belsatec.tjsanguo.djoy.R;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.io.RandomAccessFile;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

import org.junit.After;
import org.junit.Test;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowEnvironment;

public class FilesAndDownloadsTest extends GameHarness {
	/**
	 * Concurrent because server threads read it while the test thread adds files; keys are paths
	 * without the leading slash.
	 */
	private final Map<String, byte[]> served = new ConcurrentHashMap<>();
	/**
	 * Holds "null" for a request without a Range header.
	 */
	private final List<String> ranges = new CopyOnWriteArrayList<>();
	private HttpServer server;
	/**
	 * 3000 zero bytes unless a test fills them.
	 */
	private final byte[] content = new byte[3000];

	/** Serves the files in served, honouring "Range: bytes=N-" but for names starting "whole"; anything else is 404. */
	private String serve(String name) throws IOException {
		if (server == null) {
			// Port 0 takes a free port; the server starts on first use and stops after each test.
			server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
			server.createContext("/", this::answer);
			server.start();
		}
		return "http://127.0.0.1:" + server.getAddress().getPort() + "/" + name;
	}

	private void answer(HttpExchange exchange) throws IOException {
		byte[] data = served.get(exchange.getRequestURI().getPath().substring(1));
		String range = exchange.getRequestHeaders().getFirst("Range");
		// Names starting with whole ignore Range, so the client gets a full 200 answer even when
		// it asked to resume.
		boolean whole = range == null || exchange.getRequestURI().getPath().startsWith("/whole");
		if (data == null) {
			// A length of -1 means the 404 has no body.
			exchange.sendResponseHeaders(404, -1);
		} else {
			// Keeps only the digits of the header, so "bytes=1000-" gives 1000; this fits the
			// open-ended form only.
			int from = whole ? 0 : Integer.parseInt(range.replaceAll("\\D", ""));
			ranges.add(String.valueOf(range));
			// With 1000 of 3000 bytes already held, this sends 206 with a length of 2000.
			exchange.sendResponseHeaders(whole ? 200 : 206, data.length - from);
			try (OutputStream out = exchange.getResponseBody()) {
				out.write(data, from, data.length - from);
			}
		}
		exchange.close();
	}

	@After
	public void stopServer() {
		if (server != null) {
			server.stop(0);
		}
	}

	private File dest(String name) {
		return new File(activity.getCacheDir(), name);
	}

	/**
	 * Idles first because the dialog is posted; the title identifies it as the download failure.
	 */
	private AlertDialog failureDialog() {
		idle();
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals(activity.getString(R.string.title_download_err), shadowOf(dialog).getTitle());
		return dialog;
	}

	@Test
	public void filesAnswerFromThePackageAndStorage() throws IOException {
		assertEquals(activity.getApplicationInfo().sourceDir, activity.getAPKPath());
		// Gives the offset and size of a packaged file inside the APK, checked by reading those
		// bytes straight from the APK; a missing file gives 0 and 0.
		int[] asset = activity.getFileOffsetAndSize("engine.dat");
		byte[] bytes = new byte[asset[1]];
		try (RandomAccessFile apk = new RandomAccessFile(activity.getAPKPath(), "r")) {
			apk.seek(asset[0]);
			apk.readFully(bytes);
		}
		assertEquals("engine data\n", new String(bytes, "UTF-8"));
		assertArrayEquals(new int[] { 0, 0 }, activity.getFileOffsetAndSize("missing.dat"));

		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_UNMOUNTED);
		// Unmounted external storage makes the cache dir the writable path; when it is mounted,
		// the path is tipcat/3kDJoy under external storage, where createDir makes folders.
		assertEquals(activity.getCacheDir().getAbsolutePath(), activity.getCanWritePath());
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		File external = new File(Environment.getExternalStorageDirectory(), "tipcat/3kDJoy");
		assertEquals(external.getAbsolutePath(), activity.getCanWritePath());
		assertTrue(activity.createDir("maps"));
		assertTrue(new File(external, "maps").isDirectory());
	}

	@Test
	public void synchronousDownloadWritesAndResumes() throws IOException {
		Arrays.fill(content, (byte) 7);
		// A different last byte shows a lost or shifted tail.
		content[2999] = 9;
		served.put("pack.bin", content);
		assertEquals(0, activity.downloadFile(serve("pack.bin"), dest("pack.bin").getPath(), true));
		assertArrayEquals(content, Files.readAllBytes(dest("pack.bin").toPath()));
		assertEquals(100, activity.getDownloadProgress());

		// part.bin already holds the first 1000 bytes, so the client asks for the rest and appends
		// it.
		Files.write(dest("part.bin").toPath(), Arrays.copyOf(content, 1000));
		served.put("part.bin", content);
		assertEquals(0, activity.downloadFile(serve("part.bin"), dest("part.bin").getPath(), true));
		assertArrayEquals(content, Files.readAllBytes(dest("part.bin").toPath()));
		// The first download sent no Range header; the resumed one asked from byte 1000.
		assertEquals(Arrays.asList("null", "bytes=1000-"), ranges);

		// whole.bin also holds 1000 bytes, but the server answers 200 with all 3000. The file must
		// end at exactly 3000, so the client writes over it rather than appending.
		Files.write(dest("whole.bin").toPath(), Arrays.copyOf(content, 1000));
		served.put("whole.bin", content);
		assertEquals(0, activity.downloadFile(serve("whole.bin"), dest("whole.bin").getPath(), true));
		assertArrayEquals(content, Files.readAllBytes(dest("whole.bin").toPath()));
	}

	@Test
	public void failedDownloadsOfferRetry() throws Exception {
		// Nothing is served under late.bin yet, so the server answers 404 and the download returns
		// -2.
		assertEquals(-2, activity.downloadFile(serve("late.bin"), dest("late.bin").getPath(), true));
		AlertDialog dialog = failureDialog();
		served.put("late.bin", content);
		// The retry must download off the main thread, which refusing main-thread network checks.
		refuseNetworkOnMainThread();
		dialog.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
		idleUntil(() -> dest("late.bin").length() == content.length);
		assertEquals(content.length, dest("late.bin").length());
		// The next download runs on the main thread, so network there is allowed again first.
		allowNetworkAnywhere();

		int closedPort;
		// The socket is closed before use, so nothing listens on its port and the connection is
		// refused.
		try (ServerSocket socket = new ServerSocket(0, 1, InetAddress.getLoopbackAddress())) {
			closedPort = socket.getLocalPort();
		}
		assertEquals(-1, activity.downloadFile("http://127.0.0.1:" + closedPort + "/x", dest("x").getPath(), true));
		failureDialog();
	}

	@Test
	public void asynchronousDownloadReportsItsStates() throws Exception {
		served.put("async.bin", content);
		String done = dest("async.bin").getPath();
		// Asynchronous downloads return 0 at once, even for a file the server lacks.
		assertEquals(0, activity.downloadFile(serve("async.bin"), done, false));
		String missing = dest("gone.bin").getPath();
		assertEquals(0, activity.downloadFile(serve("gone.bin"), missing, false));
		idleUntil(() -> engine().contains("nativeDownloadState(" + missing + ", 2)"));
		List<String> calls = engine();
		int started = calls.indexOf("nativeDownloadState(" + done + ", 1)");
		// The finished file reports state 1 before 4; the missing one reports 2.
		assertTrue(started >= 0 && started < calls.indexOf("nativeDownloadState(" + done + ", 4)"));
		assertTrue(calls.contains("nativeDownloadState(" + missing + ", 2)"));
		assertEquals(content.length, new File(done).length());
	}
}
