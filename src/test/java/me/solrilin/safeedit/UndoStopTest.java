/*
 * Runs //sundo and //sstop through chat. Undo restores every id and data value, deletes the
 * history file and takes back one edit per call. A missing file is reported. A stopped edit of any
 * kind tried stops guarding its blocks and its chunk.
 */
package me.solrilin.safeedit;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.util.Map;

import org.bukkit.event.block.BlockBreakEvent;
import org.bukkit.event.world.ChunkUnloadEvent;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.params.ParameterizedTest;
import org.junit.jupiter.params.provider.ValueSource;

/**
 * //sundo puts back what the edits overwrote, newest first; //sstop stops the latest running edit.
 */
class UndoStopTest extends PluginTestBase {

	@Test
	void undoRestoresEveryBlockAndDeletesTheHistory() {
		// Mixed ids and data values in the box make the restore check both parts of each block.
		put(0, 5, 0, 1, 0);
		put(1, 5, 2, 35, 3);
		put(2, 6, 1, 35, 14);
		put(3, 6, 3, 4, 0);
		Map<String, String> before = snapshot(0, 4, 0, 3, 6, 3);
		select(0, 4, 0, 3, 6, 3);
		alice.chat("//set glass");
		runAll();
		alice.chat("//sundo");
		runAll();
		assertEquals(before, snapshot(0, 4, 0, 3, 6, 3));
		assertEquals("Undo successful.", lastMessage(alice));
		// A finished undo removes its file, so the next //sundo finds nothing.
		assertFalse(new File("plugins/SafeEdit/alice/history0.undo").exists());
		alice.chat("//sundo");
		assertEquals("Nothing left to undo.", lastMessage(alice));
	}

	@Test
	void undoOfAMissingHistorySaysSoAndEnds() {
		select(0, 5, 0, 1, 5, 1);
		alice.chat("//set stone");
		runAll();
		// With the file deleted the undo fails, and the failed undo must still leave no running
		// edit behind.
		new File("plugins/SafeEdit/alice/history0.undo").delete();
		alice.chat("//sundo");
		runAll();
		assertEquals("Undo failed: history0.undo could not be read.", lastMessage(alice));
		alice.chat("//sstop");
		assertEquals("There Is No Edit To Stop!", lastMessage(alice));
	}

	@Test
	void undoGoesBackOneEditAtATimeAtTheGivenSpeed() {
		select(0, 5, 0, 3, 6, 3);
		alice.chat("//set stone");
		runAll();
		alice.chat("//set glass");
		runAll();
		// Speed 4 on the 4×2×4 box of 32 blocks takes more than two ticks, and the first undo
		// takes back only the newer edit.
		alice.chat("//sundo 4");
		assertTrue(runAll() > 2);
		assertEquals(Map.of("1:0", 32), count(0, 5, 0, 3, 6, 3));
		alice.chat("//sundo");
		runAll();
		assertEquals(Map.of("0:0", 32), count(0, 5, 0, 3, 6, 3));
	}

	@Test
	void undoOfAFixSpreadOverTicksRestoresTheMovingWater() {
		fill(-2, 4, -2, 2, 4, 2, 8, 0);
		// Radius 3 at speed 2 spreads the fix over many ticks; the undo must still put back 8:0 on
		// all 25 positions.
		alice.chat("//fixwater 3 2");
		assertTrue(runAll() > 3);
		alice.chat("//sundo");
		runAll();
		assertEquals(Map.of("8:0", 25), count(-2, 4, -2, 2, 4, 2));
	}

	@Test
	void stopEndsTheLatestRunningEdit() {
		select(0, 5, 0, 4, 6, 4);
		alice.chat("//set stone 5");
		// One tick at speed 5 sets 5 of the 50 blocks; after //sstop, runAll changes nothing more,
		// leaving 45 air.
		server.getScheduler().tick();
		alice.chat("//sstop");
		assertEquals("Edit Stoped", lastMessage(alice));
		runAll();
		assertEquals(Map.of("0:0", 45, "1:0", 5), count(0, 5, 0, 4, 6, 4));
		alice.chat("//sstop");
		assertEquals("There Is No Edit To Stop!", lastMessage(alice));
	}

	@ParameterizedTest
	@ValueSource(strings = {"//set stone 5", "//replace water stone 5", "//cut 5", "//paste 5", "//regen 5", "//fixwater 3 2", "//drain 3 2"})
	void aStoppedEditNoLongerGuardsItsBlocks(String command) {
		fill(-2, 4, -2, 2, 4, 2, 8, 0);
		select(-2, 4, -2, 2, 6, 2);
		tp(alice, 0, 4, 0);
		if (command.startsWith("//paste")) {
			alice.chat("//cut");
			runAll();
		}
		alice.chat(command);
		server.getScheduler().tick();
		alice.chat("//sstop");
		assertEquals("Edit Stoped", lastMessage(alice));
		// Once the edit is stopped, neither a break at (1,4,1) nor an unload of chunk (0,0) may be
		// cancelled.
		BlockBreakEvent breaking = new BlockBreakEvent(world.getBlockAt(1, 4, 1));
		server.getPluginManager().callEvent(breaking);
		assertFalse(breaking.isCancelled());
		ChunkUnloadEvent unload = new ChunkUnloadEvent(world.getChunkAt(0, 0));
		server.getPluginManager().callEvent(unload);
		assertFalse(unload.isCancelled());
	}

	@Test
	void stopEndsARunningRegenAndNotAFinishedOne() {
		put(5, 6, 5, 20, 0);
		select(0, 5, 0, 1, 5, 1);
		alice.chat("//regen 100");
		// At speed 100, one tick leaves the regen running; after //sstop nothing stays scheduled
		// and (5,6,5) keeps its 20:0. The second //regen runs to its end, so //sstop then finds no
		// edit.
		server.getScheduler().tick();
		alice.chat("//sstop");
		assertEquals("Edit Stoped", lastMessage(alice));
		assertEquals(0, runAll());
		assertEquals("20:0", at(5, 6, 5));
		alice.chat("//regen");
		runAll();
		assertEquals("Region regenerated.", lastMessage(alice));
		alice.chat("//sstop");
		assertEquals("There Is No Edit To Stop!", lastMessage(alice));
	}
}
