/*
 * Builds an ellipsoid of pattern blocks around the player's placement position in slices spread
 * over server ticks, and writes each target block's prior state into a zipped history file before
 * changing it. The constructor sets up the edit session, pattern, position, history number and
 * output stream. run walks one octant of offsets and mirrors each kept offset into up to eight
 * positions. After offsetsPerTick changed blocks it saves where to resume in the index,
 * scaled-value and reboot fields, then schedules itself again one tick later. Finishing, failing
 * or stop closes the stream, and finishing or failing also removes the edit from the player's
 * handler.
 */
package me.solrilin.safeedit;

import com.sk89q.worldedit.EditSession;
import com.sk89q.worldedit.MaxChangedBlocksException;
import com.sk89q.worldedit.Vector;
import com.sk89q.worldedit.patterns.Pattern;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.ObjectOutputStream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import me.solrilin.safeedit.save.TotallySerializableBlock;

import org.bukkit.Bukkit;
import org.bukkit.block.Block;
import org.bukkit.entity.Player;

public class MakeSphereRunnable extends StopableEdit implements Runnable{
	
	/**
	 * Number of changed blocks after which a run call pauses. It is checked only after all
	 * mirrored copies of an offset are done, so one call can go past it by up to seven.
	 */
	private int offsetsPerTick;
	private double radiusX;
	private double radiusY;
	private double radiusZ;
	
	private Player player;
	private boolean filled;
	/**
	 * Reciprocals of the radii padded by half a block. An offset n on an axis scales to n times
	 * this, and a block is inside when the sum of the three squared scaled offsets is at most 1.
	 */
	private final double invRadiusX;
	private final double invRadiusY;
	private final double invRadiusZ;

    /**
     * Highest offset tried on each axis; for example, radius 2 pads to 2.5 and ceils to 3.
     */
    private final int ceilRadiusX;

    private final int ceilRadiusY;

    private final int ceilRadiusZ;

    /**
     * Running total of changed blocks over all ticks, reported when the sphere is done.
     */
    private int affected = 0;
    private Pattern pat;
    private Vector pos;
    
    //Remember these
    private EditSession es;
    /**
     * Resume point for the next call: the offset indices to start from, their scaled values, and
     * flags saying which loops jump there. A cleared flag makes that loop start at zero.
     */
    private int x;
    private int y;
    private int z;
    private double xnl;
    private double ynl;
    private double znl;
    private boolean rebootx = false;
    private boolean rebooty = false;
    private boolean rebootz = false;
    
    /**
     * History number this edit reserved, used in the undo file name.
     */
    private int hc;
    private ObjectOutputStream oos;
	
    public MakeSphereRunnable(Player player, String type, double radius, boolean filled, int amount) {
    	offsetsPerTick = amount;
        this.player = player;
        this.radiusX = radius;
        this.radiusY = radius;
        this.radiusZ = radius;
        // Padding by half a block rounds the surface outward. With radius 2, offset 2 scales to
        // 0.8 and stays inside, while offset 3 scales to 1.2 and is left out.
        radiusX += 0.5;
        radiusY += 0.5;
        radiusZ += 0.5;
        invRadiusX = 1 / radiusX;
        invRadiusY = 1 / radiusY;
        invRadiusZ = 1 / radiusZ;

        ceilRadiusX = (int) Math.ceil(radiusX);
        ceilRadiusY = (int) Math.ceil(radiusY);
        ceilRadiusZ = (int) Math.ceil(radiusZ);

        this.filled = filled;
        
        // Any failure here tells the player and leaves pos null, which run treats as an aborted
        // edit.
        try{
		es = SafeEdit.wep.getSession(player).createEditSession(SafeEdit.wep.wrapPlayer(player));
		pat = SafeEdit.we.getBlockPattern(SafeEdit.wep.wrapPlayer(player), type);
        }
        catch(Exception e){e.printStackTrace(); SafeEdit.wep.wrapPlayer(player).print(e.getMessage()); return;}
        try {
			pos = SafeEdit.we.getSession(player.getName()).getPlacementPosition(SafeEdit.wep.wrapPlayer(player));
		} catch (Exception e) {
			e.printStackTrace();
			SafeEdit.wep.wrapPlayer(player).print(e.getMessage());
			return;
		}
        // Takes the player's current history pointer and advances it, so a later edit gets a
        // different file number.
        hc = SafeHandler.getPlayer(player.getName()).historyPointer;
        SafeHandler.getPlayer(player.getName()).historyPointer++;
        createSaveFilesAndStreams();
    }
    
