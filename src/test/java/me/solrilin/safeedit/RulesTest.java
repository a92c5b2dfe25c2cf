/*
 * Checks four shared rules. A small speed spreads an edit over several ticks yet ends with the
 * same blocks as one tick. A wrong argument count answers with the error and the usage and
 * schedules nothing. An edit that cannot start leaves nothing to stop or undo. A player without
 * permission gets the server's unknown-command reply.
 */
package me.solrilin.safeedit;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;
import java.util.Map;

import org.bukkit.entity.Player;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.params.ParameterizedTest;
import org.junit.jupiter.params.provider.CsvSource;
import org.junit.jupiter.params.provider.ValueSource;

/**
 * The rules every command rests on: the speed, the argument counts and the permissions.
 */
class RulesTest extends PluginTestBase {
	/**
	 * Tick count of the last edit() call, read after each call.
	 */
	private int ticks;

	@ParameterizedTest
	@ValueSource(strings = {"//set wool:2", "//sphere stone 3", "//hsphere stone 4,3,2", "//cyl stone 3 4", "//hcyl stone 4,2 3",
			"//walls stone", "//faces stone", "//replace grass stone", "//cut", "//paste"})
	void smallSpeedSpreadsTheEditAndEndsWithTheSameBlocks(String command) throws Exception {
		// The config's default speed of 1000 finishes each scene in one tick; the same command at
		// speed 7 must take more than 3 ticks.
		Map<String, String> inOneTick = edit(command, "");
		assertEquals(1, ticks);
		// stop() and start() give a new server and world, so the second run begins from the same
		// blocks as the first.
		stop();
		start();
		Map<String, String> spread = edit(command, " 7");
		assertTrue(ticks > 3, ticks + " ticks");
		assertEquals(inOneTick, spread);
	}

	private Map<String, String> edit(String command, String speed) {
		fill(-2, 5, -1, 1, 5, 1, 4, 0);
		put(0, 6, 0, 1, 0);
		put(2, 4, 2, 1, 0);
		select(-3, 4, -2, 3, 7, 2);
		// //paste needs a clipboard, so the scene is first cut standing at (0,5,0) and then pasted
		// from (2,6,1), an offset of (2,1,1).
		if (command.equals("//paste")) {
			tp(alice, 0, 5, 0);
			alice.chat("//cut");
			runAll();
			tp(alice, 2, 6, 1);
		} else {
			tp(alice, 0, 5, 0);
		}
		alice.chat(command + speed);
		ticks = runAll();
		// The snapshot box reaches well past the selection, so stray blocks outside it also show.
		return snapshot(-8, 0, -8, 8, 12, 8);
	}

