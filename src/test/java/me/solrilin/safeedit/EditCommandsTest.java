/*
 * Runs each edit command through chat as the op player, runs the scheduler until nothing is
 * pending, then checks the resulting blocks and the player's last message. Shape tests compare
 * every position of a surrounding box with a predicate centred on the player at (0, 10, 0). Region
 * tests select a box and count its "id:data" values.
 */
package me.solrilin.safeedit;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.Map;
import java.util.TreeMap;

import org.junit.jupiter.api.Test;

/**
 * One test a block-changing command, typed as chat and run tick by tick.
 */
class EditCommandsTest extends PluginTestBase {

	interface Shape {
		boolean has(int x, int y, int z);
	}

	/**
	 * True when the offset lies in the ball of squared radius rr. Example with 6.25, the square of
	 * 2.5: (2,0,0) is in (4), (2,1,1) is in (6) and (2,2,0) is out (8).
	 */
	static boolean in(double rr, int x, int y, int z) {
		return x * x + y * y + z * z <= rr;
	}

	/**
	 * Checks the box x, z in -r..r, y in y1..y2 (all air before): the block where the shape holds
	 * at the offset from (0, 10, 0), air elsewhere. Answers how many positions hold the block.
	 */
	int assertShape(int r, int y1, int y2, String block, Shape s) {
		Map<String, String> want = new TreeMap<String, String>();
		int n = 0;
		for (int x = -r; x <= r; x++)
			for (int y = y1; y <= y2; y++)
				for (int z = -r; z <= r; z++) {
					// Shifts y by 10 so the shape sees offsets from the centre height.
					boolean has = s.has(x, y - 10, z);
					want.put(x + "," + y + "," + z, has ? block : "0:0");
					n += has ? 1 : 0;
				}
		assertEquals(want, snapshot(-r, y1, -r, r, y2, r));
		return n;
	}

	@Test
	void setFillsTheSelection() {
		select(0, 5, 0, 4, 6, 4);
		alice.chat("//set wool:4");
		runAll();
		// The 5×2×5 selection holds 50 blocks; x 5 lies just outside it and stays air.
		assertEquals(Map.of("35:4", 50), count(0, 5, 0, 4, 6, 4));
		assertEquals("50 block(s) have been changed.", lastMessage(alice));
		assertEquals("0:0", at(5, 5, 0));
	}

	@Test
	void sphereFillsTheBallAroundThePlayer() {
		tp(alice, 0, 10, 0);
		alice.chat("//sphere stone 2");
		runAll();
		// The box reaches one block past the ball on every side, y 7 to 13 around 8 to 12, so a
		// block set outside the radius would show.
		int n = assertShape(3, 7, 13, "1:0", (x, y, z) -> in(6.25, x, y, z));
		assertEquals(n + " block(s) have been created.", lastMessage(alice));
	}

	@Test
	void hsphereKeepsAShellOneBlockThick() {
		tp(alice, 0, 10, 0);
		alice.chat("//hsphere glass 3");
		runAll();
		assertShape(4, 6, 14, "20:0", (x, y, z) -> {
			// A shell block is in the ball while at least one of its neighbours one step further
			// out along x, y or z is not; with absolute offsets, further out is always +1.
			int a = Math.abs(x), b = Math.abs(y), c = Math.abs(z);
			return in(12.25, a, b, c)
					&& !(in(12.25, a + 1, b, c) && in(12.25, a, b + 1, c) && in(12.25, a, b, c + 1));
		});
		assertEquals("0:0", at(0, 10, 0));
		assertEquals("20:0", at(0, 13, 0));
	}

	@Test
	void cylRisesFromThePlayerHeightLayers() {
		tp(alice, 0, 10, 0);
		alice.chat("//cyl wool:2 2 3");
		runAll();
		// The cylinder starts at the player's height and rises 3 layers, y 10 to 12; the box
		// checks one layer more below and two more above.
		int n = assertShape(3, 9, 14, "35:2", (x, y, z) -> y >= 0 && y < 3 && in(6.25, x, 0, z));
		assertEquals(n + " block(s) have been created.", lastMessage(alice));
	}

	@Test
	void hcylKeepsOnlyTheRim() {
		tp(alice, 0, 10, 0);
		alice.chat("//hcyl glass 3 2");
		runAll();
		assertShape(4, 9, 13, "20:0", (x, y, z) -> {
			int a = Math.abs(x), c = Math.abs(z);
			return y >= 0 && y < 2 && in(12.25, a, 0, c) && !(in(12.25, a + 1, 0, c) && in(12.25, a, 0, c + 1));
		});
		// At radius 3, (3,11,0) is on the rim because offset 4 falls outside 12.25; at (2,11,0),
		// all three outward neighbours are inside, so it stays empty.
		assertEquals("20:0", at(3, 11, 0));
		assertEquals("0:0", at(2, 11, 0));
	}

