/*
 * Fills the player's WorldEdit selection with a block pattern, a limited number of blocks per
 * server tick. Before changing each block it saves the block's old state to a zipped history file,
 * which UndoRunnable later replays. The constructor resolves the pattern, claims the next history
 * index from the player's SafePlayer, registers the region with SafeHandler and opens the output
 * stream. run then sets blocks and reschedules itself one tick later until the region is done.
 * Meanwhile the event handlers cancel block and item changes inside the region; on completion or
 * stop the stream is closed, the listener unregistered and the region released.
 */
package me.solrilin.safeedit;

import static me.solrilin.safeedit.SafeEdit.plugin;
import static me.solrilin.safeedit.SafeEdit.we;
import static me.solrilin.safeedit.SafeEdit.wep;

import com.sk89q.worldedit.DisallowedItemException;
import com.sk89q.worldedit.EditSession;
import com.sk89q.worldedit.IncompleteRegionException;
import com.sk89q.worldedit.MaxChangedBlocksException;
import com.sk89q.worldedit.UnknownItemException;
import com.sk89q.worldedit.Vector;
import com.sk89q.worldedit.bukkit.selections.CuboidSelection;
import com.sk89q.worldedit.patterns.Pattern;
import com.sk89q.worldedit.regions.CuboidRegion;
import com.sk89q.worldedit.regions.Region;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.ObjectOutputStream;
import java.util.ArrayList;
import java.util.List;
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

public class SetBlockRunnable extends StopableEdit implements Runnable, Listener {
	
	/**
	 * Maximum number of changed blocks per run; a block that setBlock reports as unchanged does
	 * not count toward it.
	 */
	private int offsetsPerTick;
	private CuboidSelection cs;
	/**
	 * Offsets from the selection's minimum corner where the cuboid walk resumes on the next tick;
	 * z advances fastest, then y, then x.
	 */
	private int x = 0;
	private int y = 0;
	private int z = 0;
	private int affected = 0;
	private Player player;
	private Pattern pat;
	private EditSession es;
	/**
	 * History index; the file written is history<hc>.undo.
	 */
	private int hc;
	private Region region;
	/**
	 * Points of a non-cuboid region handled in earlier ticks, needed because each run iterates the
	 * region from its start.
	 */
	private List<Vector> used = new ArrayList<Vector>();

	private ObjectOutputStream oos;
	
	/**
	 * Speed comes from the configured DefaultSpeed. If the pattern is unknown or disallowed,
	 * nothing is registered and region stays null, which run treats as an empty edit.
	 */
	public SetBlockRunnable(String type, Player player) {
		this.player = player;
		try {
			pat = we.getBlockPattern(wep.wrapPlayer(player), type);
		} catch (UnknownItemException e) {
			e.printStackTrace();
			wep.wrapPlayer(player).print(e.getMessage());
			return;
		} catch (DisallowedItemException e) {
			e.printStackTrace();
			wep.wrapPlayer(player).print(e.getMessage());
			return;
		}
		es = new EditSession(wep.wrapPlayer(player).getWorld(), -1);
		// Precondition: SafeHandler must already know this player. The index is claimed and the
		// listener registered before the selection is read, which is why the failure path below
		// has to undo both.
		hc = SafeHandler.getPlayer(player.getName()).historyPointer;
		SafeHandler.getPlayer(player.getName()).historyPointer++;
		Bukkit.getPluginManager().registerEvents(this, plugin);
		offsetsPerTick = SafeHandler.getDefaultSpeed();
		try {
			Region region = we.getSession(wep.wrapPlayer(player)).getSelection(wep.wrapPlayer(player).getWorld());
			// The clone keeps the fill on the region as it was when selected.
			this.region = region.clone();
			// The cuboid spans the selection's minimum and maximum points; for a non-cuboid
			// selection only its world is used.
			cs = new CuboidSelection(Bukkit.getWorld(region.getWorld().getName()), region.getMinimumPoint(), region.getMaximumPoint());
			SafeHandler.addRegion(this.region);
		} catch (IncompleteRegionException e) {
			e.printStackTrace();
			wep.wrapPlayer(player).print(e.getMessage());
			// Gives back the history index and the listener, so the failed fill leaves nothing behind.
			SafeHandler.getPlayer(player.getName()).historyPointer--;
			HandlerList.unregisterAll(this);
			return;
		}
		createSaveFilesAndStreams();
	}
	
