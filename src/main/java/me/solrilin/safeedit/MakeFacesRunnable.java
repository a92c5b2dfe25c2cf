/*
 * Covers all six faces of the player's cuboid selection with a block pattern, spreading the writes
 * over server ticks and saving each block's prior state to an undo file. The constructor resolves
 * the pattern, selection and edit session, claims the next history number and opens the undo
 * stream. Each run works through three phases in order, tracked by first and second: the two z
 * faces in full, then the two x faces without their z edges, then the two y faces without any
 * edges, so shared edges are not written twice. When enough blocks have changed, the loop position
 * is saved in the x, y, z fields with reboot flags, and the task reschedules itself one tick
 * later.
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

/**
 * A repeating task used to create walls on the current users selection. Also,
 * puts less demand on the server.
 * 
 */
public class MakeFacesRunnable extends StopableEdit implements Runnable {

		/**
		 * Changed-block count after which a run pauses; both writes of a step happen before the
		 * check, so a run can pass it by one.
		 */
		private int offsetsPerTick;
		private Player p;
		private LocalPlayer player;
		private CuboidSelection cs;
		private Pattern pattern;
		private EditSession es;
		private int affected = 0;
		/**
		 * Resume position within the current phase, read back only while the matching reboot flag
		 * is set.
		 */
		private int x, y, z;
		private boolean rebootx = false, rebooty = false, rebootz = false;
		/**
		 * Phase flags: first is cleared once the z faces are done, second once the x faces are
		 * done.
		 */
		private boolean first = true, second = true;
		/**
		 * History number taken from the player's historyPointer; it names the undo file.
		 */
		private int hc;
		
		private ObjectOutputStream oos;

		/**
		 * Used to create walls. Is distributed across several runnable tasks.
		 * 
		 * @param p
		 * @param type
		 * @param amount
		 */
		public MakeFacesRunnable(Player p, String type, int amount) {
			this.p = p;
			this.offsetsPerTick = amount;
			player = SafeEdit.wep.wrapPlayer(p);
			// es is assigned last, so it is non-null only when the pattern, selection and session
			// all resolved; run relies on this.
			try {
				pattern = SafeEdit.we.getBlockPattern(player, type);
				Region region = SafeEdit.wep.getSession(p).getSelection(player.getWorld());
				this.cs = new CuboidSelection(Bukkit.getWorld(region.getWorld().getName()), region.getMinimumPoint(), region.getMaximumPoint());
				es = SafeEdit.wep.getSession(p).createEditSession(player);
			} catch (UnknownItemException e) {
				e.printStackTrace();
				player.print(e.getMessage());
				return;
			} catch (DisallowedItemException e) {
				e.printStackTrace();
				player.print(e.getMessage());
				return;
			} catch (IncompleteRegionException e) {
				e.printStackTrace();
				player.print(e.getMessage());
				return;
			}
			// Advances the player's history pointer at once so the next edit writes a separate
			// undo file.
			hc = SafeHandler.getPlayer(player.getName()).historyPointer;
			SafeHandler.getPlayer(player.getName()).historyPointer++;
			createSaveFilesAndStreams();
		}

