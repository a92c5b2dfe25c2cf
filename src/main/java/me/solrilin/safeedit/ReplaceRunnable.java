/*
 * Replaces matching blocks in a player's WorldEdit selection a limited number at a time,
 * rescheduling itself on the Bukkit scheduler one tick later until the whole selection has been
 * visited. The constructor parses the source and target block specs, opens an edit session, locks
 * a copy of the selected region in SafeHandler, registers itself as a listener and opens a zipped
 * object stream for undo data. Each run call writes a snapshot of every matching block before
 * setting it, so the undo file holds the earlier states. While the edit runs, the event handlers
 * cancel world changes inside the region. Finishing or stop() closes the stream, unregisters the
 * listener and unlocks the region.
 */
package me.solrilin.safeedit;

import com.sk89q.worldedit.DisallowedItemException;
import com.sk89q.worldedit.EditSession;
import com.sk89q.worldedit.IncompleteRegionException;
import com.sk89q.worldedit.LocalPlayer;
import com.sk89q.worldedit.MaxChangedBlocksException;
import com.sk89q.worldedit.UnknownItemException;
import com.sk89q.worldedit.Vector;
import com.sk89q.worldedit.blocks.BaseBlock;
import com.sk89q.worldedit.bukkit.selections.CuboidSelection;
import com.sk89q.worldedit.patterns.Pattern;
import com.sk89q.worldedit.regions.CuboidRegion;
import com.sk89q.worldedit.regions.Region;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.ObjectOutputStream;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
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

/*
 * Replaces all blocks of a certain type with another type, while limiting the amount of server resources (i.e., processing time) used.
 * Essentially we cut up the selection into smaller pieces, and process those small pieces one at a time over a longer period of time. 
 */
public class ReplaceRunnable extends StopableEdit implements Runnable, Listener
{
	/**
	 * Limit checked after each matching block; only blocks that setBlock reports as changed count
	 * toward it.
	 */
	private int offsetsPerTick;
	private Set<BaseBlock> from;
	private Pattern to;
	
	private LocalPlayer player;
	private CuboidSelection cs;
	private EditSession es;
	
	private int affected = 0;
	
	/**
	 * Saved loop position for the cuboid path. The reboot flags make the nested loops jump back to
	 * it on the next run. The saved point is the last block handled, so the resumed run reads that
	 * block again.
	 */
	private int x, y, z;
	private boolean rebootx = false;
	private boolean rebooty = false;
	private boolean rebootz = false;
	
	private Player p;
	
	private Location min, max;
	
	/**
	 * History index reserved in the constructor; it names the undo file history<hc>.undo.
	 */
	private int hc;
	private Region region;
	/**
	 * Points already visited on the non-cuboid path. Each run restarts the region iterator from
	 * its beginning, so this list is what skips finished points. Each lookup scans the whole list.
	 */
	private List<Vector> used = new ArrayList<Vector>();
	
	private ObjectOutputStream oos;
	