    /**
     * Works like the single-radius constructor, but with a separate radius per axis, which gives
     * an ellipsoid.
     */
    public MakeSphereRunnable(Player player, String type, double radiusX, double radiusY, double radiusZ, boolean filled, int amount) {
    	offsetsPerTick = amount;
        this.player = player;
        this.radiusX = radiusX;
        this.radiusY = radiusY;
        this.radiusZ = radiusZ;
        radiusX += 0.5;
        radiusY += 0.5;
        radiusZ += 0.5;
        invRadiusX = 1 / radiusX;
        invRadiusY = 1 / radiusY;
        invRadiusZ = 1 / radiusZ;

        ceilRadiusX = (int) Math.ceil(radiusX);
        ceilRadiusY = (int) Math.ceil(radiusY);
        ceilRadiusZ = (int) Math.ceil(radiusZ);

        this.filled = filled;
        
        try{
		es = SafeEdit.wep.getSession(player).createEditSession(SafeEdit.wep.wrapPlayer(player));
		pat = SafeEdit.we.getBlockPattern(SafeEdit.wep.wrapPlayer(player), type);
        }
        catch(Exception e){e.printStackTrace(); SafeEdit.wep.wrapPlayer(player).print(e.getMessage()); return;}
        try {
			pos = SafeEdit.we.getSession(player.getName()).getPlacementPosition(SafeEdit.wep.wrapPlayer(player));
		} catch (Exception e) {
			e.printStackTrace();
			SafeEdit.wep.wrapPlayer(player).print(e.getMessage());
			return;
		}
        hc = SafeHandler.getPlayer(player.getName()).historyPointer;
        SafeHandler.getPlayer(player.getName()).historyPointer++;
        createSaveFilesAndStreams();
    }

