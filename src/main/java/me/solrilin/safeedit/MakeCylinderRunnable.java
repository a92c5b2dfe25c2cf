/*
 * Builds a cylinder or elliptic cylinder of a block pattern at the player's placement position,
 * spreading the block writes over server ticks and saving each block's prior state to an undo
 * file. A constructor resolves the position, edit session and pattern, clamps the height to the
 * world, claims the player's next history number and opens the undo stream; the object is then run
 * as a task. Each run walks one quarter of the ellipse and writes up to four mirrored columns per
 * point. Once enough blocks have changed, it saves its place in the x, y, z and reboot fields and
 * schedules itself one tick later. The stream is closed when the shape finishes or the edit is
 * stopped.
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

/**
 * A repeating task used to create a cylinder, which also use less computer
 * power.
 * 
 */
public class MakeCylinderRunnable extends StopableEdit implements Runnable {

	/**
	 * Number of changed blocks after which a run pauses; it is checked only after all four
	 * mirrored writes, so a run can pass it by up to three.
	 */
	private int offsetsPerTick;
	private double radiusX;
	private double radiusZ;
	private int height;
	private Vector pos;
	private Pattern pat;
	private EditSession es;
	private boolean filled;
	/**
	 * Reciprocals and ceilings of the radii after 0.5 is added, so x * invRadiusX is the
	 * normalized offset; for radius 2 the effective radius is 2.5, the reciprocal 0.4 and the
	 * ceiling 3.
	 */
	final double invRadiusX, invRadiusZ;
	final int ceilRadiusX, ceilRadiusZ;
	private Player player;
	private int affected = 0;
	/**
	 * Resume point saved when a run pauses; the loops read these back only while the matching
	 * reboot flag is set.
	 */
	private int x, y, z;
	/**
	 * Normalized x and z of the resume point, used in place of the values the loops would
	 * otherwise carry over from the previous step.
	 */
	private double xnl, znl;
	private boolean rebootx = false, rebooty = false, rebootz = false;
	/**
	 * History number taken from the player's historyPointer; it names the undo file
	 * history<hc>.undo.
	 */
	private int hc;
	
	/**
	 * Undo stream writing into the single zip entry data; it stays null when the constructor
	 * returns early.
	 */
	private ObjectOutputStream oos; 

	/**
	 * Used to create a cylinder that isn't elliptical.
	 * 
	 * @param player
	 * @param type
	 * @param radius
	 * @param height
	 * @param filled
	 * @param amount
	 */
	public MakeCylinderRunnable(Player player, String type, double radius, int height, boolean filled,
			int amount) {
		this.offsetsPerTick = amount;
		this.player = player;
		this.radiusX = radius;
		this.radiusZ = radius;
		radiusX += 0.5;
		radiusZ += 0.5;

		this.invRadiusX = 1 / radiusX;
		this.invRadiusZ = 1 / radiusZ;

		this.ceilRadiusX = (int) Math.ceil(radiusX);
		this.ceilRadiusZ = (int) Math.ceil(radiusZ);
		try {
			// A failure here returns before pat is set, so run sees a null pattern and ends the
			// edit.
			pos = SafeEdit.we.getSession(player.getName()).getPlacementPosition(SafeEdit.wep.wrapPlayer(player));

		} catch (Exception e) {
			e.printStackTrace();
			SafeEdit.wep.wrapPlayer(player).print(e.getMessage());
			return;
		}
		try {
			es = SafeEdit.wep.getSession(player).createEditSession(SafeEdit.wep.wrapPlayer(player));
			pat = SafeEdit.we.getBlockPattern(SafeEdit.wep.wrapPlayer(player), type);
		} catch (Exception e) {
			e.printStackTrace();
			SafeEdit.wep.wrapPlayer(player).print(e.getMessage());
			return;
		}

		// A zero height returns before the field is set, so height stays 0 and run ends at once. A
		// negative height builds downward: -5 becomes 5 and the base moves 5 blocks below the
		// placement position.
		if (height == 0) {
			return;
		} else if (height < 0) {
			height = -height;
			pos = pos.subtract(0, height, 0);
		}

		// Keeps the column inside the world: a base below 0 is raised to 0, and a top above
		// getMaxY is cut, e.g. base 250, height 10, max 255 gives height 6, covering 250 to 255.
		if (pos.getBlockY() < 0) {
			pos = pos.setY(0);
		} else if (pos.getBlockY() + height - 1 > es.getWorld().getMaxY()) {
			height = es.getWorld().getMaxY() - pos.getBlockY() + 1;
		}
		this.filled = filled;
		this.height = height;
		
		// The pointer is advanced at once so a later edit by the same player gets its own undo
		// file.
		hc = SafeHandler.getPlayer(player.getName()).historyPointer;
		SafeHandler.getPlayer(player.getName()).historyPointer++;
		createSaveFilesAndStreams();
	}

