/*
 * Robolectric tests drive PlaylistFetcher against a local feed server. Each fetch writes or
 * deletes the playlist's JSON file in a temp folder, points JVM HTTP proxy settings at the server,
 * runs the fetcher synchronously, then drains the main looper so posted messages land in received.
 * Results are checked through the Library in the message bundle and reflection on private fields,
 * or through log entries when a feed is rejected.
 */
package com.obradex.hexamobrecoverylite.b;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import com.obradex.hexamobrecoverylite.a.Library;

import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;

import standin.FeedServer;

@RunWith(RobolectricTestRunner.class)
public class PlaylistFetcherTest {
	static final String ID = "PLoTMWHkkEachYA71whncaeMVJtfLoN9xH";
	File feeds;
	HttpServer server;
	final List<Bundle> received = new ArrayList<Bundle>();

	@Before
	public void startFeedServer() throws Exception {
		feeds = Files.createTempDirectory("feeds").toFile();
		server = FeedServer.start(feeds);
		// The proxy properties send the fetcher's http requests to the local server whatever host
		// they name; the server only matches the path's last segment.
		System.setProperty("http.proxyHost", "127.0.0.1");
		System.setProperty("http.proxyPort", String.valueOf(server.getAddress().getPort()));
	}

	@After
	public void stopFeedServer() {
		System.clearProperty("http.proxyHost");
		System.clearProperty("http.proxyPort");
		server.stop(0);
	}

	void fetch(String feed) throws Exception {
		File file = new File(feeds, ID + ".json");
		// A null feed removes the file so the server answers 404.
		if (feed == null) file.delete();
		else Files.write(file.toPath(), feed.getBytes());
		Handler handler = new Handler(Looper.getMainLooper()) {
			public void handleMessage(Message msg) {
				received.add(msg.getData());
			}
		};
		// run() executes on the test thread, so the fetch finishes first; idle() then delivers the
		// queued messages to handleMessage.
		new PlaylistFetcher(handler, "Tutorials").run();
		shadowOf(Looper.getMainLooper()).idle();
	}

	/**
	 * Only fields declared on the object's own class are found, not inherited ones.
	 */
	static Object field(Object object, String name) throws Exception {
		Field field = object.getClass().getDeclaredField(name);
		field.setAccessible(true);
		return field.get(object);
	}

	@Test
	public void deliversTheFeedAsALibrary() throws Exception {
		fetch("{\"data\":{\"items\":["
				+ "{\"title\":\"First\",\"player\":{\"mobile\":\"m1\",\"default\":\"d1\"},\"thumbnail\":{\"sqDefault\":\"t1\"}},"
				+ "{\"title\":\"Second\",\"player\":{\"default\":\"d2\"},\"thumbnail\":{\"sqDefault\":\"t2\"}}]}}");
		assertEquals(1, received.size());
		Library library = (Library) received.get(0).getSerializable("Library");
		assertEquals("Tutorials", field(library, "name"));
		List<?> videos = (List<?>) field(library, "entries");
		assertEquals(2, videos.size());
		// The first item has a mobile player, so m1 is expected; the second lacks one, so the
		// default d2 is expected.
		String[][] expected = { { "First", "m1", "t1" }, { "Second", "d2", "t2" } };
		for (int i = 0; i < 2; i++) {
			assertEquals(expected[i][0], field(videos.get(i), "name"));
			assertEquals(expected[i][1], field(videos.get(i), "videoUrl"));
			assertEquals(expected[i][2], field(videos.get(i), "thumbnailUrl"));
		}
	}

	@Test
	public void badFeedsAreLoggedAndNotSent() throws Exception {
		fetch("not json");
		// This item has no thumbnail object, which the test expects to be rejected.
		fetch("{\"data\":{\"items\":[{\"title\":\"First\",\"player\":{\"default\":\"d1\"}}]}}");
		fetch("{}");
		fetch(null);
		assertEquals(0, received.size());
		// Each of the four bad feeds logs once under this tag: index 0 is the unparsable text,
		// index 3 the 404 from the deleted file.
		assertEquals(4, ShadowLog.getLogsForTag("Feck").size());
		assertTrue(ShadowLog.getLogsForTag("Feck").get(0).throwable instanceof org.json.JSONException);
		assertTrue(ShadowLog.getLogsForTag("Feck").get(3).throwable instanceof java.io.IOException);
	}
}
