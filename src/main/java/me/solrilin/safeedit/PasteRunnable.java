/*
 * Pastes the player's WorldEdit clipboard into the world in slices, one scheduler tick per slice,
 * and writes the prior state of each target block to a per-player undo file. The constructor
 * gathers the clipboard, edit session and origin, reserves a history number, registers this object
 * as a listener and opens the undo stream. run() then walks the clipboard box and reschedules
 * itself until the walk ends. While registered, the event handlers cancel block changes, physics
 * and item spawns inside the paste box. Finishing, a block-limit error or stop() closes the stream
 * and unregisters the listener.
 */
package me.solrilin.safeedit;

import com.sk89q.worldedit.CuboidClipboard;
import com.sk89q.worldedit.EditSession;
import com.sk89q.worldedit.EmptyClipboardException;
import com.sk89q.worldedit.IncompleteRegionException;
import com.sk89q.worldedit.LocalPlayer;
import com.sk89q.worldedit.MaxChangedBlocksException;
import com.sk89q.worldedit.Vector;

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

public class PasteRunnable extends StopableEdit implements Runnable, Listener {
	
	private LocalPlayer player;
	private Player p;
	private CuboidClipboard cb;
	private Vector size;
	private EditSession editSession;
	private Vector pos;
	/**
	 * Resume coordinates saved when a tick's quota is reached; run() reads each one only while its
	 * matching reboot flag is set.
	 */
	private int x;
	private int y;
	private int z;
	/**
	 * All three are set together when a tick ends early, so the next run() jumps each loop to the
	 * saved value; each is cleared after use so later passes of that loop start from 0.
	 */
	private boolean rebootx = false;
	private boolean rebooty = false;
	private boolean rebootz = false;
	/**
	 * Quota of changed blocks per tick; blocks for which setBlock returns false do not count
	 * toward it.
	 */
	private int offsetsPerTick;
	/**
	 * History number reserved in the constructor and used in the undo file name, e.g. a pointer of
	 * 3 gives history3.undo and leaves 4 for the player's next edit.
	 */
	private int hc;
	/**
	 * When true, clipboard air is skipped: it is neither placed nor recorded in the undo file.
	 */
	private boolean noAir;
	private ObjectOutputStream oos;
	
	public PasteRunnable(Player p, boolean noAir, int amount) {
		super();
		this.noAir = noAir;
		this.p = p;
		offsetsPerTick = amount;
		player = SafeEdit.wep.wrapPlayer(p);
		try {
			cb = SafeEdit.wep.getSession(p).getClipboard();
		} catch (EmptyClipboardException e) {
			e.printStackTrace();
			player.print(e.getMessage());
			// Returning here leaves pos null, which run() checks; the listener is then not
			// registered and no undo file is opened.
			return;
		}
		size = cb.getSize();
		editSession = SafeEdit.wep.getSession(p).createEditSession(player);
		try {
			pos = SafeEdit.we.getSession(player).getPlacementPosition(player);
		} catch (IncompleteRegionException e) {
			e.printStackTrace();
			player.print(e.getMessage());
			return;
		}
		// Adding the clipboard offset makes pos the world corner that clipboard point (0,0,0) is
		// placed at.
		pos = pos.add(cb.getOffset());
		// Reading the pointer and then incrementing it reserves this number for this paste alone.
		hc = SafeHandler.getPlayer(player.getName()).historyPointer;
		SafeHandler.getPlayer(player.getName()).historyPointer++;
		Bukkit.getPluginManager().registerEvents(this, SafeEdit.plugin);
		createSaveFilesAndStreams();
	}
	
