package net.telritix.news.mobile.android.rss.lib;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.ActivityManager;
import android.app.Application;
import android.content.Context;
import android.os.Looper;
import android.preference.PreferenceManager;

import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.net.ContentHandler;
import java.net.InetSocketAddress;
import java.net.URLConnection;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.Callable;

import org.robolectric.RuntimeEnvironment;

/** The host's side of the tests: the device's settings, a local feed server, waiting. */
public class TestSupport {

	public static Application app() {
		return RuntimeEnvironment.getApplication();
	}

	/** A device with the given memory class (below 24 is a low-memory one) and phone state access. */
	public static void device(int memoryClass) {
		shadowOf(app()).grantPermissions(Manifest.permission.READ_PHONE_STATE);
		shadowOf((ActivityManager) app().getSystemService(Context.ACTIVITY_SERVICE)).setMemoryClass(memoryClass);
	}

	/** The tutorial was seen and the bundled database copied, as after a first launch. */
	public static SourcesSqliteDBHelper installedApp() throws Exception {
		device(64);
		// Marks the first-launch tutorial as seen.
		PreferenceManager.getDefaultSharedPreferences(app()).edit().putString("RUNB4-5", "YES").commit();
		SourcesSqliteDBHelper db = new SourcesSqliteDBHelper(app());
		db.createDataBase();
		db.openDataBase();
		// Every bundled source starts unchecked, so the only sources in play are the ones a test
		// adds.
		db.execSql("UPDATE sources SET checked = 0");
		return db;
	}

	/**
	 * URL.getContent() of an image gives the connection's stream, as on Android, where the JVM
	 * would build an AWT image producer. A JVM takes this factory once, so later calls keep it.
	 */
	public static void imagesAsStreams() {
		// The JVM accepts this factory once and throws an Error on any later call. That Error is
		// swallowed, so every test may call this.
		try {
			// Returning null for other types lets the JVM's default content handlers deal with
			// them.
			URLConnection.setContentHandlerFactory(type -> !type.startsWith("image/") ? null : new ContentHandler() {
				@Override
				public Object getContent(URLConnection connection) throws IOException {
					return connection.getInputStream();
				}
			});
		} catch (Error setBeforeInThisJvm) {
		}
	}

	/** Runs the main looper until the condition holds, while background tasks go on. */
	public static void waitFor(Callable<Boolean> condition) throws Exception {
		// Gives up after 20 s and polls every 20 ms. The looper is idled before each check, so
		// work posted to the main thread by background tasks runs first.
		long end = System.currentTimeMillis() + 20000;
		while (true) {
			shadowOf(Looper.getMainLooper()).idle();
			if (condition.call()) {
				return;
			}
			if (System.currentTimeMillis() > end) {
				throw new AssertionError("timed out");
			}
			Thread.sleep(20);
		}
	}

	/** An HTTP server on 127.0.0.1 that serves the given path/body pairs. */
	public static HttpServer serve(final String... pathsAndBodies) throws Exception {
		// Port 0 takes any free port, which url() reads back. A backlog of 0 takes the system
		// default.
		return serveOn(HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0), pathsAndBodies);
	}

	public static <S extends HttpServer> S serveOn(S server, final String... pathsAndBodies) {
		// The arguments alternate path then body. An odd count throws at i + 1.
		for (int i = 0; i < pathsAndBodies.length; i += 2) {
			// The Content-Length is the UTF-8 byte count, not the character count.
			final byte[] body = pathsAndBodies[i + 1].getBytes(StandardCharsets.UTF_8);
			server.createContext(pathsAndBodies[i], exchange -> {
				exchange.sendResponseHeaders(200, body.length);
				exchange.getResponseBody().write(body);
				exchange.close();
			});
		}
		server.start();
		return server;
	}

	public static String url(HttpServer server, String path) {
		return "http://127.0.0.1:" + server.getAddress().getPort() + path;
	}
}