	/**
	 * Any failed parse or a missing selection prints the message and returns before the region
	 * field is set, which run uses to detect the early exit; the undo stream is then never opened.
	 */
	public ReplaceRunnable(Player p, String f, String t, int amount)
	{
		offsetsPerTick = amount; // Amount of blocks to replace per iteration.
		this.p = p;
		
		player = SafeEdit.wep.wrapPlayer(p);
		
		try
		{
			from = SafeEdit.we.getBlocks(player, f, true, false); // Blocks the player wants to search for and replace.
		} 
		catch (DisallowedItemException e1)
		{
			e1.printStackTrace();
			player.print(e1.getMessage());
			return;
		} 
		catch (UnknownItemException e1)
		{
			e1.printStackTrace();
			player.print(e1.getMessage());
			return;
		} 
		
		try
		{
			to = SafeEdit.we.getBlockPattern(player, t); // The block pattern which is going to replace the blocks found in the from variable.
		} 
		catch (UnknownItemException e1)
		{
			e1.printStackTrace();
			player.print(e1.getMessage());
			return;
		} 
		catch (DisallowedItemException e1)
		{
			e1.printStackTrace();
			player.print(e1.getMessage());
			return;
		}
		
		es = SafeEdit.wep.getSession(p).createEditSession(player); // The EditSession.

		try
		{
			// This local shadows the field. The field gets a clone, so the locked region and
			// containsLoc use this copy rather than the session's selection object.
			Region region = SafeEdit.wep.getSession(p).getSelection(player.getWorld()); // The selected region we are going to be working on.
			this.cs = new CuboidSelection(Bukkit.getWorld(region.getWorld().getName()), region.getMinimumPoint(), region.getMaximumPoint());
			this.region = region.clone();
			SafeHandler.addRegion(this.region);
			Bukkit.getPluginManager().registerEvents(this, SafeEdit.plugin);
		} 
		catch (IncompleteRegionException e)
		{
			e.printStackTrace();
			player.print(e.getMessage());
			return;
		}
		
		// Takes the current pointer, then increments it, so two edits by the same player write
		// different undo files.
		hc = SafeHandler.getPlayer(player.getName()).historyPointer;
		SafeHandler.getPlayer(player.getName()).historyPointer++;
		
		createSaveFilesAndStreams();
	}
	