	@Test
	void wallsBuildTheFourSidesOnly() {
		select(0, 5, 0, 3, 6, 4);
		alice.chat("//walls stone");
		runAll();
		// The 4×2×5 box has 40 positions; the 12 air ones are the 2×2×3 interior, and the floor
		// below at (1,4,1) is untouched.
		assertEquals(Map.of("1:0", 28, "0:0", 12), count(0, 5, 0, 3, 6, 4));
		assertEquals(Map.of("0:0", 12), count(1, 5, 1, 2, 6, 3));
		assertEquals("28 block(s) have been changed.", lastMessage(alice));
		assertEquals("2:0", at(1, 4, 1));
	}

	@Test
	void facesAndOutlineCoverEverySideOfTheBox() {
		select(0, 5, 0, 3, 7, 4);
		alice.chat("//faces glass");
		runAll();
		// Faces of the 4×3×5 box (60 positions) leave only the 2×1×3 core, 6 positions, as air;
		// the 3×3×3 outline below leaves its single centre.
		assertEquals(Map.of("20:0", 54, "0:0", 6), count(0, 5, 0, 3, 7, 4));
		assertEquals(Map.of("0:0", 6), count(1, 6, 1, 2, 6, 3));
		assertEquals("54 block(s) have been changed.", lastMessage(alice));

		select(10, 5, 0, 12, 7, 2);
		alice.chat("//outline wool:1");
		runAll();
		assertEquals(Map.of("35:1", 26, "0:0", 1), count(10, 5, 0, 12, 7, 2));
		assertEquals("0:0", at(11, 6, 1));
	}

	@Test
	void replaceChangesOnlyTheListedBlocks() {
		put(1, 5, 1, 35, 4);
		put(0, 5, 0, 35, 5);
		select(0, 3, 0, 2, 5, 2);
		alice.chat("//replace dirt,wool:4 sand");
		runAll();
		// Of the 27 positions, the 9 at y 3 and the 35:4 block match the list and become 12:0, 10
		// in all; the 35:5 block, the 9 at y 4 and the 7 air positions are untouched, and (0,2,0)
		// lies below the selection.
		assertEquals(Map.of("12:0", 10, "2:0", 9, "35:5", 1, "0:0", 7), count(0, 3, 0, 2, 5, 2));
		assertEquals("12:0", at(1, 5, 1));
		assertEquals("3:0", at(0, 2, 0));
		assertEquals("10 block(s) have been replaced.", lastMessage(alice));
	}

	@Test
	void cutClearsTheSelectionAndPasteRestoresItRelativeToThePlayer() {
		put(0, 5, 0, 1, 0);
		put(1, 6, 1, 35, 3);
		select(0, 5, 0, 1, 6, 1);
		alice.chat("//cut");
		runAll();
		assertEquals(Map.of("0:0", 8), count(0, 5, 0, 1, 6, 1));
		assertEquals("Block(s) cut.", lastMessage(alice));

		fill(10, 5, 0, 11, 6, 1, 20, 0);
		// The cut was made standing at (1,6,1), the last corner select visited, so pasting from
		// (11,6,1) shifts everything by 10 in x; clipboard air overwrites the 20:0 fill, leaving 6
		// air.
		tp(alice, 11, 6, 1);
		alice.chat("//paste");
		runAll();
		assertEquals("1:0", at(10, 5, 0));
		assertEquals("35:3", at(11, 6, 1));
		assertEquals(Map.of("1:0", 1, "35:3", 1, "0:0", 6), count(10, 5, 0, 11, 6, 1));
		assertEquals("Pasted relative to you. Undo with //undo", lastMessage(alice));
	}

	@Test
	void pasteWithAirFlagKeepsBlocksUnderClipboardAir() {
		put(0, 5, 0, 1, 0);
		put(1, 6, 1, 35, 3);
		select(0, 5, 0, 1, 6, 1);
		alice.chat("//cut");
		runAll();

		fill(10, 5, 0, 11, 6, 1, 20, 0);
		// Standing at (12,7,2) shifts the clipboard by (11,1,1); with -a, clipboard air leaves the
		// 20:0 fill in place, and the larger 3×3×3 box adds 18 air positions.
		tp(alice, 12, 7, 2);
		alice.chat("//paste -a");
		runAll();
		assertEquals("1:0", at(11, 6, 1));
		assertEquals("35:3", at(12, 7, 2));
		assertEquals(Map.of("1:0", 1, "20:0", 7), count(10, 5, 0, 11, 6, 1));
		assertEquals(Map.of("35:3", 1, "1:0", 1, "20:0", 7, "0:0", 18), count(10, 5, 0, 12, 7, 2));
	}

