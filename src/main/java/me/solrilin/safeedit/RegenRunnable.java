/*
 * Regenerates every chunk touched by a region while keeping the blocks outside the region as they
 * were, spreading the work over server ticks. For each chunk, run() snapshots every block and has
 * Bukkit regenerate the chunk. It then writes the snapshot back to positions outside the region
 * and records positions inside it in the EditSession. After offsetsPerTick restored blocks it
 * keeps its x, y, z cursor and reschedules itself one tick later. While the edit runs, the region
 * is registered with SafeHandler and the listener cancels block and item events inside it;
 * finishing or stop() releases both.
 */
package me.solrilin.safeedit;

import com.sk89q.worldedit.EditSession;
import com.sk89q.worldedit.LocalPlayer;
import com.sk89q.worldedit.LocalWorld;
import com.sk89q.worldedit.Vector;
import com.sk89q.worldedit.Vector2D;
import com.sk89q.worldedit.blocks.BaseBlock;
import com.sk89q.worldedit.regions.CuboidRegion;
import com.sk89q.worldedit.regions.Region;

import java.util.ArrayList;
import java.util.List;

import org.bukkit.Bukkit;
import org.bukkit.Location;
import org.bukkit.event.EventHandler;
import org.bukkit.event.HandlerList;
import org.bukkit.event.Listener;
import org.bukkit.event.block.BlockBreakEvent;
import org.bukkit.event.block.BlockBurnEvent;
import org.bukkit.event.block.BlockFadeEvent;
import org.bukkit.event.block.BlockFormEvent;
import org.bukkit.event.block.BlockFromToEvent;
import org.bukkit.event.block.BlockIgniteEvent;
import org.bukkit.event.block.BlockPhysicsEvent;
import org.bukkit.event.block.BlockPlaceEvent;
import org.bukkit.event.block.BlockSpreadEvent;
import org.bukkit.event.entity.ItemSpawnEvent;

public class RegenRunnable extends StopableEdit implements Runnable, Listener {

	/**
	 * Restored outside blocks allowed per call of run() before it yields; positions inside the
	 * region do not count toward it.
	 */
	private final int offsetsPerTick;
	private LocalWorld world;
	private Region region;
	private EditSession editSession;
	private LocalPlayer player;
	private int x = 0;
	private int y = 0;
	private int z = 0;
	/**
	 * Snapshot of one chunk, indexed y * 256 + z * 16 + x, so block (3, 64, 5) sits at 16384 + 80
	 * + 3 = 16467.
	 */
	BaseBlock[] history;
	/**
	 * Chunks already snapshotted and regenerated; since each call of run() walks
	 * region.getChunks() from the start, this list is what keeps a chunk from being regenerated
	 * twice.
	 */
	private List<Vector2D> used = new ArrayList<Vector2D>();
	/**
	 * True while a chunk has been regenerated but not fully restored; run() then skips the
	 * snapshot and regeneration, and stop() uses it to know there is restoring left to finish.
	 */
	private boolean goin = false;
	/**
	 * Block origin of the chunk in progress, for example chunk (-2, 3) gives (-32, 0, 48); it
	 * keeps pointing at that chunk across ticks even while the loop variable names another chunk.
	 */
	private Vector min;

	@SuppressWarnings("deprecation")
	public RegenRunnable(Region region, EditSession editSession, LocalPlayer p) {

		world = p.getWorld();
		player = p;

		// Only the bounding box of the given region is kept, so a non-cuboid selection is handled
		// as its min-max cuboid.
		this.region = new CuboidRegion(world, region.getMinimumPoint(),
				region.getMaximumPoint());

		this.editSession = editSession;

		offsetsPerTick = SafeHandler.getDefaultSpeed();

		history = new BaseBlock[256 * (world.getMaxY() + 1)];

		// The region is locked and the listener started at construction, before any block is
		// touched.
		SafeHandler.addRegion(this.region);
		
		Bukkit.getPluginManager().registerEvents(this, SafeEdit.plugin);

	}

	@SuppressWarnings("deprecation")
	public RegenRunnable(Region region, EditSession editSession, LocalPlayer p, int speed) {

		world = p.getWorld();
		player = p;

		this.region = new CuboidRegion(world, region.getMinimumPoint(),
				region.getMaximumPoint());

		this.editSession = editSession;

		// Same as the other constructor except that the per-tick limit comes from the caller.
		offsetsPerTick = speed;

		history = new BaseBlock[256 * (world.getMaxY() + 1)];

		SafeHandler.addRegion(this.region);
		
		Bukkit.getPluginManager().registerEvents(this, SafeEdit.plugin);

	}