	/**
	 * Same steps as the other constructor, except that offsetsPerTick comes from amount.
	 */
	public SetBlockRunnable(String type, Player player, int amount) {
		this.player = player;
		offsetsPerTick = amount;
		try {
			pat = we.getBlockPattern(wep.wrapPlayer(player), type);
		} catch (UnknownItemException e) {
			e.printStackTrace();
			wep.wrapPlayer(player).print(e.getMessage());
			return;
		} catch (DisallowedItemException e) {
			e.printStackTrace();
			wep.wrapPlayer(player).print(e.getMessage());
			return;
		}
		es = new EditSession(wep.wrapPlayer(player).getWorld(), -1);
		hc = SafeHandler.getPlayer(player.getName()).historyPointer;
		SafeHandler.getPlayer(player.getName()).historyPointer++;
		Bukkit.getPluginManager().registerEvents(this, plugin);
		try {
			Region region = we.getSession(wep.wrapPlayer(player)).getSelection(wep.wrapPlayer(player).getWorld());
			this.region = region.clone();
			cs = new CuboidSelection(Bukkit.getWorld(region.getWorld().getName()), region.getMinimumPoint(), region.getMaximumPoint());
			SafeHandler.addRegion(this.region);
		} catch (IncompleteRegionException e) {
			e.printStackTrace();
			wep.wrapPlayer(player).print(e.getMessage());
			// Gives back the history index and the listener, so the failed fill leaves nothing behind.
			SafeHandler.getPlayer(player.getName()).historyPointer--;
			HandlerList.unregisterAll(this);
			return;
		}
		createSaveFilesAndStreams();
	}

	@Override
	public void run() {
		if (region == null) {
			// The constructor stopped early and told the player why.
			ID = -1;
			SafeHandler.getPlayer(player.getName()).removeEdit(this);
			return;
		}
		if (region instanceof CuboidRegion) {
			// Continue from the stored x/y/z offset, changing at most offsetsPerTick blocks per tick
			int counter = 0;
			do {
				if (counter >= offsetsPerTick) {
					// The quota is spent. If offsets remain, run again one tick later with x, y
					// and z kept; otherwise the fill is complete and the same cleanup runs as
					// after the loop.
					if (x <= (cs.getNativeMaximumPoint().getBlockX()-cs.getNativeMinimumPoint().getBlockX())) {
						ID = Bukkit.getScheduler().scheduleSyncDelayedTask(plugin, this, 1L);
						return;
					}
					wep.wrapPlayer(player).print(affected + " block(s) have been changed.");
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
				}
				try {
					// The old state is saved before setBlock, so the history holds every visited
					// position, changed or not.
					addBlock(Bukkit.getWorld(cs.getWorld().getName()).
							getBlockAt(cs.getNativeMinimumPoint().add(x, y, z).getBlockX(), 
							cs.getNativeMinimumPoint().add(x, y, z).getBlockY(), 
							cs.getNativeMinimumPoint().add(x, y, z).getBlockZ()));
					
					// Only when setBlock returns true does the block count toward affected and the
					// per-tick quota.
					if (es.setBlock(cs.getNativeMinimumPoint().add(x, y, z), pat)) {
						affected++;
						counter++;
					}
				} catch (Exception e) {
					e.printStackTrace();
					return;
				}
				// Example: with offset maxima of 1 on every axis, the visit order is (0,0,0),
				// (0,0,1), (0,1,0), (0,1,1), (1,0,0), and so on up to (1,1,1), after which x
				// becomes 2 and the loop ends.
				z++;
				if (z > (cs.getNativeMaximumPoint().getBlockZ()-cs.getNativeMinimumPoint().getBlockZ())) {
					z = 0;
					y++;
				}
				if (y > (cs.getNativeMaximumPoint().getBlockY()-cs.getNativeMinimumPoint().getBlockY())) {
					y = 0;
					x++;
				}
			} while (x <= (cs.getNativeMaximumPoint().getBlockX()-cs.getNativeMinimumPoint().getBlockX()));
			wep.wrapPlayer(player).print(affected + " block(s) have been changed.");
			try {
				oos.close();
			} catch (IOException e) {
				e.printStackTrace();
			}
			HandlerList.unregisterAll(this);
			SafeHandler.removeRegion(region);
			ID = -1;
			SafeHandler.getPlayer(player.getName()).removeEdit(this);
		} else {
			int counter = 0;
			// Each tick restarts the iteration, and any point already in used is skipped, so no
			// point is saved or set twice.
			for (Vector pt : region) {
				if (used.contains(pt)) {
					continue;
				}
				used.add(pt);
				try {
					addBlock(Bukkit.getWorld(cs.getWorld().getName()).
							getBlockAt(pt.getBlockX(), pt.getBlockY(), pt.getBlockZ()));
					if (es.setBlock(pt, pat.next(pt))) {
						affected++;
						counter++;
					}
				} catch (MaxChangedBlocksException e) {
					e.printStackTrace();
				}
				// The quota is checked after each point, so a tick ends right after its last
				// counted change.
				if (counter >= offsetsPerTick) {
					ID = Bukkit.getScheduler().scheduleSyncDelayedTask(plugin, this, 1L);
					return;
				}
			}
			wep.wrapPlayer(player).print(affected + " block(s) have been changed.");
			try {
				oos.close();
			} catch (IOException e) {
				e.printStackTrace();
			}
			HandlerList.unregisterAll(this);
			SafeHandler.removeRegion(region);
			ID = -1;
			SafeHandler.getPlayer(player.getName()).removeEdit(this);
		}
	}