	@Test
	void regenRestoresTheSelectionButNotTheRestOfTheChunk() {
		// Inside the selection, blocks go back to the flat world's layers; (5,4,5) and (3,6,0)
		// share the chunk but lie outside the selection, so they keep their changes.
		put(1, 4, 1, 1, 0);
		put(1, 2, 1, 0, 0);
		put(2, 6, 2, 35, 0);
		put(5, 4, 5, 20, 0);
		put(3, 6, 0, 12, 0);
		select(0, 2, 0, 2, 6, 2);
		alice.chat("//regen");
		runAll();
		assertEquals("2:0", at(1, 4, 1));
		assertEquals("3:0", at(1, 2, 1));
		assertEquals("0:0", at(2, 6, 2));
		assertEquals("20:0", at(5, 4, 5));
		assertEquals("12:0", at(3, 6, 0));
		assertEquals("Region regenerated.", lastMessage(alice));
	}

	@Test
	void fixwaterStillsThePoolWithinReachThroughWaterAndAir() {
		fill(-4, 4, -4, 4, 4, 4, 8, 0);
		put(0, 4, 2, 0, 0);
		put(3, 5, 0, 8, 0);
		tp(alice, 0, 4, 0);
		alice.chat("//fixwater 2");
		runAll();
		Map<String, String> want = new TreeMap<String, String>();
		for (int x = -4; x <= 4; x++)
			for (int z = -4; z <= 4; z++) {
				// The changed layer is the disc x²+z² ≤ 4 (13 positions) plus the 12 positions one
				// step outside it, 25 in all, the hole at (0,4,2) included; (3,5,0) one layer up
				// keeps its value.
				boolean near = in(4, x, 0, z) || in(4, x + 1, 0, z) || in(4, x - 1, 0, z)
						|| in(4, x, 0, z + 1) || in(4, x, 0, z - 1);
				want.put(x + ",4," + z, near ? "9:0" : "8:0");
			}
		assertEquals(want, snapshot(-4, 4, -4, 4, 4, 4));
		assertEquals("8:0", at(3, 5, 0));
		assertEquals("25 block(s) have been changed.", lastMessage(alice));
	}

	@Test
	void fixlavaStopsAtSolidBlocksAndPassesStillLava() {
		fill(-1, 4, 0, 6, 4, 0, 10, 0);
		put(3, 4, 0, 11, 0);
		put(5, 4, 0, 4, 0);
		alice.chat("//fixlava 10");
		runAll();
		// The five 10:0 positions from x -1 to 4 become 11:0; (3,4,0), already 11:0, is passed
		// through but not counted, and the 4:0 block at x 5 cuts off x 6.
		assertEquals(Map.of("11:0", 6), count(-1, 4, 0, 4, 4, 0));
		assertEquals("4:0", at(5, 4, 0));
		assertEquals("10:0", at(6, 4, 0));
		assertEquals("2:0", at(0, 4, 1));
		assertEquals("5 block(s) have been changed.", lastMessage(alice));
	}

	@Test
	void drainEmptiesConnectedLiquidWithinReach() {
		for (int x = 0; x <= 6; x++) {
			put(x, 4, 0, x < 4 ? 8 + x : 8, 0);
		}
		fill(0, 1, 0, 0, 3, 0, 9, 0);
		put(0, 4, 2, 8, 0);
		Map<String, String> before = snapshot(0, 1, 0, 6, 4, 2);
		alice.chat("//drain 3");
		runAll();
		// All four liquid types at x 0 to 3 and the column under x 0 are drained, 7 blocks; x 4 to
		// 6 lie past the reach, and (0,4,2) has no liquid path to the rest.
		assertEquals(Map.of("0:0", 4), count(0, 4, 0, 3, 4, 0));
		assertEquals(Map.of("0:0", 3), count(0, 1, 0, 0, 3, 0));
		assertEquals(Map.of("8:0", 3), count(4, 4, 0, 6, 4, 0));
		assertEquals("8:0", at(0, 4, 2));
		assertEquals("7 block(s) have been changed.", lastMessage(alice));
		// The undo must restore each id, not only the first one the drain met.
		alice.chat("//sundo");
		runAll();
		assertEquals(before, snapshot(0, 1, 0, 6, 4, 2));
	}
}