	@Override
	public void run() {
		
		int counter = 0;
		
		for(Vector2D chunk : region.getChunks()) {
			
			if(!goin) {
			
				min = new Vector(chunk.getBlockX() * 16, 0, chunk.getBlockZ() * 16);
			
				if(used.contains(chunk)) {
					continue;
				}
				
				used.add(chunk);
				
				history = new BaseBlock[256 * (world.getMaxY() + 1)];
				
				// Snapshot the whole chunk before regenerating it
				for(int x = 0; x < 16; x++)
					for(int y = 0; y < world.getMaxY() + 1; y++)
						for(int z = 0; z < 16; z++) {
							
							Vector pt = min.add(x, y, z);
							int index = y * 16 * 16 + z * 16 + x;
							
							history[index] = editSession.getBlock(pt);
							
						}
	
				try {
	
					// A failure is printed and told to the player. Restoration from the snapshot
					// goes ahead anyway.
					Bukkit.getWorld(world.getName()).regenerateChunk(chunk.getBlockX(), chunk.getBlockZ());
	
				} catch (Throwable t) {
	
					t.printStackTrace();
					player.print("Chunk " + chunk.getBlockX() + ", " + chunk.getBlockZ() + " could not be regenerated.");
	
				}
			}

			goin = true;

			// Restore blocks outside the region, resuming where the last tick stopped
			while (x < 16) {
				while (y < world.getMaxY() + 1) {
					while (z < 16) {

						// Same index formula as the snapshot, so each position reads back the
						// block it held before regeneration.
						Vector pt = min.add(x, y, z);
						int index = y * 16 * 16 + z * 16 + x;

						if (!region.contains(pt)) {
							
							editSession.smartSetBlock(pt, history[index]);
							counter++;
							
						} else {
							
							// Inside the region the regenerated block is kept; recording the old
							// and new block gives the session a change entry without setting
							// anything.
							editSession.rememberChange(pt, history[index], editSession.rawGetBlock(pt));
							
						}

						// On reaching the limit the cursor is advanced past the current block by
						// hand, carrying into y and x, because the return skips the z++ below; if
						// that finishes the chunk, goin is cleared so the next call moves on.
						if (counter >= offsetsPerTick) {

							z++;
							if (z >= 16) {

								z = 0;
								y++;

								if (y >= world.getMaxY() + 1) {

									y = 0;
									x++;

									if (x >= 16) {

										x = 0;
										goin = false;

									}
								}
							}

							counter = 0;

							// The new task id is stored in ID so stop() can cancel the pending
							// call.
							ID = SafeEdit.plugin.getServer().getScheduler().scheduleSyncDelayedTask(SafeEdit.plugin, this, 1L);

							return;

						}

						z++;

					}

					z = 0;
					y++;

				}

				y = 0;
				x++;

			}

			// Whole chunk restored: reset the cursor for the next chunk; y and z are already zero
			// here.
			x = 0;
			goin = false;
			
		}
		
		// Reached only when no chunk is left in progress; releases the region and listener and
		// removes this edit from its player's list.
		player.print("Region regenerated.");

		SafeHandler.removeRegion(region);
		HandlerList.unregisterAll(this);
		ID = -1;
		SafeHandler.getPlayer(player.getName()).removeEdit(this);
		
	}

	/**
	 * Finishes restoring the blocks outside the region of the chunk in progress, so that none of
	 * them is left regenerated, then unlocks the region.
	 */
	@Override
	public void stop() {

		// Cancels the pending tick so run() cannot resume after this.
		Bukkit.getScheduler().cancelTask(ID);

		// Resumes at the saved cursor, as run() would.
		for (; goin && x < 16; x++, y = 0)
			for (; y < world.getMaxY() + 1; y++, z = 0)
				for (; z < 16; z++) {

					Vector pt = min.add(x, y, z);

					// Unlike run(), there is no per-tick limit here, and chunks not yet started
					// are neither snapshotted nor regenerated.
					if (!region.contains(pt))
						editSession.smartSetBlock(pt, history[y * 16 * 16 + z * 16 + x]);

				}

		SafeHandler.removeRegion(region);
		HandlerList.unregisterAll(this);

	}
	
	private boolean containsLoc(Location loc) {

		if (loc == null)
			return false;

		// World names are compared case-insensitively before the block coordinates are tested
		// against the region.
		if (!loc.getWorld().getName().equalsIgnoreCase(editSession.getWorld().getName()))
			return false;

		if (region.contains(new Vector(loc.getBlockX(), loc.getBlockY(), loc.getBlockZ())))
			return true;

		return false;

	}

	/**
	 * Each handler cancels its event when the affected block or spawn location lies in the region,
	 * so no world change lands there while the restore runs.
	 */
	@EventHandler
	public void onBlockForm(BlockFormEvent event) {

		if (containsLoc(event.getBlock().getLocation())) {

			event.setCancelled(true);

		}

	}

	@EventHandler
	public void onBlockMelt(BlockFadeEvent event) {

		if (containsLoc(event.getBlock().getLocation())) {

			event.setCancelled(true);

		}

	}

	@EventHandler
	public void onItemSpawn(ItemSpawnEvent event) {

		if (containsLoc(event.getLocation())) {

			event.setCancelled(true);

		}

	}

	@EventHandler
	public void onBlockPhysics(BlockPhysicsEvent event) {

		if (containsLoc(event.getBlock().getLocation())) {

			event.setCancelled(true);

		}

	}

	@EventHandler
	public void onBlockSpread(BlockSpreadEvent event) {

		if (containsLoc(event.getBlock().getLocation())) {

			event.setCancelled(true);

		}

	}

	@EventHandler
	public void onBlockPlace(BlockPlaceEvent event) {

		if (containsLoc(event.getBlock().getLocation())) {

			event.setCancelled(true);

		}

	}

	@EventHandler
	public void onBlockBreak(BlockBreakEvent event) {

		if (containsLoc(event.getBlock().getLocation())) {

			event.setCancelled(true);

		}

	}

	@EventHandler
	public void onBlockBurned(BlockBurnEvent event) {

		if (containsLoc(event.getBlock().getLocation())) {

			event.setCancelled(true);

		}

	}

	@EventHandler
	public void onBlockIgnite(BlockIgniteEvent event) {

		if (containsLoc(event.getBlock().getLocation())) {

			event.setCancelled(true);

		}

	}

	@EventHandler
	public void onBlockFromToEvent(BlockFromToEvent event) {

		// Flow is cancelled if either the source or the destination block is in the region, so
		// liquid can neither enter nor leave it.
		if (containsLoc(event.getBlock().getLocation())|| containsLoc(event.getToBlock().getLocation())) {

			event.setCancelled(true);

		}

	}


}
