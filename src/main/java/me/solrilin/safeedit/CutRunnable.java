/*
 * Clears a player's cuboid selection to air after copying it to their clipboard, changing a fixed
 * number of blocks per server tick. The constructor fixes the region, claims a history number and
 * opens the undo stream. run then walks the box in x, y, z order from a saved cursor, writing each
 * block's previous state to the stream before replacing it, and reschedules itself one tick later
 * until the box is done. While the cut runs, the listener methods cancel world changes inside the
 * region, and each finishing path closes the stream, unregisters the listener and removes the edit
 * from the player's record.
 */
package me.solrilin.safeedit;

import com.sk89q.worldedit.CuboidClipboard;
import com.sk89q.worldedit.EditSession;
import com.sk89q.worldedit.IncompleteRegionException;
import com.sk89q.worldedit.LocalPlayer;
import com.sk89q.worldedit.LocalSession;
import com.sk89q.worldedit.LocalWorld;
import com.sk89q.worldedit.Vector;
import com.sk89q.worldedit.blocks.BaseBlock;
import com.sk89q.worldedit.regions.CuboidRegion;
import com.sk89q.worldedit.regions.Region;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.ObjectOutputStream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import me.solrilin.safeedit.save.TotallySerializableBlock;

import org.bukkit.Bukkit;
import org.bukkit.Location;
import org.bukkit.block.Block;
import org.bukkit.entity.Player;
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

public class CutRunnable extends StopableEdit implements Runnable, Listener {
	/**
	 * Number of successful block changes allowed in one tick before run yields to the next tick.
	 */
	private int offsetsPerTick;
	private EditSession es;
	private LocalPlayer player;
	private Region region;
	/**
	 * Air (type 0), the block every point in the region is set to.
	 */
	private BaseBlock block;
	/**
	 * Cursor of the next point to visit; kept in fields so a rescheduled run resumes where the
	 * last one stopped.
	 */
	private int x, y, z;
	private Player p;
	Vector min;
	Vector max;
	/**
	 * History number taken from the player's record; it names this edit's undo file.
	 */
	private int hc;
	private ObjectOutputStream oos;

	public CutRunnable(Player p, int amount) { 
		this.p = p;
		this.player = SafeEdit.wep.wrapPlayer(p);
		LocalSession session = SafeEdit.we.getSession(player);
		offsetsPerTick = amount;
		es = session.createEditSession(player);
		block = new BaseBlock(0);
		LocalWorld world = player.getWorld();
		
		try {
			try {
				// The selection is rebuilt as a CuboidRegion from its corners, so the cut and
				// containsLoc both work on its whole bounding box.
				Region region = SafeEdit.we.getSession(SafeEdit.wep.wrapPlayer(p)).getSelection(SafeEdit.wep.wrapPlayer(p).getWorld());
				this.region = new CuboidRegion(world, region.getMinimumPoint(), region.getMaximumPoint());
				// Released again in run's finishing paths and in stop.
				SafeHandler.addRegion(this.region);
			} catch (IncompleteRegionException e) {
				e.printStackTrace();
				player.print(e.getMessage());
				return;
			}
			
			Vector mi = this.region.getMinimumPoint();
			Vector ma = this.region.getMaximumPoint();
			
			Vector pos = session.getPlacementPosition(player);
			// Clipboard size is max - min + 1 on each axis, so corners (10,64,10) and (12,65,10)
			// give 3 by 2 by 1. Its origin is the minimum corner and its offset is measured from
			// the player's placement position.
			CuboidClipboard clipboard = new CuboidClipboard(ma.subtract(
					mi).add(new Vector(1, 1, 1)), mi, mi.subtract(pos));
			clipboard.copy(es);
			session.setClipboard(clipboard);
			
			// From here until the cut ends, the handlers below cancel changes inside the region.
			Bukkit.getPluginManager().registerEvents(this, SafeEdit.plugin);
	
			
			min = this.region.getMinimumPoint();
			max = this.region.getMaximumPoint();
	
	
			// Reads the pointer, then increments it, so the player's next edit gets the next file
			// number.
			hc = SafeHandler.getPlayer(player.getName()).historyPointer;
			SafeHandler.getPlayer(player.getName()).historyPointer++;
		} catch (Exception e) {
			e.printStackTrace();
		}
		// Builds the file name from hc, so it has to run after the history pointer is read.
		createSaveFilesAndStreams();
		
		int minX = min.getBlockX();
		int minY = min.getBlockY();
		int minZ = min.getBlockZ();
		// The cursor starts at the minimum corner.
		x = minX;
		y = minY;
		z = minZ;
	}