	public void run() {
		if (pos == null) {
			// The constructor stopped early and told the player why.
			ID = -1;
			SafeHandler.getPlayer(player.getName()).removeEdit(this);
			return;
		}
		// Counts successful setBlock calls in this tick only; it starts again at 0 on each
		// rescheduled run.
		int counter = 0;
		for (int x = 0; x < size.getBlockX(); x++) {
			// On a resumed tick the loop variable starts at 0 and is then overwritten with the
			// saved value, so the walk resumes where the previous tick stopped.
			if(rebootx) {
				x = this.x;
				rebootx = false;
			}
			for (int y = 0; y < size.getBlockY(); y++) {
				if(rebooty) {
					y = this.y;
					rebooty = false;
				}
				for (int z = 0; z < size.getBlockZ(); z++) {
					if(rebootz) {
						z = this.z;
						rebootz = false;
					}
					try {
						if (noAir) {
							if (!cb.getPoint(new Vector(x,y,z)).isAir()) {
								// The world block is recorded before setBlock overwrites it, so
								// the undo file holds the state from before the paste.
								addBlock(Bukkit.getWorld(editSession.getWorld().getName()).getBlockAt(new Vector(x, y, z).add(pos).getBlockX(), new Vector(x, y, z).add(pos).getBlockY(), new Vector(x, y, z).add(pos).getBlockZ())); // ...add a block.
								if(editSession.setBlock(new Vector(x, y, z).add(pos), cb.getPoint(new Vector(x,y,z)))) {
									counter++;
								}
							}
						} else {
							addBlock(Bukkit.getWorld(editSession.getWorld().getName()).getBlockAt(new Vector(x, y, z).add(pos).getBlockX(), new Vector(x, y, z).add(pos).getBlockY(), new Vector(x, y, z).add(pos).getBlockZ())); // ...add a block.
							if(editSession.setBlock(new Vector(x, y, z).add(pos), cb.getPoint(new Vector(x,y,z)))) {
								counter++;
							}
						}
					} catch (ArrayIndexOutOfBoundsException e) {
						e.printStackTrace();
					} catch (MaxChangedBlocksException e) {
						e.printStackTrace();
						// No later block can change either, so the paste ends here.
						player.print(e.getMessage());
						stop();
						ID=-1;
						SafeHandler.getPlayer(player.getName()).removeEdit(this);
						return;
					}
					// Quota reached: the next position is found by carrying z into y into x, e.g.
					// in a 4x4x4 box (1,3,3) advances to (2,0,0); if the current position is the
					// last one, the paste completes here instead.
					if (counter >= offsetsPerTick) {
						if (z+1 >= size.getBlockZ()) {
							z=0;
							if (y+1 >= size.getBlockY()) {
								y=0;
								if (x+1 >= size.getBlockX()) {
									player.print("Pasted relative to you. "
											+ "Undo with //undo");
									try {
										oos.close();
									} catch (IOException e) {
										e.printStackTrace();
									}
									HandlerList.unregisterAll(this);
									ID=-1;
									SafeHandler.getPlayer(player.getName()).removeEdit(this);
									return;
								} else {
									x++;
								}
							} else {
								y++;
							}
						} else {
							z++;
						}
						// The loop counters are locals, so the resume point has to be copied into
						// fields before returning.
						this.x = x;
						this.y = y;
						this.z = z;
						rebootx = true;
						rebooty = true;
						rebootz = true;
						// A delay of 1 runs the next slice on the following tick; the task id is
						// kept in ID so stop() can cancel it.
						ID=SafeEdit.plugin.getServer().getScheduler().scheduleSyncDelayedTask(SafeEdit.plugin, this, 1);
						return;
					} else {
						rebootz = false;
					}
				}
				// Clearing the flags after each pass means only the first pass of each loop after
				// a resume starts mid-range.
				rebootz = false;
				rebooty = false;
			}
			rebootz = false;
			rebooty = false;
			rebootx = false;
		}
		
		// Reached when the box ends before the current tick's quota is hit.
		player.print("Pasted relative to you. "
				+ "Undo with //undo");
		try {
			oos.close();
		} catch (IOException e) {
			e.printStackTrace();
		}
		HandlerList.unregisterAll(this);
		ID=-1;
		SafeHandler.getPlayer(player.getName()).removeEdit(this);
	}