	/**
	 * Used to create a cylinder that is elliptical.
	 * 
	 * 
	 * @param player
	 * @param type
	 * @param radiusX
	 * @param radiusZ
	 * @param height
	 * @param filled
	 * @param amount
	 */
	public MakeCylinderRunnable(Player player, String type, double radiusX, double radiusZ, int height, boolean filled,
			int amount) {
		this.offsetsPerTick = amount;
		this.player = player;
		this.radiusX = radiusX;
		this.radiusZ = radiusZ;
		radiusX += 0.5;
		radiusZ += 0.5;

		this.invRadiusX = 1 / radiusX;
		this.invRadiusZ = 1 / radiusZ;

		this.ceilRadiusX = (int) Math.ceil(radiusX);
		this.ceilRadiusZ = (int) Math.ceil(radiusZ);
		try {
			pos = SafeEdit.we.getSession(player.getName()).getPlacementPosition(SafeEdit.wep.wrapPlayer(player));

		} catch (Exception e) {
			e.printStackTrace();
			SafeEdit.wep.wrapPlayer(player).print(e.getMessage());
			return;
		}
		try {
			es = SafeEdit.wep.getSession(player).createEditSession(SafeEdit.wep.wrapPlayer(player));
			pat = SafeEdit.we.getBlockPattern(SafeEdit.wep.wrapPlayer(player), type);
		} catch (Exception e) {
			e.printStackTrace();
			SafeEdit.wep.wrapPlayer(player).print(e.getMessage());
			return;
		}
		if (height == 0) {
			return;
		} else if (height < 0) {
			height = -height;
			pos = pos.subtract(0, height, 0);
		}

		if (pos.getBlockY() < 0) {
			pos = pos.setY(0);
		} else if (pos.getBlockY() + height - 1 > es.getWorld().getMaxY()) {
			height = es.getWorld().getMaxY() - pos.getBlockY() + 1;
		}
		this.filled = filled;
		this.height = height;
		
		hc = SafeHandler.getPlayer(player.getName()).historyPointer;
		SafeHandler.getPlayer(player.getName()).historyPointer++;
		createSaveFilesAndStreams();
	}

