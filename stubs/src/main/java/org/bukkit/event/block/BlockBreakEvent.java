// Stand-in for the Bukkit host: a cancellable block change, fired by the console and the tests.
package org.bukkit.event.block;

import org.bukkit.block.Block;

public class BlockBreakEvent extends BlockEvent {
	public BlockBreakEvent(Block block) {
		super(block);
	}
}
