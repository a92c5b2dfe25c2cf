/*
 * Covers the plugin's life cycle and the guards of a running edit, seen from outside. Enable
 * writes the config and registers players already online, and disable deletes the history files.
 * /safeedit reload works for the op and from the console and is refused for a player without
 * permission. A running edit cancels chunk unloads and block breaks only inside its area and only
 * while it runs.
 */
package me.solrilin.safeedit;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.nio.file.Files;
import java.util.List;

import org.bukkit.Server;
import org.bukkit.entity.Player;
import org.bukkit.event.block.BlockBreakEvent;
import org.bukkit.event.world.ChunkUnloadEvent;
import org.junit.jupiter.api.Test;

/**
 * Enabling, disabling, /safeedit reload, joining, and what a running edit holds: its chunks and
 * its blocks.
 */
class SafeEditTest extends PluginTestBase {

	@Test
	void enableWritesTheConfigAndTracksPlayersAlreadyOnline() throws Exception {
		// Restarts with no plugins folder and a player online before the plugin loads, so enable
		// must write the default config and register that player itself.
		server.shutdown();
		deleteTree(new File("plugins"));
		server = new Server();
		server.join("bob", false);
		server.loadPlugin(getClass().getClassLoader());
		assertEquals("DefaultSpeed: 1000\nUpdateCheckerEnabled: true\n", Files.readString(new File("plugins/SafeEdit/config.yml").toPath()));
		assertNotNull(SafeHandler.getPlayer("bob"));
	}

	@Test
	void disableDeletesTheHistoryFiles() {
		select(0, 5, 0, 1, 5, 1);
		alice.chat("//set stone");
		runAll();
		// A player's first edit uses history number 0.
		File history = new File("plugins/SafeEdit/alice/history0.undo");
		assertTrue(history.exists());
		server.shutdown();
		assertFalse(history.exists());
	}

	@Test
	void reloadByAnOpTakesTheNewDefaultSpeed() throws Exception {
		writeConfig("DefaultSpeed: 5\nUpdateCheckerEnabled: false\n");
		alice.chat("/safeedit reload");
		assertEquals("SafeEdit Reloaded", lastMessage(alice));
		select(0, 5, 0, 4, 6, 4);
		alice.chat("//set stone");
		// One tick at the reloaded speed of 5 places exactly 5 blocks.
		server.getScheduler().tick();
		assertEquals(5, count(0, 5, 0, 4, 6, 4).get("1:0"));
	}

	@Test
	void reloadWithoutPermissionIsRefusedWithTheUsage() throws Exception {
		Player bob = server.join("bob", false);
		writeConfig("DefaultSpeed: 5\nUpdateCheckerEnabled: false\n");
		bob.chat("/safeedit reload");
		assertEquals(List.of("You Don't Have Permission To Do This!", "/safeedit reload"), bob.getMessages());
		// The refused reload leaves the speed from the starting config.
		assertEquals(1000, SafeHandler.getDefaultSpeed());
	}

	@Test
	void reloadFromTheConsole() throws Exception {
		writeConfig("DefaultSpeed: 7\nUpdateCheckerEnabled: false\n");
		server.dispatchCommand(server.getConsoleSender(), "safeedit reload");
		assertEquals(7, SafeHandler.getDefaultSpeed());
	}

	@Test
	void joiningPlayerGetsASafePlayer() {
		Player bob = server.join("bob", false);
		assertEquals(bob, SafeHandler.getPlayer("bob").getPlayer());
	}

	@Test
	void runningEditHoldsItsChunksLoaded() {
		// Blocks x 100 to 104 lie in chunk x 6 (96 to 111), and chunk 7 starts at 112; at speed 5,
		// one tick leaves the edit running.
		select(100, 5, 0, 104, 6, 4);
		alice.chat("//set stone 5");
		server.getScheduler().tick();
		assertTrue(unloadCancelled(6, 0));
		assertFalse(unloadCancelled(7, 0));
		runAll();
		assertFalse(unloadCancelled(6, 0));
	}

	@Test
	void runningEditCancelsBlockChangesInsideItsRegionOnly() {
		select(0, 5, 0, 4, 6, 4);
		alice.chat("//set stone 5");
		server.getScheduler().tick();
		// (4,6,4) is a corner of the selection and (5,6,4) is one step outside it.
		assertTrue(breakCancelled(4, 6, 4));
		assertFalse(breakCancelled(5, 6, 4));
		runAll();
		assertFalse(breakCancelled(4, 6, 4));
	}

	private boolean unloadCancelled(int cx, int cz) {
		ChunkUnloadEvent event = new ChunkUnloadEvent(world.getChunkAt(cx, cz));
		server.getPluginManager().callEvent(event);
		return event.isCancelled();
	}

	private boolean breakCancelled(int x, int y, int z) {
		BlockBreakEvent event = new BlockBreakEvent(world.getBlockAt(x, y, z));
		server.getPluginManager().callEvent(event);
		return event.isCancelled();
	}
}
