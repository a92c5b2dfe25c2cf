/*
 * Turns connected moving or stationary liquid, and air, around the player's placement position
 * into the stationary liquid type, making a set number of successful changes per tick. The
 * constructor seeds a stack with the liquid blocks in the 3x3x3 cube around that position. It then
 * walks the same flood fill once in advance to collect the reachable points, which containsLoc
 * uses to cancel world events there. run repeats the walk on the seed stack, saving each block's
 * previous state to the undo stream before changing it, and reschedules itself one tick later
 * until the stack is empty.
 */
package me.solrilin.safeedit;

import com.sk89q.worldedit.BlockVector;
import com.sk89q.worldedit.EditSession;
import com.sk89q.worldedit.IncompleteRegionException;
import com.sk89q.worldedit.LocalPlayer;
import com.sk89q.worldedit.MaxChangedBlocksException;
import com.sk89q.worldedit.Vector;
import com.sk89q.worldedit.blocks.BaseBlock;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.ObjectOutputStream;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Stack;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import me.solrilin.safeedit.save.TotallySerializableBlock;

import org.bukkit.Bukkit;
import org.bukkit.Location;
import org.bukkit.block.Block;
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

public class FixLiquidRunnable extends StopableEdit implements Runnable,
		Listener {
	/**
	 * Placement position the fill is centered on; stays null when the constructor could not get
	 * it.
	 */
	private Vector pos;
	private double radius;
	private EditSession es;
	private LocalPlayer player;
	private int offsetsPerTick;
	/**
	 * Total of successful changes over all ticks, reported when the fill ends.
	 */
	private int affected;
	private int hc;
	/**
	 * Points still to visit in run; it holds the seeds first and persists between ticks.
	 */
	private Stack queue = new Stack();
	/**
	 * Work stack for the constructor's pre-walk, started from copies of the seeds so that queue
	 * keeps them for run.
	 */
	private Stack exist = new Stack();
	/**
	 * Every point reached by the pre-walk, including points one step past the radius; containsLoc
	 * checks this list.
	 */
	private List<BlockVector> ex = new ArrayList();
	/**
	 * Points run has already handled, so a point pushed twice is changed only once.
	 */
	private HashSet visited = new HashSet();
	/**
	 * Block type ids of the flowing and the still liquid.
	 */
	private int moving, stationary;
	private ObjectOutputStream oos;

	public FixLiquidRunnable(double radius, EditSession editSession,
			LocalPlayer player, int moving, int stationary, int speed) {
		this.player = player;
		try {
			pos = SafeEdit.we.getSession(player).getPlacementPosition(player);
		} catch (IncompleteRegionException e) {
			e.printStackTrace();
			player.print(e.getMessage());
			return;
		}
		this.radius = radius;
		this.es = editSession;
		this.moving = moving;
		this.stationary = stationary;

		// hc must be set before createSaveFilesAndStreams builds the file name from it.
		this.hc = SafeHandler.getPlayer(player.getName()).historyPointer;
		SafeHandler.getPlayer(player.getName()).historyPointer++;

		createSaveFilesAndStreams();

		this.offsetsPerTick = speed;

		int x = pos.getBlockX() - 1;
		int y;
		int z;

		// Seeds only blocks of either liquid type, not air, from pos - 1 to pos + 1 on every axis.
		for (; x <= pos.getBlockX() + 1; x++) {
			z = pos.getBlockZ() - 1;

			for (; z <= pos.getBlockZ() + 1; z++) {

				y = pos.getBlockY() - 1;

				for (; y <= pos.getBlockY() + 1; y++) {

					int type = es.getBlock(new Vector(x, y, z)).getType();
					if (type == moving || type == stationary)
						queue.push(new BlockVector(x, y, z));
				}
			}
		}

		// Copies go to exist so the walk below does not pop the seeds out of queue.
		for (Object ob : queue)
			exist.push(new BlockVector(((BlockVector) ob)));

		while (!exist.empty()) {
			BlockVector cur = (BlockVector) exist.pop();
			int type = es.getBlockType(cur);
			// Air (type 0) passes as well as liquid, so the fill also reaches empty space next to
			// the liquid.
			if (type != moving && type != stationary && type != 0) {
				continue;
			}

			if (ex.contains(cur)) {
				continue;
			}

			// Add the point to checked points
			ex.add(cur);

			// Only points within the radius spread, and only sideways, so no point lies above or
			// below the seed layers. Example with radius 2 around (0,64,0): (2,64,0) is at
			// distance 2 and spreads, while (3,64,0) is added but, at distance 3, spreads no
			// further.
			if (pos.distance(cur) <= radius) {
				exist.push(cur.add(1, 0, 0).toBlockVector());
				exist.push(cur.add(-1, 0, 0).toBlockVector());
				exist.push(cur.add(0, 0, 1).toBlockVector());
				exist.push(cur.add(0, 0, -1).toBlockVector());
			}
		}
		
		Bukkit.getPluginManager().registerEvents(this, SafeEdit.plugin);
	}

	public void run() {
		if (pos == null) {
			// The constructor stopped early and told the player why.
			ID = -1;
			SafeHandler.getPlayer(player.getName()).removeEdit(this);
			return;
		}

		int counter = 0;
		BlockVector cur;
		BaseBlock stationaryBlock = new BaseBlock(stationary);
		while (!queue.empty()) {
			cur = (BlockVector) queue.pop();
			int type = es.getBlockType(cur);
			// Same filter as the pre-walk, checked against the world as it is at this tick.
			if (type != moving && type != stationary && type != 0)
				continue;
			if (visited.contains(cur))
				continue;
			visited.add(cur);
			try {
				addBlock(Bukkit.getWorld(es.getWorld().getName()).getBlockAt(
						cur.getBlockX(), cur.getBlockY(), cur.getBlockZ()));

				// The previous state is saved first; only changes the session reports as made
				// count toward the limit and the total.
				if (es.setBlock(cur, stationaryBlock)) {
					affected++;
					counter++;
				}
			} catch (MaxChangedBlocksException e) {
				e.printStackTrace();
				// No later block can change either, so the edit ends here.
				player.print(e.getMessage());
				stop();
				ID = -1;
				SafeHandler.getPlayer(player.getName()).removeEdit(this);
				return;
			}

			// Spreads by the same radius rule as the constructor's pre-walk.
			if (pos.distance(cur) <= radius) {
				queue.push(cur.add(1, 0, 0).toBlockVector());
				queue.push(cur.add(-1, 0, 0).toBlockVector());
				queue.push(cur.add(0, 0, 1).toBlockVector());
				queue.push(cur.add(0, 0, -1).toBlockVector());
			}

			// The stack, visited set and total stay in fields, so the next tick continues the same
			// walk.
			if (counter >= offsetsPerTick) {
				ID = SafeEdit.plugin.getServer().getScheduler()
						.scheduleSyncDelayedTask(SafeEdit.plugin, this, 1L);
				
				return;
			}
		}
		// The stack is empty, so the fill is finished.
		HandlerList.unregisterAll(this);
		player.print(affected + " block(s) have been changed.");
		
		try {
			oos.close();
		} catch (IOException e) {
			e.printStackTrace();
		}
		
		ID = -1;
		SafeHandler.getPlayer(player.getName()).removeEdit(this);
	}

	/**
	 * True only for a location in the edit's world, matched by case-insensitive name, at a point
	 * collected by the pre-walk.
	 */
	private boolean containsLoc(Location loc) {
		if (loc == null)
			return false;
		if (!loc.getWorld().getName().equalsIgnoreCase(es.getWorld().getName()))
			return false;
		if (ex.contains(new BlockVector(loc.getBlockX(), loc.getBlockY(), loc
				.getBlockZ())))
			return true;
		return false;
	}

	/**
	 * Appends one serialized block to the undo stream; a failed write is printed and the fill goes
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
		File folder = new File("plugins/SafeEdit/" + player.getName());

		if (!folder.exists())
			folder.mkdirs();

		// The undo file is plugins/SafeEdit/<player>/history<hc>.undo; the stream below overwrites
		// an existing file of that name.
		File tempFile = new File("plugins/SafeEdit/" + player.getName()
				+ "/history" + hc + ".undo");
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
	 * Ends the fill early: cancels the pending tick, closes the undo stream and removes the
	 * listener.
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
	 * Liquid flow is cancelled when either its source or its destination is a collected point.
	 */
	@EventHandler
	public void onBlockFromToEvent(BlockFromToEvent event) {
		if (containsLoc(event.getBlock().getLocation())
				|| containsLoc(event.getToBlock().getLocation()))
			event.setCancelled(true);
	}
}