	/**
	 * True only for a non-null location in the session's world, with world names compared ignoring
	 * case, whose block coordinates lie inside the cloned region.
	 */
	private boolean containsLoc(Location loc) {
		if (loc == null) {
			return false;
		}
		if (!loc.getWorld().getName().equalsIgnoreCase(es.getWorld().getName())) {
			return false;
		}
		if (region.contains(new Vector(loc.getBlockX(), loc.getBlockY(), loc.getBlockZ()))) {
			return true;
		} else {
			return false;
		}
	}
	
	private void addBlock(Block b) {
		try {
			oos.writeObject(new TotallySerializableBlock(b));
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	
	/**
	 * Opening a FileOutputStream truncates any existing file of the same name. The chain is an
	 * object stream over a zip stream with one entry named data, the layout UndoRunnable reads
	 * back; if any step throws, oos stays null.
	 */
	private void createSaveFilesAndStreams() {
		File folder = new File("plugins/SafeEdit/" + player.getName());
		if (!folder.exists()) {
			folder.mkdirs();
		}
		File tempFile = new File("plugins/SafeEdit/" + player.getName() + "/history" + hc + ".undo");
		if (!tempFile.exists()) {
			try {
				tempFile.createNewFile();
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
		try {
			FileOutputStream fos = new FileOutputStream(tempFile);
			ZipOutputStream zos = new ZipOutputStream(fos);
			zos.putNextEntry(new ZipEntry("data"));
			oos = new ObjectOutputStream(zos);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Cancels the pending tick by ID and closes the stream, which finishes the zip so the file
	 * holds the blocks saved so far.
	 */
	@Override
	public void stop() {
		Bukkit.getScheduler().cancelTask(ID);
		if (oos != null) {
			try {
				oos.close();
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
		HandlerList.unregisterAll(this);
		SafeHandler.removeRegion(region);
	}
	
	/**
	 * Like each handler below, cancels the event when its location lies in the region being
	 * filled, so nothing else changes those blocks while the fill runs.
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
		// Cancelled if either the source or the destination is inside, so flow can neither enter
		// nor leave the region.
		if (containsLoc(event.getBlock().getLocation()) || containsLoc(event.getToBlock().getLocation())) {
			event.setCancelled(true);
		}
	}
}