	/**
	 * Tests the box from pos up to, not including, pos+size. For example, size 3 at pos 10 gives
	 * 10..12 on that axis. World names are compared case-insensitively.
	 */
	private boolean containsLoc(Location loc) {
		if (loc == null) {
			return false;
		}
		if (!loc.getWorld().getName().equalsIgnoreCase(editSession.getWorld().getName())) {
			return false;
		}
		Vector max = new Vector(size.getBlockX(), size.getBlockY(), size.getBlockZ()).add(pos);
		if (loc.getBlockX()>=pos.getBlockX() && loc.getBlockX()<max.getBlockX()) {
			if (loc.getBlockY()>=pos.getBlockY() && loc.getBlockY()<max.getBlockY()) {
				if (loc.getBlockZ()>=pos.getBlockZ() && loc.getBlockZ()<max.getBlockZ()) {
					return true;
				}
			}
		}
		return false;
	}

	/**
	 * Write failures are logged and swallowed, so the paste goes on even if a record is lost.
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
        if (!folder.exists()) {
        	folder.mkdirs();
        }
        // One file per reserved history number; FileOutputStream truncates an existing file of
        // this name.
        File tempFile = new File("plugins/SafeEdit/" + p.getName() + "/history" + hc + ".undo");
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
            // All records go into a single zip entry named data; closing oos later also closes the
            // zip stream and the file beneath it.
            ZipEntry ze = new ZipEntry("data");
            zos.putNextEntry(ze);
            oos = new ObjectOutputStream(zos);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	
	@Override
	public void stop() {
		// Cancels the pending tick, if any, closes the undo stream so the records written so far
		// are kept, and stops guarding the paste box.
		Bukkit.getScheduler().cancelTask(ID);
		// oos is null when the constructor returned early or the stream could not be opened.
		if (oos != null) {
			try {
				oos.close();
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
		HandlerList.unregisterAll(this);
	}
	
	/**
	 * Each handler below cancels its event when the affected location lies in the paste box, so
	 * the world does not change blocks there while this paste is registered.
	 */
	@EventHandler
	public void onBlockForm(BlockFormEvent event) {
		if(containsLoc(event.getBlock().getLocation())) {
			event.setCancelled(true);
		}
	}
	
	@EventHandler
	public void onBlockMelt(BlockFadeEvent event) {
		if(containsLoc(event.getBlock().getLocation())) {
			event.setCancelled(true);
		}
	}

	/**
	 * Item spawns are tested by the item's own location, so drops inside the box are suppressed.
	 */
	@EventHandler
	public void onItemSpawn(ItemSpawnEvent event) {
		if(containsLoc(event.getLocation())) {
			event.setCancelled(true);
		}
	}

	@EventHandler
	public void onBlockPhysics(BlockPhysicsEvent event) {
		if(containsLoc(event.getBlock().getLocation())) {
			event.setCancelled(true);
		}
	}

	@EventHandler
	public void onBlockSpread(BlockSpreadEvent event) {
		if(containsLoc(event.getBlock().getLocation())) {
			event.setCancelled(true);
		}
	}

	@EventHandler
	public void onBlockPlace(BlockPlaceEvent event) {
		if(containsLoc(event.getBlock().getLocation())) {
			event.setCancelled(true);
		}
	}

	@EventHandler
	public void onBlockBreak(BlockBreakEvent event) {
		if(containsLoc(event.getBlock().getLocation())) {
			event.setCancelled(true);
		}
	}

	@EventHandler
	public void onBlockBurned(BlockBurnEvent event) {
		if(containsLoc(event.getBlock().getLocation())) {
			event.setCancelled(true);
		}
	}

	@EventHandler
	public void onBlockIgnite(BlockIgniteEvent event) {
		if(containsLoc(event.getBlock().getLocation())) {
			event.setCancelled(true);
		}
	}

	/**
	 * Flow is cancelled when either the source or the destination lies in the box, so liquid
	 * neither leaves nor enters it.
	 */
	@EventHandler
	public void onBlockFromToEvent(BlockFromToEvent event) {
		if(containsLoc(event.getBlock().getLocation())) {
			event.setCancelled(true);
		} else if (containsLoc(event.getToBlock().getLocation())) {
			event.setCancelled(true);
		}
	}

}