	public void run()
	{
		if (region == null)
		{
			// The constructor stopped early and told the player why.
			ID = -1;
			SafeHandler.getPlayer(player.getName()).removeEdit(this);
			return;
		}
		// A parsed block whose data is -1 matches by type id alone; other entries must equal the
		// world block in both type and data.
		Set<BaseBlock> definiteBlockTypes = new HashSet<BaseBlock>();
		Set<Integer> fuzzyBlockTypes = new HashSet<Integer>();
		
		int counter = 0;
		
		if (from != null)
		{
			// Sets containing information needed to determine whether a block is going to be replaced or not.
			for (BaseBlock block : from)
			{
				if (block.getData() == -1)
				{
					fuzzyBlockTypes.add(block.getType());
				}
				else
				{
					definiteBlockTypes.add(block);
				}
			}
		}
		
		// Cuboids resume through the saved x, y and z; every other region shape falls through to
		// the iterator loop below.
		if (region instanceof CuboidRegion)
		{
			try 
			{
				min = cs.getMinimumPoint();
				max = cs.getMaximumPoint();
				
				int minX = min.getBlockX();
				int minY = min.getBlockY();
				int minZ = min.getBlockZ();
				
				int maxX = max.getBlockX();
				int maxY = max.getBlockY();
				int maxZ = max.getBlockZ();
				
				
				// Example: with offsetsPerTick 100, if the 100th change lands at (5,10,7), the
				// next run sets x to 5, then y to 10, then z to 7 on the first pass of each loop
				// and carries on from there.
				for(int x = minX; x <= maxX; x++)
				{
					if(rebootx)
					{
						x = this.x;
						rebootx = false;
					}
					for(int y = minY; y <= maxY; y++)
					{
						if(rebooty)
						{
							y = this.y;
							rebooty = false;
						}
						for(int z = minZ; z <= maxZ; z++)
						{
							if(rebootz)
							{
								z = this.z;
								rebootz = false;
							}
							Vector pt = new Vector(x, y, z);
							BaseBlock curBlockType = es.getBlock(pt);
							
							// With no source spec, every non-air block matches.
							if (from == null ? !curBlockType.isAir() : definiteBlockTypes.contains(curBlockType) || fuzzyBlockTypes.contains(curBlockType.getType()))
							{
								// Snapshot is written before setBlock so the undo stream records
								// the block as it was.
								addBlock(Bukkit.getWorld(cs.getWorld().getName()).getBlockAt(pt.getBlockX(), pt.getBlockY(), pt.getBlockZ()));
								if (es.setBlock(pt, to.next(pt)))
								{
									affected++;
									counter++;
								}
								
								// Limit the amount of blocks replaced per iteration.
								if(counter >= offsetsPerTick)
								{
									this.x = x;
									this.y = y;
									this.z = z;
									rebootx = true;
									rebooty = true;
									rebootz = true;
									// The task ID is kept so stop can cancel this pending run.
									ID = SafeEdit.plugin.getServer().getScheduler().scheduleSyncDelayedTask(SafeEdit.plugin, this, 1L);
									return;
								}
							}
						}
						// Clearing the flags after a loop level finishes keeps the jump to the
						// saved position to the first pass only.
						rebooty = false;
					}
					rebooty = false;
					rebootz = false;
				}
				rebooty = false;
				rebootz = false;
				rebootx = false;
			} 
			catch (Exception e) 
			{
				// Any exception, including going over the change limit, ends the cuboid edit here:
				// the message is shown and the same finishing steps as a normal end follow.
				e.printStackTrace();
				player.print(e.getMessage());
			}
			
			// Finishing: closing the object stream also closes the zip and file streams under it;
			// then the listener is removed, the region unlocked, the ID cleared and the edit
			// dropped from the player's list.
			player.print(affected + " block(s) have been replaced.");
			try
			{
				oos.close();
			} 
			catch (IOException e)
			{
				e.printStackTrace();
			}
			HandlerList.unregisterAll(this);
			SafeHandler.removeRegion(region);
			ID = -1;
			SafeHandler.getPlayer(player.getName()).removeEdit(this);
			return;
		}
		
		// Non-cuboid path: every call walks the region from its start, and points in used are
		// skipped.
		for(Vector pt : region)
		{
			if(used.contains(pt))
				continue;
			used.add(pt);
			
			BaseBlock curBlockType = es.getBlock(pt);
			
			if (from == null ? !curBlockType.isAir() : definiteBlockTypes.contains(curBlockType) || fuzzyBlockTypes.contains(curBlockType.getType()))
			{
				try
				{
					addBlock(Bukkit.getWorld(cs.getWorld().getName()).getBlockAt(pt.getBlockX(), pt.getBlockY(), pt.getBlockZ()));
					if (es.setBlock(pt, to.next(pt)))
					{
						affected++;
						counter++;
					}
				} 
				catch (MaxChangedBlocksException e1)
				{
					e1.printStackTrace();
					// No later block can change either, so the edit ends here.
					player.print(e1.getMessage());
					// stop closes the undo stream and unlocks the region before the edit is
					// removed.
					stop();
					ID = -1;
					SafeHandler.getPlayer(player.getName()).removeEdit(this);
					return;
				}
		
				// Limit the amount of blocks replaced per iteration.
				if(counter >= offsetsPerTick)
				{
					ID = SafeEdit.plugin.getServer().getScheduler().scheduleSyncDelayedTask(SafeEdit.plugin, this, 1L);
					return;
				}
			}
		}
		player.print(affected + " block(s) have been replaced.");
		try
		{
			oos.close();
		} 
		catch (IOException e)
		{
			e.printStackTrace();
		}
		HandlerList.unregisterAll(this);
		SafeHandler.removeRegion(region);
		ID = -1;
		SafeHandler.getPlayer(player.getName()).removeEdit(this);
	}
	
	/**
	 * A location matches only if its world name equals the edit session's world name, ignoring
	 * case, and its block coordinates lie inside the locked region.
	 */
	private boolean containsLoc(Location loc) 
	{ 
	     if(loc == null) 
	          return false; 
	     if(!loc.getWorld().getName().equalsIgnoreCase(es.getWorld().getName())) 
	          return false; 
	     if(region.contains(new Vector(loc.getBlockX(), loc.getBlockY(), loc.getBlockZ()))) 
	          return true; 
	     return false; 
	}
	
	/**
	 * Errors while writing are printed and ignored, so the edit goes on but that block is missing
	 * from the undo file.
	 */
	private void addBlock(Block b)
	{
		try
		{
			oos.writeObject(new TotallySerializableBlock(b));
		} 
		catch (Exception e)
		{
			e.printStackTrace();
		}
	}
	
