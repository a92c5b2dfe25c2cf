/*
 * Restores a player's blocks from one history file written by SetBlockRunnable, a limited number
 * per server tick. The constructor opens the zipped object stream for history<hc>.undo and
 * registers the listener. SafePlayer.undo schedules the first run and records its ID. Each run
 * deserializes saved blocks and writes them back through convertToBlock, rescheduling itself one
 * tick later. When the stream can no longer be read, it deletes the file and unregisters.
 */
package me.solrilin.safeedit;

import static me.solrilin.safeedit.SafeEdit.plugin;
import static me.solrilin.safeedit.SafeEdit.wep;

import com.sk89q.worldedit.EditSession;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.util.zip.ZipInputStream;

import me.solrilin.safeedit.save.TotallySerializableBlock;

import org.bukkit.Bukkit;
import org.bukkit.Location;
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

public class UndoRunnable extends StopableEdit implements Runnable, Listener {
	
	private int offsetsPerTick;
	private Player p;
	private ObjectInputStream ois;
	/**
	 * History index chosen by SafePlayer.undo; it names both the file read and the file removed at
	 * the end.
	 */
	private int hc;
	
	public UndoRunnable(EditSession newEs, Player p, int hc, int amount) {
		this.p = p;
		this.hc = hc;
		File historyFile = new File("plugins/SafeEdit/" + p.getName() + "/history" + hc + ".undo");
		try {
			FileInputStream fis = new FileInputStream(historyFile);
			ZipInputStream zis = new ZipInputStream(fis);
			// Moves to the zip's single entry, named data by SetBlockRunnable. A missing or
			// unreadable file leaves ois null, which run handles.
			zis.getNextEntry();
			ois = new ObjectInputStream(zis);
		} catch (Exception e) {
			e.printStackTrace();
		}
		offsetsPerTick = amount;
		Bukkit.getPluginManager().registerEvents(this, plugin);
	}

	@Override
	public void run() {
		if (ois == null) {
			// The history file could not be opened; it is kept and nothing is restored.
			HandlerList.unregisterAll(this);
			ID = -1;
			SafeHandler.getPlayer(p.getName()).removeEdit(this);
			wep.wrapPlayer(p).print("Undo failed: history" + hc + ".undo could not be read.");
			return;
		}
		int counter = 0;
		// Blocks come back in the order they were saved. Null entries are skipped without
		// counting, and the loop breaks after offsetsPerTick restored blocks.
		while (true) {
			try {
				TotallySerializableBlock tsb = (TotallySerializableBlock) ois.readObject();
				if (tsb == null) {
					continue;
				} else {
					tsb.convertToBlock();
					counter++;
					if (counter >= offsetsPerTick) {
						break;
					}
				}
			} catch (Exception e) {
				// Reading past the last stored block ends the undo
				try {
					ois.close();
				} catch (IOException e1) {
					e1.printStackTrace();
				}
				// Deleting the file keeps the file count in step with the historyPointer that undo
				// already lowered, which is what setHistoryPointer reads on a fresh SafePlayer.
				removeFile();
				HandlerList.unregisterAll(this);
				ID = -1;
				SafeHandler.getPlayer(p.getName()).removeEdit(this);
				wep.wrapPlayer(p).print("Undo successful.");
				return;
			}
		}
		counter = 0;
		// ID is replaced on each tick so that stopping the edit cancels the task currently
		// pending.
		ID = Bukkit.getScheduler().scheduleSyncDelayedTask(plugin, this, 1L);
	}

	private boolean containsLoc(Location loc) {
		return false;
	}
	
	/**
	 * The path matches the one SetBlockRunnable's createSaveFilesAndStreams writes for the same
	 * index.
	 */
	private void removeFile() {
		File historyFile = new File("plugins/SafeEdit/" + p.getName() + "/history" + hc + ".undo");
		historyFile.delete();
	}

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
		if (containsLoc(event.getBlock().getLocation()) || containsLoc(event.getToBlock().getLocation())) {
			event.setCancelled(true);
		}
	}
}
