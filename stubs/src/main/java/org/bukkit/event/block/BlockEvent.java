// Stand-in for the Bukkit host: a change to one block, which a handler may cancel.
package org.bukkit.event.block;

import org.bukkit.block.Block;
import org.bukkit.event.Cancellable;
import org.bukkit.event.Event;

public abstract class BlockEvent extends Event implements Cancellable {
	private final Block block;

	public BlockEvent(Block block) {
		this.block = block;
	}

	public Block getBlock() {
		return block;
	}
}
