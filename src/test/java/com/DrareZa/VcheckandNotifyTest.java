/*
 * Checks the two files home fetches at start, a version number and a news page, by serving them
 * from a local HttpServer. Each call opens home, waits until both files have been requested and
 * the expected number of dialogs is up, and waits a moment longer to catch an extra dialog. It
 * then stops the server and reads back the dialog titles in the order they were shown. For the
 * news dialog it also checks the page that the WebView was given.
 */
package com.DrareZa;

import static com.DrareZa.TestSupport.idle;
import static com.DrareZa.TestSupport.idleUntil;
import static com.DrareZa.TestSupport.sleep;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.os.Looper;
import android.webkit.WebView;

import com.DorviVia.GlowDraw.R;
import com.sun.net.httpserver.HttpServer;

import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

/** The vendor's site is served on port 80 of this machine, which the test hosts file names. */
@RunWith(RobolectricTestRunner.class)
public class VcheckandNotifyTest {

	/**
	 * The %, # and ! characters check that the page reaches the WebView unchanged.
	 */
	private static final String HTML = "<p>Contest! 100% #1</p>";

	/** Opens home while the site serves the two files and returns the titles of the dialogs shown. */
	private static List<String> dialogsFor(String version, String html, int expected) throws Exception {
		// This counts answered requests, so the wait below knows when both files were fetched.
		AtomicInteger served = new AtomicInteger();
		// A backlog of 0 takes the system default, and binding port 80 fails if it is already in
		// use.
		HttpServer site = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 80), 0);
		site.createContext("/", exchange -> {
			String path = exchange.getRequestURI().getPath();
			// Any path other than the two known ones gets an empty body.
			byte[] body = (path.equals("/app.v20") ? version : path.equals("/notifyv2.html") ? html : "").getBytes(StandardCharsets.UTF_8);
			// A length of -1 tells HttpServer there is no body. A length of 0 would instead mean a
			// chunked reply.
			exchange.sendResponseHeaders(200, body.length > 0 ? body.length : -1);
			exchange.getResponseBody().write(body);
			exchange.close();
			served.incrementAndGet();
		});
		site.start();
		try {
			Robolectric.setupActivity(HomeActivity.class);
			// This advances the phone's clock so delayed work in home starts before the real-time
			// wait below.
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
			// idleUntil gives up after about 5 s of real time.
			idleUntil(() -> served.get() == 2 && ShadowDialog.getShownDialogs().size() >= expected);
			sleep(300); // time for a dialog too many
			idle();
		} finally {
			// The server is stopped even when the wait fails, so the next call can bind port 80
			// again.
			site.stop(0);
		}
		List<String> titles = new ArrayList<String>();
		for (Dialog dialog : ShadowDialog.getShownDialogs()) {
			titles.add(shadowOf((AlertDialog) dialog).getTitle().toString());
			// Only the dialog whose title matches the notification title string holds the news
			// WebView.
			if (dialog.getContext().getString(R.string.notificationTitle).equals(titles.get(titles.size() - 1))) {
				WebView page = (WebView) shadowOf((AlertDialog) dialog).getView();
				assertEquals(html + "\n", shadowOf(page).getLastLoadDataWithBaseURL().data); // read line by line
			}
		}
		return titles;
	}

	@Test
	public void newerVersionAndNewsShowTheirDialogs() throws Exception {
		// A served "21" is newer than the installed version, so the update dialog appears. The
		// promotion dialog appears with it, and the news dialog comes last.
		assertEquals("[Please try our Doodle Toy app also!, New version available, News]", dialogsFor("21\n", HTML, 3).toString());
	}

	@Test
	public void installedVersionShowsNoUpdateAndEmptyNewsNothing() throws Exception {
		// With an equal version, only the news dialog is shown.
		assertEquals("[News]", dialogsFor("20", HTML, 1).toString());
		// This empties Robolectric's list of shown dialogs, so the second call counts only its
		// own.
		ShadowDialog.reset();
		// An empty news file yields no dialog at all.
		assertEquals("[]", dialogsFor("20", "", 0).toString());
	}
}