	public void run() {
		if (pat == null || height == 0) {
			// The constructor stopped early: it told the player why, or the height was zero.
			ID = -1;
			SafeHandler.getPlayer(player.getName()).removeEdit(this);
			return;
		}
		int counter = 0; // counts the amount of offests made.
		double xn = 0, zn = 0;
		double nextXn = 0, nextZn;
		// Walks x and z from 0 over one quadrant; for radius 2 the normalized x values are 0, 0.4,
		// 0.8 and 1.2, and at x 3, z 0 the point is outside, so the whole walk ends.
		xLoop: for (int x = 0; x <= ceilRadiusX; x++) {
			// On the first pass after a pause, x jumps to the saved column and its normalized
			// value is restored, because nextXn starts at 0 in every run.
			if (!rebootx) {
				xn = nextXn;
			} else {
				xn = xnl;
				x = this.x;
				rebootx = false;
			}
			nextXn = (x + 1) * invRadiusX;

			nextZn = 0;
			for (int z = 0; z <= ceilRadiusZ; z++) {
				if (!rebootz) {
					zn = nextZn;
				} else {
					zn = znl;
					z = this.z;
					rebootz = false;
				}
				nextZn = (z + 1) * invRadiusZ;

				double distanceSq = lengthSq(xn, zn);
				// Once z leaves the ellipse every larger z does too, so the walk moves to the next
				// x; if even z 0 is outside, every larger x is outside as well and the walk is
				// done.
				if (distanceSq > 1) {

					if (z == 0) {
						break xLoop;
					}
					// Pending resume flags are cleared so the next row starts at z 0 and y 0.
					rebooty = false;
					rebootz = false;
					continue xLoop;
				}

				// A hollow cylinder keeps only edge columns: a column is skipped when its outward
				// neighbours in x and in z are both still inside. With radius 2, x 0, z 0 gives
				// 0.16 and 0.16 and is skipped, while x 1, z 2 gives 1.28 for the x neighbour and
				// is kept.
				if (!filled) {
					if (lengthSq(nextXn, zn) <= 1 && lengthSq(xn, nextZn) <= 1) {
						continue;
					}
				}

				// y restarts at the saved layer only in the column where the previous run paused.
				for (int y = 0; y < height; ++y) {
					if (rebooty) {
						y = this.y;
						rebooty = false;
					}
					try {
						// The old block is recorded before setBlock so the undo file holds the
						// prior state; affected and counter count only writes that setBlock
						// reports as changes.
						addBlock(Bukkit.getWorld(es.getWorld().getName()).getBlockAt(pos.add(x, y, z).getBlockX(), pos.add(x, y, z).getBlockY(), pos.add(x, y, z).getBlockZ()));
						if (es.setBlock(pos.add(x, y, z), pat)) {
							++affected;
							++counter;
						}
						// Skipped on the axis, so the axis column is not written twice.
						if (x != 0) {
							addBlock(Bukkit.getWorld(es.getWorld().getName()).getBlockAt(pos.add(-x, y, z).getBlockX(), pos.add(-x, y, z).getBlockY(), pos.add(-x, y, z).getBlockZ()));
							if (es.setBlock(pos.add(-x, y, z), pat)) {
								++affected;
								++counter;
							}
						}

						if (z != 0) {
							addBlock(Bukkit.getWorld(es.getWorld().getName()).getBlockAt(pos.add(x, y, -z).getBlockX(), pos.add(x, y, -z).getBlockY(), pos.add(x, y, -z).getBlockZ()));
							if (es.setBlock(pos.add(x, y, -z), pat)) {
								++affected;
								++counter;
							}
						}

						// The diagonal mirror needs both offsets non-zero, so each point yields
						// one, two or four columns.
						if (x != 0 && z != 0) {
							addBlock(Bukkit.getWorld(es.getWorld().getName()).getBlockAt(pos.add(-x, y, -z).getBlockX(), pos.add(-x, y, -z).getBlockY(), pos.add(-x, y, -z).getBlockZ()));
							if (es.setBlock(pos.add(-x, y, -z), pat)) {
								++affected;
								++counter;
							}
						}

					} catch (MaxChangedBlocksException e) {
						e.printStackTrace();
						// No later block can change either, so the cylinder ends here.
						SafeEdit.wep.wrapPlayer(player).print(e.getMessage());
						stop();
						ID = -1;
						SafeHandler.getPlayer(player.getName()).removeEdit(this);
						return;
					}
					// Pauses the run: the resume point is the next y, or else the next z at y 0,
					// or else the next x at z 0, with the normalized value stored because the
					// loops cannot rebuild it from x or z alone.
					if (counter >= offsetsPerTick) {
						xnl = xn;
						znl = zn;
						this.x = x;
						this.z = z;
						rebootx = true;
						rebooty = true;
						rebootz = true;
						if (y + 1 < height) {
							this.y = y + 1;
						} else {
							this.y = 0;
							rebooty = false;
							if (z + 1 <= ceilRadiusZ) {
								this.z = z + 1;
								znl = (z + 1) * invRadiusZ;
							} else {
								this.z = 0;
								rebootz = false;
								if (x + 1 > ceilRadiusZ) {
									SafeEdit.wep.wrapPlayer(player).print(affected + " block(s) have been created.");
									try {
										oos.close();
									} catch (IOException e) {
										e.printStackTrace();
									}
									ID = -1;
									SafeHandler.getPlayer(player.getName()).removeEdit(this);
									return;
								} else {
									this.x = x + 1;
									xnl = (x + 1) * invRadiusX;
								}
							}
						}
						// The next run continues from the saved point one tick later; ID keeps the
						// task id so stop can cancel it.
						ID = Bukkit.getScheduler().scheduleSyncDelayedTask(SafeEdit.plugin, this, 1);
						return;
					}
				}
				// Flags are cleared after each row so only the first row of a resumed run starts
				// partway through.
				rebooty = false;
			}
			rebooty = false;
			rebootz = false;
		}

		// Reached when the walk leaves the ellipse within a run: it reports the total and closes
		// the undo stream, which finishes the zip entry.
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
	 * Squared distance from the axis in normalized units; values above 1 are outside the ellipse.
	 */
	private final double lengthSq(double x, double z) {
		return (x * x) + (z * z);
	}
	
	/**
	 * Appends the block's current state as one serialized object; a failed write is printed and
	 * the edit goes on.
	 */
	private void addBlock(Block b) {
		try {
			oos.writeObject(new TotallySerializableBlock(b));
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	
	/**
	 * Creates plugins/SafeEdit/<player>/history<hc>.undo and opens one zip entry, data, wrapped in
	 * an ObjectOutputStream; an existing file is overwritten. Failures are only printed, leaving
	 * oos null.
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
	 * Cancels the pending tick by ID and closes the undo stream; run also calls this when the edit
	 * session's block limit is hit.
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
	}
}
