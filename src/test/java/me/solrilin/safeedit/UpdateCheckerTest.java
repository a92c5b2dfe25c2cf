/*
 * Starts a small HTTP server on the loopback address that serves an RSS feed, points an
 * UpdateChecker at its URL, and checks what isUpdateNeeded, getVersion and getLink report. Each
 * test calls serve once. serve keeps the server in feed so that stopFeed can stop it after the
 * test.
 */
package me.solrilin.safeedit;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.sun.net.httpserver.HttpServer;

import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.List;

import org.bukkit.entity.Player;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

/**
 * The update check against a feed served on this machine.
 */
class UpdateCheckerTest extends PluginTestBase {
	private HttpServer feed;

	/**
	 * Port 0 lets the system pick a free port, and the returned URL reads that port back from the
	 * bound address. The feed's first item has the given title and a link ending in it, and a
	 * second item titled 0.9 follows. The tests therefore expect only the first item to count.
	 */
	private String serve(String title) throws Exception {
		byte[] body = ("<rss><channel><title>SafeEdit</title><item><title>" + title
				+ "</title><link>http://127.0.0.1/files/" + title + "</link></item><item><title>0.9</title></item></channel></rss>")
				.getBytes(StandardCharsets.UTF_8);
		feed = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		feed.createContext("/files.rss", exchange -> {
			// Sending body.length as the length gives a fixed-length reply, so the whole feed is
			// written before the exchange closes.
			exchange.sendResponseHeaders(200, body.length);
			exchange.getResponseBody().write(body);
			exchange.close();
		});
		feed.start();
		return "http://127.0.0.1:" + feed.getAddress().getPort() + "/files.rss";
	}

	/**
	 * Stops whatever server a test left in feed; a test that stops the server itself sets feed to
	 * null so it is not stopped twice.
	 */
	@AfterEach
	void stopFeed() {
		if (feed != null) {
			feed.stop(0);
		}
	}

	@Test
	void anotherVersionInTheFeedIsAnUpdate() throws Exception {
		UpdateChecker uc = new UpdateChecker(SafeEdit.plugin, serve("1.1"));
		assertTrue(uc.isUpdateNeeded());
		assertEquals("1.1", uc.getVersion());
		assertEquals("http://127.0.0.1/files/1.1", uc.getLink());
	}

	@Test
	void theRunningVersionIsNoUpdate() throws Exception {
		// The test relies on 1.0 being the running plugin's version, so a matching title must not
		// count as an update.
		assertFalse(new UpdateChecker(SafeEdit.plugin, serve("1.0")).isUpdateNeeded());
	}

	@Test
	void anUnreadableFeedIsNoUpdate() throws Exception {
		String url = serve("1.1");
		// With the server stopped before the check, the URL refuses connections, and the checker
		// is expected to report no update instead of failing.
		feed.stop(0);
		feed = null;
		assertFalse(new UpdateChecker(SafeEdit.plugin, url).isUpdateNeeded());
	}

	@Test
	void aJoiningPlayerWithPermissionIsTold() throws Exception {
		// The join messages depend on the reloaded config enabling the checker, so the config is
		// written and reloaded before anyone joins.
		writeConfig("DefaultSpeed: 1000\nUpdateCheckerEnabled: true\n");
		SafeEdit.plugin.reloadConfig();
		SafeEdit.plugin.uc = new UpdateChecker(SafeEdit.plugin, serve("1.1"));
		// The second argument of join makes the player an op. Only the op is expected to get the
		// two lines, and the other player gets none.
		Player carol = server.join("carol", true);
		Player dave = server.join("dave", false);
		assertEquals(List.of("New Version Of SafeEdit Available: 1.1", "Get The New Version At: http://127.0.0.1/files/1.1"), carol.getMessages());
		assertEquals(List.of(), dave.getMessages());
	}
}