	@Override
	public void run() {
		if(pos == null){
			// The constructor stopped early and told the player why.
			ID = -1;
			SafeHandler.getPlayer(player.getName()).removeEdit(this);
			return;
		}
		// Counts blocks changed in this call only, unlike affected.
		int counter = 0;
		double nextXn = 0;
		xLoop:
		for (int x = 0; x <= ceilRadiusX; ++x) {
			   double xn;
		       // On resume, jump to the saved index and its scaled value instead of starting at
		       // zero.
		       if(!rebootx) xn = nextXn;
			   else{ xn = xnl; x = this.x; rebootx = false;}
			   nextXn = (x + 1) * invRadiusX;
			   double nextYn = 0;
			   yLoop:
			   for (int y = 0; y <= ceilRadiusY; ++y) {
				  double yn;
				  if(!rebooty) yn = nextYn;
				  else{yn = ynl; y = this.y; rebooty = false;}
				  nextYn = (y + 1) * invRadiusY;
			      double nextZn = 0;
			      for (int z = 0; z <= ceilRadiusZ; ++z) {
			    	 double zn;
			    	 if(!rebootz) zn = nextZn;
			    	 else{zn = znl; z = this.z; rebootz = false;}
			    	 nextZn = (z + 1) * invRadiusZ;
		            double distanceSq = lengthSq(xn, yn, zn);
		            // Scaled values grow with the index. So a miss at z 0 means the rest of this y
		            // is outside, and a miss at y 0 and z 0 ends the whole walk.
		            if (distanceSq > 1) {
		                if (z == 0) {
		                    if (y == 0) {
		                        break xLoop;
		                    }
		                    break yLoop;
		                }
		                break;
		            }
		            // Hollow mode keeps only offsets where one more step on some axis leaves the
		            // shape. With radius 2, offset (1,0,0) has neighbours at 0.64, 0.32 and 0.32,
		            // all inside, so it is skipped; (2,0,0) steps to 1.44 and is kept.
		            if (!filled) {
		        		  if (lengthSq(nextXn, yn, zn) <= 1 && lengthSq(xn, nextYn, zn) <= 1 && lengthSq(xn, yn, nextZn) <= 1){
		        			  continue; // Hollow
		        		  }
		        	  }
		            try {
		            	// The block is recorded before setBlock changes it, so the history file
		            	// holds its previous state.
		            	addBlock(Bukkit.getWorld(es.getWorld().getName()).getBlockAt(pos.add(x,y,z).getBlockX(),pos.add(x,y,z).getBlockY(),pos.add(x,y,z).getBlockZ()));
						// Only blocks that setBlock reports as changed count toward affected and
						// the per-call budget.
						if(es.setBlock(pos.add(x, y, z), pat)){
							affected ++;
							counter++;
		            	}
		            	// A mirrored copy is written only when every coordinate it negates is
		            	// nonzero, so a block on an axis or plane is never set or recorded twice.
		            	if (x != 0){
			            	addBlock(Bukkit.getWorld(es.getWorld().getName()).getBlockAt(pos.add(-x,y,z).getBlockX(),pos.add(-x,y,z).getBlockY(),pos.add(-x,y,z).getBlockZ()));
			            	if(es.setBlock(pos.add(-x, y, z), pat)){
								affected ++;
								counter++;
			            	}
		            	}
		            	if (y != 0) {
		            		addBlock(Bukkit.getWorld(es.getWorld().getName()).getBlockAt(pos.add(x,-y,z).getBlockX(),pos.add(x,-y,z).getBlockY(),pos.add(x,-y,z).getBlockZ()));
							if(es.setBlock(pos.add(x, -y, z), pat)){
								affected ++;
								counter++;
		            		}
		            	}
		            	if (z != 0) {
		            		addBlock(Bukkit.getWorld(es.getWorld().getName()).getBlockAt(pos.add(x,y,-z).getBlockX(),pos.add(x,y,-z).getBlockY(),pos.add(x,y,-z).getBlockZ()));
							if(es.setBlock(pos.add(x, y, -z), pat)){
								affected ++;
								counter++;
		            		}
		            	}
		            	if (x != 0 && y != 0) {
		            		addBlock(Bukkit.getWorld(es.getWorld().getName()).getBlockAt(pos.add(-x,-y,z).getBlockX(),pos.add(-x,-y,z).getBlockY(),pos.add(-x,-y,z).getBlockZ()));
							if(es.setBlock(pos.add(-x, -y, z), pat)){
								affected ++;
								counter++;
		            		}
		            	}
		            	if (y != 0 && z != 0) {
		            		addBlock(Bukkit.getWorld(es.getWorld().getName()).getBlockAt(pos.add(x,-y,-z).getBlockX(),pos.add(x,-y,-z).getBlockY(),pos.add(x,-y,-z).getBlockZ()));
							if(es.setBlock(pos.add(x, -y, -z), pat)){
								affected ++;
								counter++;
		            		}
		            	}
		            	if (x != 0 && z != 0) {
		            		addBlock(Bukkit.getWorld(es.getWorld().getName()).getBlockAt(pos.add(-x,y,-z).getBlockX(),pos.add(-x,y,-z).getBlockY(),pos.add(-x,y,-z).getBlockZ()));
							if(es.setBlock(pos.add(-x, y, -z), pat)){
								affected ++;
								counter++;
		            		}
		            	}
		            	if (x != 0 && y != 0 && z != 0)
		            	{
		            		addBlock(Bukkit.getWorld(es.getWorld().getName()).getBlockAt(pos.add(-x,-y,-z).getBlockX(),pos.add(-x,-y,-z).getBlockY(),pos.add(-x,-y,-z).getBlockZ()));
							if(es.setBlock(pos.add(-x, -y, -z), pat)){
								affected ++;
								counter++;
		            	}
		            }
		            	// Budget reached: store the next offset to visit, carrying into y and then
		            	// x when z or y is at its last index. For example, with ceil radii 3,
		            	// stopping at (1,2,3) saves (1,3,0) with the z flag cleared, so z restarts
		            	// at 0.
		            	if(counter >= offsetsPerTick){
		            		this.x = x;
		            		this.y = y;
		            		xnl = xn;
		            		ynl = yn;
		            		znl = zn;
		            		rebootx = true;
		            		rebooty = true;
		            		rebootz = true;
		            		if(z + 1 <= ceilRadiusZ){
		            			this.z = z + 1;
		            			znl = (z + 1) * invRadiusZ;
		            		}
		            		else{
		            			this.z = 0;
		            			rebootz = false;
		            			if(y + 1 <= ceilRadiusY){
		            				this.y = y + 1;
		            				ynl = (y + 1) * invRadiusY;
		            			}
		            			else{
		            				this.y = 0;
		            				rebooty = false;
		            				if(x + 1 <= ceilRadiusX){
		            					this.x = x + 1;
		            					xnl = (x + 1) * invRadiusX;
		            				}
		            				else{
		            					// The last offset was just done, so fall through to the
		            					// finishing steps in this call.
		            					break xLoop;
		            				}
		            			}
		            		}
		            		// The task id is kept so stop can cancel the pending call.
		            		ID = Bukkit.getScheduler().scheduleSyncDelayedTask(SafeEdit.plugin, this, 1);
		            		return;
		            	}
		            	
					} catch (MaxChangedBlocksException e) {
						// Reaching the session's change limit skips the remaining copies of this
						// position and ends the sphere, since no later block can change either.
						e.printStackTrace();
						SafeEdit.wep.wrapPlayer(player).print(e.getMessage());
						// stop cancels the scheduled task id and closes the history stream before
						// the edit is removed.
						stop();
						ID = -1;
						SafeHandler.getPlayer(player.getName()).removeEdit(this);
						return;
					}
		    	  
		      }
			      // Clearing the flags after each inner loop makes later rows begin at zero.
			      rebootz = false;
			   }
			  rebootz = false;
		      rebooty = false;
		}
		// Reached when the walk leaves the shape or the last offset is done. Closing the object
		// stream also closes the zip stream and file beneath it.
		SafeEdit.wep.wrapPlayer(player).print(affected + " block(s) have been created.");
		try {
			oos.close();
		} catch (IOException e) {
			e.printStackTrace();
		}
		ID = -1;
		SafeHandler.getPlayer(player.getName()).removeEdit(this);
	}
	
	  /**
	   * Squared length of the scaled offsets; comparing it with 1 avoids a square root.
	   */
	  private final double lengthSq(double x, double y, double z) {
	        return (x * x) + (y * y) + (z * z);
	    }
	  
	  /**
	   * Write failures are printed and skipped, so the edit goes on without that record.
	   */
	  private void addBlock(Block b){
	    	try{
	    		oos.writeObject(new TotallySerializableBlock(b));
	    	}
	    	catch(Exception e){e.printStackTrace();}
	    }
	    	
	    /**
	     * Opens plugins/SafeEdit/<player>/history<hc>.undo as a zip with one entry named data and
	     * wraps it in an object stream. An existing file with that number is overwritten.
	     */
	    private void createSaveFilesAndStreams(){
	    	File folder = new File("plugins/SafeEdit/"+player.getName());
	    	if(!folder.exists()) folder.mkdirs();
	    	
	    	File tempFile = new File("plugins/SafeEdit/"+player.getName()+"/history" + hc + ".undo");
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
