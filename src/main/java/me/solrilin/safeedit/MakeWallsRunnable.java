/*
 * Sets the four vertical sides of the player's cuboid selection to a pattern, spread over server
 * ticks, and writes each target block's prior state into a zipped history file before changing it.
 * The constructor resolves the pattern, selection, edit session and history number, then opens the
 * stream. run first fills the two faces at minimum and maximum z, then the two faces at minimum
 * and maximum x without their end columns. The first flag, loop indices and reboot flags carry the
 * position between calls, and each call reschedules itself one tick later after offsetsPerTick
 * changed blocks. Finishing, failing or stop closes the stream, and finishing or failing also
 * removes the edit from the handler.
 */
package me.solrilin.safeedit;

import com.sk89q.worldedit.DisallowedItemException;
import com.sk89q.worldedit.EditSession;
import com.sk89q.worldedit.IncompleteRegionException;
import com.sk89q.worldedit.LocalPlayer;
import com.sk89q.worldedit.UnknownItemException;
import com.sk89q.worldedit.Vector;
import com.sk89q.worldedit.bukkit.selections.CuboidSelection;
import com.sk89q.worldedit.patterns.Pattern;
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

public class MakeWallsRunnable extends StopableEdit implements Runnable{
	
	/**
	 * Changed-block budget per call. It is checked after each pair of writes, so a call can exceed
	 * it by one.
	 */
	private int offsetsPerTick;
	private int affected = 0;
	
	/**
	 * p is the Bukkit player; player is the WorldEdit wrapper made from it.
	 */
	private Player p;
	
	private Pattern pat;
	private LocalPlayer player;
	/**
	 * The selection's corners are copied here so run can read the minimum and maximum block
	 * coordinates.
	 */
	private CuboidSelection cs;
	private EditSession es;
	
	private int x;
	private int y;
	private int z;
	private boolean rebootx;
	private boolean rebooty;
	private boolean rebootz;
	
	/**
	 * True while the z faces are still being filled. It is cleared when they finish, so the next
	 * call goes on to the x faces.
	 */
	private boolean first;
	
	private int hc;
	private ObjectOutputStream oos;
	
	public MakeWallsRunnable(Player p, String patternType, int offsetsPerTick) {
		first = true;
			this.p = p;
			this.offsetsPerTick = offsetsPerTick;
			player = SafeEdit.wep.wrapPlayer(p);
			// Any listed failure tells the player and leaves es null, which run treats as an
			// aborted edit.
			try {
				pat = SafeEdit.we.getBlockPattern(player, patternType);
				Region region = SafeEdit.wep.getSession(p).getSelection(player.getWorld());
				this.cs = new CuboidSelection(Bukkit.getWorld(region.getWorld().getName()), region.getMinimumPoint(), region.getMaximumPoint());
				es = SafeEdit.wep.getSession(p).createEditSession(player);
			} catch (UnknownItemException e) {
				e.printStackTrace();
				player.print(e.getMessage());
				return;
			} 
			catch (DisallowedItemException e) {
				e.printStackTrace();
				player.print(e.getMessage());
				return;
			} 
			catch (IncompleteRegionException e) {
				e.printStackTrace();
				player.print(e.getMessage());
				return;
			}
			// Reserves a history number by advancing the player's pointer.
			hc = SafeHandler.getPlayer(player.getName()).historyPointer;
	    	SafeHandler.getPlayer(player.getName()).historyPointer++;
	    	createSaveFilesAndStreams();
	}
	