	public void run() {
		if (region == null) {
			// The constructor stopped early and told the player why.
			ID = -1;
			SafeHandler.getPlayer(player.getName()).removeEdit(this);
			return;
		}
		try {
		int minY = min.getBlockY();
		int minZ = min.getBlockZ();
		int maxX = max.getBlockX();
		int maxY = max.getBlockY();
		int maxZ = max.getBlockZ();

		//loop through every point
		int counter = 0;
		// The loops have no initializers, so a resumed run continues from x, y, z. A lower
		// coordinate is reset to its minimum only after its inner loop completes.
		for (; x <= maxX; x++) {
			for (; y <= maxY; y++) {
				for (; z <= maxZ;) {
					Vector pt = new Vector(x, y, z);
					
					// The block's state is saved before it is changed, even when the change below
					// does not count.
					addBlock(Bukkit.getWorld(es.getWorld().getName())
							.getBlockAt(x, y, z));
					
					// Only changes the edit session reports as made count toward the per-tick
					// limit.
					if (es.setBlock(pt, block)) {
						counter++;
					}
					// The return skips the loops' own increments, so the cursor is advanced by
					// hand here. Example: a 2x2x2 box from 0 with a limit of 3 makes its third
					// change at (0,1,0); z becomes 1, and the next tick starts at (0,1,1).
					if (counter >= offsetsPerTick) {
						z++;
						if (z > maxZ) {
							z = minZ;
							y++;
							if (y > maxY) {
								y = minY;
								x++;
								// The limit was reached on the last point, so the cut finishes now
								// instead of scheduling an empty tick.
								if (x > maxX) {
									player.print("Block(s) cut.");
									
									try {
										oos.close();
									} catch (IOException e) {
										e.printStackTrace();
									}
									
									HandlerList.unregisterAll(this);
									SafeHandler.removeRegion(region);
									ID = -1;
									SafeHandler.getPlayer(player.getName())
											.removeEdit(this);
									return;
								}
							}
						}
						// ID holds the scheduled task so stop can cancel it.
						ID = SafeEdit.plugin.getServer().getScheduler()
								.scheduleSyncDelayedTask(SafeEdit.plugin,this, 1L);
						return;
					}
					z++;
				}
				z = minZ;
			}
			y = minY;
		}
		// Reached when a tick visits all remaining points without reaching the limit.
		player.print("Block(s) cut.");
		
		try {
			oos.close();
		} catch (IOException e) {
			e.printStackTrace();
		}
		HandlerList.unregisterAll(this);
		SafeHandler.removeRegion(region);
		ID = -1;
		SafeHandler.getPlayer(player.getName()).removeEdit(this);
		return;
		} catch (Exception e) {
			e.printStackTrace();
			// A failed change, such as the session's block limit, ends the cut where it is.
			player.print(e.getMessage());
			stop();
			ID = -1;
			SafeHandler.getPlayer(player.getName()).removeEdit(this);
		}
	}

	/**
	 * True only for a location in the same world, matched by case-insensitive name, whose block
	 * coordinates lie inside the cut region.
	 */
	private boolean containsLoc(Location loc) {
		if (loc == null)
			return false;
		if (!loc.getWorld().getName().equalsIgnoreCase(es.getWorld().getName()))
			return false;
		if (region.contains(new Vector(loc.getBlockX(), loc.getBlockY(), loc
				.getBlockZ())))
			return true;
		return false;
	}
	
	/**
	 * Appends one serialized block to the undo stream; a failed write is printed and the cut goes
	 * on.
	 */
	private void addBlock(Block b) {
		try {
			oos.writeObject(new TotallySerializableBlock(b));
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	private void createSaveFilesAndStreams() {
		File folder = new File("plugins/SafeEdit/" + p.getName());

		if (!folder.exists())
			folder.mkdirs();

		// The undo file is plugins/SafeEdit/<player>/history<hc>.undo; the stream below overwrites
		// an existing file of that name.
		File tempFile = new File("plugins/SafeEdit/" + p.getName() + "/history"
				+ hc + ".undo");
		if (!tempFile.exists())
			try {
				tempFile.createNewFile();
			} catch (Exception e) {
				e.printStackTrace();
			}

		try {
			FileOutputStream fos = new FileOutputStream(tempFile);
			ZipOutputStream zos = new ZipOutputStream(fos);
			// The file is a zip with one entry named data, holding the serialized blocks in visit
			// order.
			zos.putNextEntry(new ZipEntry("data"));
			oos = new ObjectOutputStream(zos);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Ends a cut early: cancels the pending tick, closes the undo stream, removes the listener and
	 * releases the region.
	 */
	public void stop() {
		Bukkit.getScheduler().cancelTask(ID);
		if (oos != null)
			try {
				oos.close();
			} catch (Exception e) {
				e.printStackTrace();
			}
		HandlerList.unregisterAll(this);
		SafeHandler.removeRegion(region);
	}

	@EventHandler
	public void onBlockForm(BlockFormEvent event) {
		if (containsLoc(event.getBlock().getLocation()))
			event.setCancelled(true);
	}

	@EventHandler
	public void onBlockMelt(BlockFadeEvent event) {
		if (containsLoc(event.getBlock().getLocation()))
			event.setCancelled(true);
	}

	@EventHandler
	public void onItemSpawn(ItemSpawnEvent event) {
		// Cancels items spawning inside the region, such as drops from replaced blocks.
		if (containsLoc(event.getLocation()))
			event.setCancelled(true);
	}

	@EventHandler
	public void onBlockPhysics(BlockPhysicsEvent event) {
		if (containsLoc(event.getBlock().getLocation()))
			event.setCancelled(true);
	}

	@EventHandler
	public void onBlockSpread(BlockSpreadEvent event) {
		if (containsLoc(event.getBlock().getLocation()))
			event.setCancelled(true);
	}

	@EventHandler
	public void onBlockPlace(BlockPlaceEvent event) {
		if (containsLoc(event.getBlock().getLocation()))
			event.setCancelled(true);
	}

	@EventHandler
	public void onBlockBreak(BlockBreakEvent event) {
		if (containsLoc(event.getBlock().getLocation()))
			event.setCancelled(true);
	}

	@EventHandler
	public void onBlockBurned(BlockBurnEvent event) {
		if (containsLoc(event.getBlock().getLocation()))
			event.setCancelled(true);
	}
	
	@EventHandler
	public void onBlockIgnite(BlockIgniteEvent event) {
		if (containsLoc(event.getBlock().getLocation()))
			event.setCancelled(true);
	}
	
	/**
	 * Liquid flow is cancelled when either its source or its destination is inside the region.
	 */
	@EventHandler
	public void onBlockFromToEvent(BlockFromToEvent event) {
		if (containsLoc(event.getBlock().getLocation()) || containsLoc(event.getToBlock().getLocation()))
			event.setCancelled(true);
	}
}
