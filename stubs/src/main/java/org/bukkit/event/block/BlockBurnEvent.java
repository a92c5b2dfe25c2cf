// Stand-in for the Bukkit host: a cancellable block change, fired by the console and the tests.
package org.bukkit.event.block;

import org.bukkit.block.Block;

public class BlockBurnEvent extends BlockEvent {
	public BlockBurnEvent(Block block) {
		super(block);
	}
}