	@ParameterizedTest
	@CsvSource(delimiter = '|', value = {
			"//set|Too Few Arguments|//set <block> [speed]",
			"//set stone 5 5|Too Many Arguments|//set <block> [speed]",
			"//sphere stone|Too Few Arguments|//sphere <block> <radius>[,<radius>,<radius>] [speed]",
			"//sphere stone 3 5 5|Too Many Arguments|//sphere <block> <radius>[,<radius>,<radius>] [speed]",
			"//hsphere stone|Too Few Arguments|//hsphere <block> <radius>[,<radius>,<radius>] [speed]",
			"//hsphere stone 3 5 5|Too Many Arguments|//hsphere <block> <radius>[,<radius>,<radius>] [speed]",
			"//cyl stone 3|Too Few Arguments|//cyl <block> <radius>[,<radius>] [height] [speed]",
			"//cyl stone 3 2 5 5|Too Many Arguments|//cyl <block> <radius>[,<radius>] [height] [speed]",
			"//hcyl stone 3|Too Few Arguments|//hcyl <block> <radius>[,<radius>] [height] [speed]",
			"//hcyl stone 3 2 5 5|Too Many Arguments|//hcyl <block> <radius>[,<radius>] [height] [speed]",
			"//replace stone|Too Few Arguments|//replace [from-block] <to-block> [speed]",
			"//replace stone dirt 5 5|Too Many Arguments|//replace [from-block] <to-block> [speed]",
			"//walls|Too Few Arguments|//walls <block> [speed]",
			"//walls stone 5 5|Too Many Arguments|//walls <block> [speed]",
			"//faces|Too Few Arguments|//faces <block> [speed]",
			"//outline stone 5 5|Too Many Arguments|//faces <block> [speed]",
			"//regen 5 5|Too Many Arguments|//regen [speed]",
			"//drain|Too Few Arguments|//drain <radius> [speed]",
			"//drain 3 5 5|Too Many Arguments|//drain <radius> [speed]",
			"//fixwater|Too Few Arguments|//fixwater <radius> [speed]",
			"//fixwater 3 5 5|Too Many Arguments|//fixwater <radius> [speed]",
			"//fixlava|Too Few Arguments|//fixlava <radius> [speed]",
			"//fixlava 3 5 5|Too Many Arguments|//fixlava <radius> [speed]"})
	void wrongArgumentCountsAnswerWithTheUsage(String command, String error, String usage) {
		// With a selection in place, the only failure left is the argument count; clearing the
		// messages lets the whole reply be compared.
		select(0, 5, 0, 2, 5, 2);
		alice.getMessages().clear();
		alice.chat(command);
		assertEquals(List.of(error, usage), alice.getMessages());
		assertFalse(server.getScheduler().hasPendingTasks());
	}

	@ParameterizedTest
	@CsvSource(delimiter = '|', value = {
			"//set foo|Unknown block type: foo",
			"//set stone|Make a region selection first.",
			"//sphere foo 2|Unknown block type: foo",
			"//cyl foo 2 2|Unknown block type: foo",
			"//cyl stone 2 0|",
			"//walls stone|Make a region selection first.",
			"//faces foo|Unknown block type: foo",
			"//replace foo stone|Unknown block type: foo",
			"//replace stone foo|Unknown block type: foo",
			"//replace stone sand|Make a region selection first.",
			"//cut|Make a region selection first.",
			"//paste|Your clipboard is empty."})
	void anEditThatCannotStartSaysWhyAndLeavesNoHistory(String command, String message) {
		// A new player has no selection, clipboard or history. The //cyl row with height 0 has an
		// empty message column, which CsvSource reads as null, so that row expects no message at
		// all.
		Player carol = server.join("carol", true);
		carol.chat(command);
		runAll();
		assertEquals(message, lastMessage(carol));
		// Neither a stop nor an undo finds anything, so the failed command left no running edit
		// and no history.
		carol.chat("//sstop");
		assertEquals("There Is No Edit To Stop!", lastMessage(carol));
		carol.chat("//sundo");
		assertEquals("Nothing left to undo.", lastMessage(carol));
	}

	@Test
	void playerWithoutPermissionIsNotIntercepted() {
		// Joins without op; every command, //sstop and //sundo included, must get the
		// unknown-command reply and leave the blocks unchanged.
		Player bob = server.join("bob", false);
		tp(bob, 0, 5, 0);
		bob.chat("//pos1");
		tp(bob, 2, 5, 2);
		bob.chat("//pos2");
		Map<String, String> before = snapshot(-3, 0, -3, 3, 8, 3);
		for (String command : List.of("//set stone", "//sphere stone 2", "//hsphere stone 2", "//cyl stone 2 2", "//hcyl stone 2 2",
				"//sundo", "//paste", "//replace grass stone", "//cut", "//walls stone", "//faces stone", "//outline stone",
				"//regen", "//drain 3", "//fixwater 3", "//fixlava 3", "//sstop")) {
			bob.chat(command);
			assertEquals("Unknown command.", lastMessage(bob), command);
		}
		runAll();
		assertEquals(before, snapshot(-3, 0, -3, 3, 8, 3));
	}
}