		public void run() {
			if (es == null) {
				// The constructor stopped early and told the player why.
				ID = -1;
				SafeHandler.getPlayer(player.getName()).removeEdit(this);
				return;
			}
			// Counts changed blocks in this run only; each rescheduled run starts again at 0.
			int counter = 0;

			Location min = cs.getMinimumPoint();
			Location max = cs.getMaximumPoint();
			int minX = min.getBlockX();
			int minY = min.getBlockY();
			int minZ = min.getBlockZ();
			int maxX = max.getBlockX();
			int maxY = max.getBlockY();
			int maxZ = max.getBlockZ();

			try {
				if (first) {
					// Phase one covers every x and y at minZ and maxZ; when minZ equals maxZ, both
					// writes hit the same block.
					for (int x = minX; x <= maxX; x++) {
						if (rebootx) {
							x = this.x;
							rebootx = false;
						}
						for (int y = minY; y <= maxY; y++) { 
							if (rebooty) {
								y = this.y;
								rebooty = false;
							}
							Vector minV = new Vector(x, y, minZ);
							
							addBlock(Bukkit.getWorld(es.getWorld().getName()).getBlockAt(minV.getBlockX(), minV.getBlockY(), minV.getBlockZ()));
							if (es.setBlock(minV, pattern.next(minV))) {
								++affected;
								++counter;
							}

							Vector maxV = new Vector(x, y, maxZ);
							addBlock(Bukkit.getWorld(es.getWorld().getName()).getBlockAt(maxV.getBlockX(), maxV.getBlockY(), maxV.getBlockZ()));
							if (es.setBlock(maxV, pattern.next(maxV))) {
								++affected;
								++counter;
							}

							// Saves the next y, or else the next x at minY; when the phase ends
							// exactly here it is marked done and the next tick starts phase two
							// without reboot flags.
							if (counter >= offsetsPerTick) { 
								this.x = x;
								if (y + 1 <= maxY) {
									this.y = y + 1;
								} else {
									this.y = minY;
									if (x + 1 > maxX) {
										first = false;
										ID = Bukkit.getScheduler().scheduleSyncDelayedTask(SafeEdit.plugin, this, 1);
										return;
									} else {
										this.x = x + 1;
									}
								}
								rebootx = true;
								rebooty = true;

								ID = Bukkit.getScheduler().scheduleSyncDelayedTask(SafeEdit.plugin, this, 1);
								return;
							}

						}
						// Only the first x row of a resumed run starts at a saved y.
						rebooty = false;
					}

				}
				// Reached when phase one finishes within this run or was already done, so the same
				// run goes on into phase two.
				first = false;

				// Phase two covers the minX and maxX faces, with z limited to minZ+1 to maxZ-1
				// because phase one wrote the z edges; for minZ 0 and maxZ 1 this range is empty.
				if (second) {
					for (int y = minY; y <= maxY; y++) {
						if (rebooty) {
							y = this.y;
							rebooty = false;
						}
						for (int z = minZ + 1; z <= maxZ - 1; z++) {
							if (rebootz) {
								z = this.z;
								rebootz = false;
							}

							Vector minV = new Vector(minX, y, z);
							addBlock(Bukkit.getWorld(es.getWorld().getName()).getBlockAt(minV.getBlockX(), minV.getBlockY(), minV.getBlockZ()));
							if (es.setBlock(minV, pattern.next(minV))) {
								++affected;
								++counter;
							}

							Vector maxV = new Vector(maxX, y, z);
							addBlock(Bukkit.getWorld(es.getWorld().getName()).getBlockAt(maxV.getBlockX(), maxV.getBlockY(), maxV.getBlockZ()));
							if (es.setBlock(maxV, pattern.next(maxV))) {
								++affected;
								++counter;
							}

							// Same pause scheme: next z, or else the next y at minZ+1, with the
							// phase marked done when it ends exactly here.
							if (counter >= offsetsPerTick) {
								this.y = y;
								if (z + 1 <= maxZ - 1) {
									this.z = z + 1;
								} else {
									this.z = minZ + 1;
									if (y + 1 > maxY) {
										second = false;
										ID = Bukkit.getScheduler().scheduleSyncDelayedTask(SafeEdit.plugin, this, 1);
										return;
									} else {
										this.y = y + 1;
									}
								}
								rebooty = true;
								rebootz = true;

								ID = Bukkit.getScheduler().scheduleSyncDelayedTask(SafeEdit.plugin, this, 1);
								return;
							}

						}
						rebootz = false;
					}

				}
				second = false;

				// Phase three covers the minY and maxY faces over interior x and z only, since the
				// earlier phases already wrote every edge block.
				for (int z = minZ + 1; z <= maxZ - 1; z++) {
					if (rebootz) {
						z = this.z;
						rebootz = false;
					}
					for (int x = minX + 1; x <= maxX - 1; x++) {
						if (rebootx) {
							x = this.x;
							rebootx = false;
						}

						Vector minV = new Vector(x, minY, z);
						addBlock(Bukkit.getWorld(es.getWorld().getName()).getBlockAt(minV.getBlockX(), minV.getBlockY(), minV.getBlockZ()));
						if (es.setBlock(minV, pattern.next(minV))) {
							++affected;
							++counter;
						}

						Vector maxV = new Vector(x, maxY, z);
						addBlock(Bukkit.getWorld(es.getWorld().getName()).getBlockAt(maxV.getBlockX(), maxV.getBlockY(), maxV.getBlockZ()));
						if (es.setBlock(maxV, pattern.next(maxV))) {
							++affected;
							++counter;
						}

						// A pause on the last block of the last phase finishes the edit here
						// instead of scheduling an empty tick.
						if (counter >= offsetsPerTick) {
							this.z = z;

							if (x + 1 <= maxX - 1) {
								this.x = x + 1;
							} else {
								this.x = minX + 1;

								if (z + 1 > maxZ - 1) {
									player.print(affected + " block(s) have been changed.");
									try {
										oos.close();
									} catch (IOException e) {
										e.printStackTrace();
									}
									ID = -1;
									SafeHandler.getPlayer(player.getName()).removeEdit(this);
									return;
								} else {
									this.z = z + 1;
								}
							}
							rebootx = true;
							rebootz = true;

							ID = Bukkit.getScheduler().scheduleSyncDelayedTask(SafeEdit.plugin, this, 1);
							return;
						}

					}
					rebootx = false;
				}

			} catch (Exception e) {
				// Any failure, including the edit session's block limit, ends the edit: it is
				// printed, and the code below still reports the count and closes the stream.
				e.printStackTrace();
				player.print(e.getMessage());
			}

			// Reached when the last phase ends within a run or after a failure; closing the stream
			// finishes the zip entry.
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
		 * Appends the block's current state as one serialized object; a failed write is printed
		 * and the edit goes on.
		 */
		private void addBlock(Block b) {
			try {
				oos.writeObject(new TotallySerializableBlock(b));
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
		
		/**
		 * Creates plugins/SafeEdit/<player>/history<hc>.undo and opens one zip entry, data,
		 * wrapped in an ObjectOutputStream; failures are only printed, leaving oos null.
		 */
		private void createSaveFilesAndStreams() {
			File folder = new File("plugins/SafeEdit/" + p.getName());
			if (!folder.exists()) {
				folder.mkdirs();
			}
			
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
				zos.putNextEntry(new ZipEntry("data"));
				oos = new ObjectOutputStream(zos);
			} catch (Exception e) {
				e.printStackTrace();
			}
		}

		/**
		 * Cancels the pending tick by ID and closes the undo stream if it was opened.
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