	private void createSaveFilesAndStreams()
	{
		// Paths are relative to the server's working directory. The file is
		// plugins/SafeEdit/<player>/history<hc>.undo and holds one zip entry named data with a
		// sequence of serialized blocks.
		File folder = new File("plugins/SafeEdit/" + p.getName());
		if(!folder.exists())
		{
			folder.mkdirs();
		}
		
		File tempFile = new File("plugins/SafeEdit/" + p.getName() + "/history" + hc + ".undo");
		if(!tempFile.exists())
		{
			try
			{
				tempFile.createNewFile();
			} 
			catch (Exception e)
			{
				e.printStackTrace();
			}
		}
		
		try
		{
			// FileOutputStream truncates an existing file of the same name.
			FileOutputStream fos = new FileOutputStream(tempFile);
			ZipOutputStream zos = new ZipOutputStream(fos);
			zos.putNextEntry(new ZipEntry("data"));
			
			oos = new ObjectOutputStream(zos);
		}
		catch (Exception e)
		{
			e.printStackTrace();
		}
	}
	
	public void stop()
	{
		// Cancels the next scheduled run, if any, closes the undo stream and unlocks the region.
		Bukkit.getScheduler().cancelTask(ID);
		// oos is null when the constructor returned early or the stream could not be opened.
		if(oos != null)
		{
			try
			{
				oos.close();
			}
			catch(Exception e)
			{
				e.printStackTrace();
			}
		}
		HandlerList.unregisterAll(this);
		SafeHandler.removeRegion(region);
	}
	
	/**
	 * Each handler cancels its event when the affected block lies in the locked region, so
	 * players, physics, fire and growth cannot change blocks mid-edit.
	 */
	@EventHandler
	public void onBlockForm(BlockFormEvent event)
	{
		if(containsLoc(event.getBlock().getLocation()))
			event.setCancelled(true);
	}
	
	@EventHandler
	public void onBlockMelt(BlockFadeEvent event)
	{
		if(containsLoc(event.getBlock().getLocation()))
			event.setCancelled(true);
	}
	
	@EventHandler
	public void onItemSpawn(ItemSpawnEvent event)
	{
		// Uses the spawn location, so item drops inside the region are suppressed.
		if(containsLoc(event.getLocation()))
			event.setCancelled(true);
	}
	
	@EventHandler
	public void onBlockPhysics(BlockPhysicsEvent event)
	{
		if(containsLoc(event.getBlock().getLocation()))
			event.setCancelled(true);
	}
	
	@EventHandler
	public void onBlockSpread(BlockSpreadEvent event)
	{
		if(containsLoc(event.getBlock().getLocation()))
			event.setCancelled(true);
	}
	
	@EventHandler
	public void onBlockPlace(BlockPlaceEvent event)
	{
		if(containsLoc(event.getBlock().getLocation()))
			event.setCancelled(true);
	}
	
	@EventHandler
	public void onBlockBreak(BlockBreakEvent event)
	{
		if(containsLoc(event.getBlock().getLocation()))
			event.setCancelled(true);
	}
	
	@EventHandler
	public void onBlockBurned(BlockBurnEvent event)
	{
		if(containsLoc(event.getBlock().getLocation()))
			event.setCancelled(true);
	}
	
	@EventHandler
	public void onBlockIgnite(BlockIgniteEvent event)
	{
		if(containsLoc(event.getBlock().getLocation()))
			event.setCancelled(true);
	}
	
	@EventHandler 
	public void onBlockFromToEvent(BlockFromToEvent event)
	{
		// Cancelled if either the source or the destination is inside, so liquid can neither leave
		// the region nor flow into it from outside.
		if(containsLoc(event.getBlock().getLocation()) || containsLoc(event.getToBlock().getLocation()))
			event.setCancelled(true);
	}
}