	@Override
	public void run() {
		if(es == null){
			// The constructor stopped early and told the player why.
			ID = -1;
			SafeHandler.getPlayer(player.getName()).removeEdit(this);
			return;
		}
		// counter is per call. If phase one finishes inside a call, phase two continues with the
		// same count.
		int counter = 0;
		Location min = cs.getMinimumPoint();
		Location max = cs.getMaximumPoint();
		final int minX = min.getBlockX(), minY = min.getBlockY(), minZ = min.getBlockZ();
		final int maxX = max.getBlockX(), maxY = max.getBlockY(), maxZ = max.getBlockZ();
		try{
		if(first){
			// Phase one covers every x and y at both z ends.
			for (int x = minX; x <= maxX; ++x) {
				if(rebootx){
					x = this.x;
					rebootx = false;
				}
				for (int y = minY; y <= maxY; ++y) {
					if(rebooty){
						y = this.y;
						rebooty = false;
					}
					
					Vector minV = new Vector(x,y,minZ);
					addBlock(Bukkit.getWorld(es.getWorld().getName()).getBlockAt(minV.getBlockX(),minV.getBlockY(),minV.getBlockZ()));
					if(es.setBlock(minV, pat.next(minV))){
						affected++;
						counter++;
					}
					
					Vector maxV = new Vector(x,y,maxZ);
					addBlock(Bukkit.getWorld(es.getWorld().getName()).getBlockAt(maxV.getBlockX(),maxV.getBlockY(),maxV.getBlockZ()));
					if(es.setBlock(maxV, pat.next(maxV))){
						affected++;
						counter++;
					}
					
		        	// Save the next x and y. If the z faces are fully done, only first is cleared,
		        	// so the next call starts the x faces at their beginning.
		        	if(counter >= offsetsPerTick){
		        		this.x = x;
		        		if(y + 1 <= maxY){
		        			this.y = y + 1;
		        		}
		        		else{
		        			this.y = minY;
		        			if(x + 1 <= maxX){
		        				this.x = x + 1;
		        			}
		        			else{
		        				first = false;
		        				ID = Bukkit.getScheduler().scheduleSyncDelayedTask(SafeEdit.plugin, this, 1L);
		        				return;
		        			}
		        		}
		        		rebootx = true;
		        		rebooty = true;
		        		ID = Bukkit.getScheduler().scheduleSyncDelayedTask(SafeEdit.plugin, this, 1L); 
		        		return;
		        	}
				}
				rebooty = false;
			}
		}
		first = false;
		// Phase two runs z from minZ + 1 to maxZ - 1 because the z faces already hold the end
		// columns. With minZ 0 and maxZ 1 this loop is empty.
		for (int y = minY; y <= maxY; ++y) {
        	if(rebooty){
        		y = this.y;
        		rebooty = false;
        	}
			for (int z = minZ + 1; z <= maxZ - 1; ++z) {
				if(rebootz){
					z = this.z;
					rebootz = false;
				}
				
				Vector minV = new Vector(minX,y,z);
				addBlock(Bukkit.getWorld(cs.getWorld().getName()).getBlockAt(minV.getBlockX(),minV.getBlockY(),minV.getBlockZ()));
				if(es.setBlock(minV, pat.next(minV))){
					affected++;
					counter++;
				}
				
				Vector maxV = new Vector(maxX,y,z);
				addBlock(Bukkit.getWorld(cs.getWorld().getName()).getBlockAt(maxV.getBlockX(),maxV.getBlockY(),maxV.getBlockZ()));
				if(es.setBlock(maxV, pat.next(maxV))){
					affected++;
					counter++;
				}
				
				// If the last position is already done, the edit finishes here instead of
				// scheduling an empty call.
				if(counter >= offsetsPerTick){
	        		this.y = y;
	        		if(z + 1 <= maxZ - 1){
	        			this.z = z + 1;
	        		}
	        		else{
	        			this.z = minZ + 1;
	        			if(y + 1 <= maxY){
	        				this.y = y + 1;
	        			}
	        			else{
	        				player.print(affected + " block(s) have been changed.");
	        				try {
								oos.close();
							} catch (IOException e) {e.printStackTrace();}
	        				ID = -1;
							SafeHandler.getPlayer(player.getName()).removeEdit(this);
	        				return;
	        			}
	        		}
	        		rebooty = true;
	        		rebootz = true;
	        		ID = Bukkit.getScheduler().scheduleSyncDelayedTask(SafeEdit.plugin, this, 1L); 
	        		return;
	        	}
			}
			rebootz = false;
		}
		}catch(Exception e){e.printStackTrace(); player.print(e.getMessage());}
		player.print(affected + " block(s) have been changed.");
		try {
			oos.close();
		} catch (IOException e) {e.printStackTrace();}
		ID = -1;
		SafeHandler.getPlayer(player.getName()).removeEdit(this);
	}
	
    /**
     * Records the block as it is before the following setBlock. Write failures are printed and the
     * edit goes on.
     */
    private void addBlock(Block b){
    	try{
    		oos.writeObject(new TotallySerializableBlock(b));
    	}
    	catch(Exception e){e.printStackTrace();}
    }
    	
    /**
     * Same history file layout as the sphere edit: one zip entry named data holding serialized
     * blocks. An existing file with that number is overwritten.
     */
    private void createSaveFilesAndStreams(){
    	File folder = new File("plugins/SafeEdit/"+p.getName());
    	if(!folder.exists()) folder.mkdirs();
    	
    	File tempFile = new File("plugins/SafeEdit/"+p.getName()+"/history" + hc + ".undo");
    	if(!tempFile.exists()){
    		try {
				tempFile.createNewFile();
			} 
    		catch (Exception e) {e.printStackTrace();}
    	}
    	
    	try{
    		FileOutputStream fos = new FileOutputStream(tempFile);
    		ZipOutputStream zos = new ZipOutputStream(fos);
    		ZipEntry entry = new ZipEntry("data");
    		zos.putNextEntry(entry);
    		oos = new ObjectOutputStream(zos);
    	}
    	catch(Exception e){e.printStackTrace();}
    }
    
	@Override
	public void stop() {
		Bukkit.getScheduler().cancelTask(ID);
		if(oos != null){
	    	try {
				oos.close();
			} catch (Exception e) {e.printStackTrace();}
	    }
	}

}
