/*
 * Bukkit plugin entry point that turns edit requests into tasks run on the server's main thread,
 * each recorded against the requesting player in SafeHandler. On enable it copies the bundled
 * config.yml if none exists, registers the player listener, gives every already-online player a
 * SafePlayer and loads settings through SafeHandler.load(). Every edit method follows one
 * sequence: refresh the static WorldEdit references, build a runnable, schedule it with no delay,
 * store the returned task id in it, then add it to the player's edits. Overloads without a speed
 * take SafeHandler.getDefaultSpeed() for the shapes, paste, replace, cut, walls, faces, drain and
 * fixLiquid.
 */
package me.solrilin.safeedit;

import com.sk89q.worldedit.IncompleteRegionException;
import com.sk89q.worldedit.LocalPlayer;
import com.sk89q.worldedit.WorldEdit;
import com.sk89q.worldedit.bukkit.WorldEditPlugin;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.logging.Logger;

import org.bukkit.ChatColor;
import org.bukkit.command.Command;
import org.bukkit.command.CommandSender;
import org.bukkit.entity.Player;
import org.bukkit.plugin.PluginDescriptionFile;
import org.bukkit.plugin.PluginManager;
import org.bukkit.plugin.java.JavaPlugin;

public class SafeEdit extends JavaPlugin {
	
	/**
	 * Points at config.yml in the plugin's data folder; assigned in onEnable before firstRun reads
	 * it.
	 */
	public File configFile;
	public final Logger logger = Logger.getLogger("Minecraft");
	/**
	 * Set to this instance at the start of onEnable, so it is null until the plugin has been
	 * enabled.
	 */
	public static SafeEdit plugin;
	/**
	 * we and wep are reassigned on every edit call below, just before the runnable is built,
	 * rather than once at startup.
	 */
	public static WorldEdit we;
	public static WorldEditPlugin wep;
	/**
	 * Built during field initialisation with this plugin, but only registered with the server in
	 * onEnable.
	 */
	public final PlayerListener pl = new PlayerListener(this);
	protected UpdateChecker uc;


	public void onDisable() {
		// Undo data held by SafeHandler is dropped when the plugin shuts down, before the disable
		// message is logged.
		SafeHandler.clearUndos();
		PluginDescriptionFile pdfFile=this.getDescription();
		this.logger.info(pdfFile.getName() + " Has Been Disabled!");
	}
	public void onEnable() {
		plugin = this;
		this.configFile = new File(getDataFolder(), "config.yml");
		// A failure while creating the default config is printed and enabling carries on, so the
		// listener and players are still set up.
		try {
			firstRun();
		} catch (Exception e) {
			e.printStackTrace();
		}
		
		PluginManager pm = getServer().getPluginManager();
		pm.registerEvents(pl, this);
		
		// Players already online when the plugin enables, for example after a server reload, get a
		// SafePlayer here; the edit methods later fetch the player by name through
		// SafeHandler.getPlayer and call addEdit on the result.
		for (Player p : getServer().getOnlinePlayers()) {
			if (p != null) {
				SafeHandler.addPlayer(new SafePlayer(p));
			}
		}
		
		// Settings are loaded after the players have been added.
		SafeHandler.load();
		PluginDescriptionFile pdfFile=this.getDescription();
		this.logger.info(pdfFile.getName() + " Version " + pdfFile.getVersion() + " Has Been Enabled!");
	}
	/**
	 * Handles only "/safeedit reload". It returns false only when a player lacks safeedit.reload;
	 * any other label or argument list falls through to the final return true, so Bukkit shows no
	 * usage text.
	 */
	public boolean onCommand(CommandSender sender, Command cmd, String commandLabel, String[] args) {
	
		if (commandLabel.equalsIgnoreCase("safeedit")) {
			if (sender instanceof Player) {
				Player player=(Player) sender;
				if (args.length == 1 && args[0].equalsIgnoreCase("reload")) {
                    if (player.hasPermission("safeedit.reload")) {
                        // The config is reread from disk first, then SafeHandler.load() runs so it
                        // works from the fresh values.
                        reloadConfig();
                        SafeHandler.load();
                        player.sendMessage(ChatColor.GREEN + "SafeEdit Reloaded");
                    } else {
                        player.sendMessage(ChatColor.RED + "You Don't Have Permission To Do This!");
                        return false;
                    }
                    return true;
				}
			} else {
				// Console
				if (args.length == 1 && args[0].equalsIgnoreCase("reload")) {
					reloadConfig();
					SafeHandler.load();
					sender.sendMessage(ChatColor.GREEN + "SafeEdit Reloaded");
					return true;
				}
			}
		}
		return true;
	}
	public void setBlocks(Player player, String type) {
		we = WorldEdit.getInstance();
		wep = (WorldEditPlugin) getServer().getPluginManager().getPlugin("WorldEdit");
		
		// The overload without a speed passes only type and player to SetBlockRunnable, so the
		// speed is left to that constructor.
		SetBlockRunnable b = new SetBlockRunnable(type, player);
		// With no delay the task runs on the main thread at a later tick; the id the scheduler
		// returns is stored in the runnable before the edit is recorded with the player.
		b.setID(getServer().getScheduler().scheduleSyncDelayedTask(this, b));

		SafeHandler.getPlayer(player.getName()).addEdit(b);
	}
	public void setBlocks(Player player, String type, int speed) {
		we = WorldEdit.getInstance();
		wep = (WorldEditPlugin) getServer().getPluginManager().getPlugin("WorldEdit");
		
		SetBlockRunnable b = new SetBlockRunnable(type, player, speed);
		b.setID(getServer().getScheduler().scheduleSyncDelayedTask(this, b));

		SafeHandler.getPlayer(player.getName()).addEdit(b);
	}

	public void makeSphere(Player player, String type, String radius) {
		we = WorldEdit.getInstance();
		wep = (WorldEditPlugin) getServer().getPluginManager().getPlugin("WorldEdit");

		// The radius string picks the constructor: "5" gives one radius, "3,5,7" gives three. Any
		// other count of comma-separated parts schedules nothing and tells the player nothing, and
		// a part that is not a number makes Double.valueOf throw NumberFormatException.
		String[] split = radius.split(",");
		if (split.length == 1) {
			// The true argument is the only difference from makeHsphere, which passes false for
			// the same shapes.
			MakeSphereRunnable p = new MakeSphereRunnable(player, type, Double.valueOf(split[0]), true, SafeHandler.getDefaultSpeed());
			p.setID(getServer().getScheduler().scheduleSyncDelayedTask(this, p));

			SafeHandler.getPlayer(player.getName()).addEdit(p);
		} else if (split.length == 3) {
			MakeSphereRunnable p = new MakeSphereRunnable(player, type, Double.valueOf(split[0]), Double.valueOf(split[1]), Double.valueOf(split[2]), true, SafeHandler.getDefaultSpeed());
			p.setID(getServer().getScheduler().scheduleSyncDelayedTask(this, p));

			SafeHandler.getPlayer(player.getName()).addEdit(p);
		}
	}
	public void makeSphere(Player player, String type, String radius, int speed) {
		we = WorldEdit.getInstance();
		wep = (WorldEditPlugin) getServer().getPluginManager().getPlugin("WorldEdit");
		
		// Same parsing as the three-argument makeSphere, but the caller's speed replaces the
		// default.
		String[] split = radius.split(",");
		if (split.length == 1) {
			MakeSphereRunnable p = new MakeSphereRunnable(player, type, Double.valueOf(split[0]), true, speed);
			p.setID(getServer().getScheduler().scheduleSyncDelayedTask(this, p));

			SafeHandler.getPlayer(player.getName()).addEdit(p);
		} else if (split.length == 3) {
			MakeSphereRunnable p = new MakeSphereRunnable(player, type, Double.valueOf(split[0]), Double.valueOf(split[1]), Double.valueOf(split[2]), true, speed);
			p.setID(getServer().getScheduler().scheduleSyncDelayedTask(this, p));

			SafeHandler.getPlayer(player.getName()).addEdit(p);
		}
	}
	public void makeHsphere(Player player, String type, String radius) {
		we = WorldEdit.getInstance();
		wep = (WorldEditPlugin) getServer().getPluginManager().getPlugin("WorldEdit");
		
		// Parsed as in makeSphere ("5" or "3,5,7"); the shape is built with false instead of true.
		String[] split = radius.split(",");
		if (split.length == 1) {
			MakeSphereRunnable p = new MakeSphereRunnable(player, type, Double.valueOf(split[0]), false, SafeHandler.getDefaultSpeed());
			p.setID(getServer().getScheduler().scheduleSyncDelayedTask(this, p));

			SafeHandler.getPlayer(player.getName()).addEdit(p);
		} else if (split.length == 3) {
			MakeSphereRunnable p = new MakeSphereRunnable(player, type, Double.valueOf(split[0]), Double.valueOf(split[1]), Double.valueOf(split[2]), false, SafeHandler.getDefaultSpeed());
			p.setID(getServer().getScheduler().scheduleSyncDelayedTask(this, p));

			SafeHandler.getPlayer(player.getName()).addEdit(p);
		}
	}
	public void makeHsphere(Player player, String type, String radius, int speed) {
		we = WorldEdit.getInstance();
		wep = (WorldEditPlugin) getServer().getPluginManager().getPlugin("WorldEdit");
		
		String[] split = radius.split(",");
		if (split.length == 1) {
			MakeSphereRunnable p = new MakeSphereRunnable(player, type, Double.valueOf(split[0]), false, speed);
			p.setID(getServer().getScheduler().scheduleSyncDelayedTask(this, p));

			SafeHandler.getPlayer(player.getName()).addEdit(p);
		} else if (split.length == 3) {
			MakeSphereRunnable p = new MakeSphereRunnable(player, type, Double.valueOf(split[0]), Double.valueOf(split[1]), Double.valueOf(split[2]), false, speed);
			p.setID(getServer().getScheduler().scheduleSyncDelayedTask(this, p));

			SafeHandler.getPlayer(player.getName()).addEdit(p);
		}
	}
	public void makeCylinder(Player player, String type, String radius, String height) {
		we = WorldEdit.getInstance();
		wep = (WorldEditPlugin) getServer().getPluginManager().getPlugin("WorldEdit");

		// Cylinders take one or two radii: "4" or "4,6". Three or more parts schedule nothing. The
		// height is parsed separately with Integer.valueOf, so "7.5" or an empty string throws
		// NumberFormatException.
		String[] split = radius.split(",");
		if (split.length == 1) {
			MakeCylinderRunnable p = new MakeCylinderRunnable(player, type, Double.valueOf(split[0]), Integer.valueOf(height), true, SafeHandler.getDefaultSpeed());
			p.setID(getServer().getScheduler().scheduleSyncDelayedTask(this, p));

			SafeHandler.getPlayer(player.getName()).addEdit(p);
		} else if (split.length == 2) {
			// With two radii the first two parts are passed in order ahead of the height; true
			// marks this as makeCylinder rather than makeHcylinder.
			MakeCylinderRunnable p = new MakeCylinderRunnable(player, type, Double.valueOf(split[0]), Double.valueOf(split[1]), Integer.valueOf(height), true, SafeHandler.getDefaultSpeed());
			p.setID(getServer().getScheduler().scheduleSyncDelayedTask(this, p));

			SafeHandler.getPlayer(player.getName()).addEdit(p);
		}
	}
	public void makeCylinder(Player player, String type, String radius, String height, int speed) {
		we = WorldEdit.getInstance();
		wep = (WorldEditPlugin) getServer().getPluginManager().getPlugin("WorldEdit");

		String[] split = radius.split(",");
		if (split.length == 1) {
			MakeCylinderRunnable p = new MakeCylinderRunnable(player, type, Double.valueOf(split[0]), Integer.valueOf(height), true, speed);
			p.setID(getServer().getScheduler().scheduleSyncDelayedTask(this, p));

			SafeHandler.getPlayer(player.getName()).addEdit(p);
		} else if (split.length == 2) {
			MakeCylinderRunnable p = new MakeCylinderRunnable(player, type, Double.valueOf(split[0]), Double.valueOf(split[1]), Integer.valueOf(height), true, speed);
			p.setID(getServer().getScheduler().scheduleSyncDelayedTask(this, p));

			SafeHandler.getPlayer(player.getName()).addEdit(p);
		}
	}
	public void makeHcylinder(Player player, String type, String radius, String height) {
		we = WorldEdit.getInstance();
		wep = (WorldEditPlugin) getServer().getPluginManager().getPlugin("WorldEdit");

		// Identical parsing to makeCylinder, with false passed in place of true.
		String[] split = radius.split(",");
		if (split.length == 1) {
			MakeCylinderRunnable p = new MakeCylinderRunnable(player, type, Double.valueOf(split[0]), Integer.valueOf(height), false, SafeHandler.getDefaultSpeed());
			p.setID(getServer().getScheduler().scheduleSyncDelayedTask(this, p));

			SafeHandler.getPlayer(player.getName()).addEdit(p);
		} else if (split.length == 2) {
			MakeCylinderRunnable p = new MakeCylinderRunnable(player, type, Double.valueOf(split[0]), Double.valueOf(split[1]), Integer.valueOf(height), false, SafeHandler.getDefaultSpeed());
			p.setID(getServer().getScheduler().scheduleSyncDelayedTask(this, p));

			SafeHandler.getPlayer(player.getName()).addEdit(p);
		}
	}
	public void makeHcylinder(Player player, String type, String radius, String height, int speed) {
		we = WorldEdit.getInstance();
		wep = (WorldEditPlugin) getServer().getPluginManager().getPlugin("WorldEdit");
		
		String[] split = radius.split(",");
		if (split.length == 1) {
			MakeCylinderRunnable p = new MakeCylinderRunnable(player, type, Double.valueOf(split[0]), Integer.valueOf(height), false, speed);
			p.setID(getServer().getScheduler().scheduleSyncDelayedTask(this, p));

			SafeHandler.getPlayer(player.getName()).addEdit(p);
		} else if (split.length == 2) {
			MakeCylinderRunnable p = new MakeCylinderRunnable(player, type, Double.valueOf(split[0]), Double.valueOf(split[1]), Integer.valueOf(height), false, speed);
			p.setID(getServer().getScheduler().scheduleSyncDelayedTask(this, p));

			SafeHandler.getPlayer(player.getName()).addEdit(p);
		}
	}
	public void paste(Player p) {
		we = WorldEdit.getInstance();
		wep = (WorldEditPlugin) this.getServer().getPluginManager().getPlugin("WorldEdit");
		
		// The single-argument paste passes false for noAir.
		PasteRunnable pr = new PasteRunnable(p, false, SafeHandler.getDefaultSpeed());
		pr.setID(this.getServer().getScheduler().scheduleSyncDelayedTask(this, pr));
		
		SafeHandler.getPlayer(p.getName()).addEdit(pr);
	}
	public void paste(Player p, int speed) {
		we = WorldEdit.getInstance();
		wep = (WorldEditPlugin) this.getServer().getPluginManager().getPlugin("WorldEdit");
		
		PasteRunnable pr = new PasteRunnable(p, false, speed);
		pr.setID(this.getServer().getScheduler().scheduleSyncDelayedTask(this, pr));
		
		SafeHandler.getPlayer(p.getName()).addEdit(pr);
	}
	/**
	 * noAir is passed straight to PasteRunnable with the default speed.
	 */
	public void paste(Player p, boolean noAir) {
		we = WorldEdit.getInstance();
		wep = (WorldEditPlugin) this.getServer().getPluginManager().getPlugin("WorldEdit");
		
		PasteRunnable pr = new PasteRunnable(p, noAir, SafeHandler.getDefaultSpeed());
		pr.setID(this.getServer().getScheduler().scheduleSyncDelayedTask(this, pr));
		
		SafeHandler.getPlayer(p.getName()).addEdit(pr);
	}
	public void paste(Player p, boolean noAir, int speed) {
		we = WorldEdit.getInstance();
		wep = (WorldEditPlugin) this.getServer().getPluginManager().getPlugin("WorldEdit");
		
		PasteRunnable pr = new PasteRunnable(p, noAir, speed);
		pr.setID(this.getServer().getScheduler().scheduleSyncDelayedTask(this, pr));

		SafeHandler.getPlayer(p.getName()).addEdit(pr);
	}
	public void replace(Player p, String from, String to) {
		we = WorldEdit.getInstance();
		wep = (WorldEditPlugin) this.getServer().getPluginManager().getPlugin("WorldEdit");
		
		// from and to are handed over unparsed; ReplaceRunnable interprets them when it is built
		// or run.
		ReplaceRunnable rr = new ReplaceRunnable(p, from, to, SafeHandler.getDefaultSpeed());
		rr.setID(this.getServer().getScheduler().scheduleSyncDelayedTask(this, rr));

		SafeHandler.getPlayer(p.getName()).addEdit(rr);
	}
	public void replace(Player p, String from, String to, int speed) {
		we = WorldEdit.getInstance();
		wep = (WorldEditPlugin) this.getServer().getPluginManager().getPlugin("WorldEdit");
		
		ReplaceRunnable rr = new ReplaceRunnable(p, from, to, speed);
		rr.setID(this.getServer().getScheduler().scheduleSyncDelayedTask(this, rr));
		
		SafeHandler.getPlayer(p.getName()).addEdit(rr);
	}
	public void cut(Player p) {
		we = WorldEdit.getInstance();
		wep = (WorldEditPlugin) this.getServer().getPluginManager().getPlugin("WorldEdit");
		
		// CutRunnable gets only the player and speed, no selection or session from here.
		CutRunnable cr = new CutRunnable(p, SafeHandler.getDefaultSpeed());
		cr.setID(this.getServer().getScheduler().scheduleSyncDelayedTask(this, cr));
		
		SafeHandler.getPlayer(p.getName()).addEdit(cr);
	}
	public void cut(Player p, int speed) {
		we = WorldEdit.getInstance();
		wep = (WorldEditPlugin) this.getServer().getPluginManager().getPlugin("WorldEdit");
		
		CutRunnable cr = new CutRunnable(p, speed);
		cr.setID(this.getServer().getScheduler().scheduleSyncDelayedTask(this, cr));
		
		SafeHandler.getPlayer(p.getName()).addEdit(cr);
	}
	public void walls(Player p, String type) {
		we = WorldEdit.getInstance();
		wep = (WorldEditPlugin) this.getServer().getPluginManager().getPlugin("WorldEdit");
		
		// Walls and faces share the same shape: block type string plus speed, scheduled and
		// recorded like every other edit.
		MakeWallsRunnable wr = new MakeWallsRunnable(p, type, SafeHandler.getDefaultSpeed());
		wr.setID(this.getServer().getScheduler().scheduleSyncDelayedTask(this, wr));

		SafeHandler.getPlayer(p.getName()).addEdit(wr);
	}
	public void walls(Player p, String type, int speed) {
		we = WorldEdit.getInstance();
		wep = (WorldEditPlugin) this.getServer().getPluginManager().getPlugin("WorldEdit");
		
		MakeWallsRunnable wr = new MakeWallsRunnable(p, type, speed);
		wr.setID(this.getServer().getScheduler().scheduleSyncDelayedTask(this, wr));
		
		SafeHandler.getPlayer(p.getName()).addEdit(wr);
	}
	public void faces(Player p, String type) {
		we = WorldEdit.getInstance();
		wep = (WorldEditPlugin) this.getServer().getPluginManager().getPlugin("WorldEdit");
		
		MakeFacesRunnable fr = new MakeFacesRunnable(p, type, SafeHandler.getDefaultSpeed());
		fr.setID(this.getServer().getScheduler().scheduleSyncDelayedTask(this, fr));

		SafeHandler.getPlayer(p.getName()).addEdit(fr);
	}
	public void faces(Player p, String type, int speed) {
		we = WorldEdit.getInstance();
		wep = (WorldEditPlugin) this.getServer().getPluginManager().getPlugin("WorldEdit");
		
		MakeFacesRunnable fr = new MakeFacesRunnable(p, type, speed);
		fr.setID(this.getServer().getScheduler().scheduleSyncDelayedTask(this, fr));

		SafeHandler.getPlayer(p.getName()).addEdit(fr);
	}
	public void regen(Player p) {
		we = WorldEdit.getInstance();
		wep = (WorldEditPlugin) this.getServer().getPluginManager().getPlugin("WorldEdit");
		
		// The Bukkit player is wrapped as a WorldEdit LocalPlayer so the selection can be read
		// from the player's session and an edit session created for them.
		LocalPlayer lp = wep.wrapPlayer(p);
		try {
			// getSelection throws IncompleteRegionException while the player's selection is
			// incomplete. Then nothing is scheduled and the player is told why. The edit session is
			// created now, when the command runs, not when the task runs.
			RegenRunnable rr = new RegenRunnable(we.getSession(lp).getSelection(lp.getWorld()), wep.getSession(p).createEditSession(lp), lp);
			rr.setID(this.getServer().getScheduler().scheduleSyncDelayedTask(this, rr));
			
			SafeHandler.getPlayer(p.getName()).addEdit(rr);
		} catch (IncompleteRegionException e) {
			e.printStackTrace();
			lp.print(e.getMessage());
		}
	}
	public void regen(Player p, int speed) {
		we = WorldEdit.getInstance();
		wep = (WorldEditPlugin) this.getServer().getPluginManager().getPlugin("WorldEdit");
		
		LocalPlayer lp = wep.wrapPlayer(p);
		try {
			// Same as the regen above, with the caller's speed passed as a fourth argument.
			RegenRunnable rr = new RegenRunnable(we.getSession(lp).getSelection(lp.getWorld()), wep.getSession(p).createEditSession(lp), lp, speed);
			rr.setID(this.getServer().getScheduler().scheduleSyncDelayedTask(this, rr));

			SafeHandler.getPlayer(p.getName()).addEdit(rr);
		} catch (IncompleteRegionException e) {
			e.printStackTrace();
			lp.print(e.getMessage());
		}
	}
	public void drain(Player p, double radius) {
		we = WorldEdit.getInstance();
		wep = (WorldEditPlugin) this.getServer().getPluginManager().getPlugin("WorldEdit");
		
		// The edit session is created at command time from the player's WorldEdit session, as in
		// regen.
		LocalPlayer lp = wep.wrapPlayer(p);
		try {
			DrainRunnable dr = new DrainRunnable(radius, wep.getSession(p).createEditSession(lp), lp, SafeHandler.getDefaultSpeed());
			dr.setID(this.getServer().getScheduler().scheduleSyncDelayedTask(this, dr));

			SafeHandler.getPlayer(p.getName()).addEdit(dr);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	public void drain(Player p, double radius, int speed) {
		we = WorldEdit.getInstance();
		wep = (WorldEditPlugin) this.getServer().getPluginManager().getPlugin("WorldEdit");
		
		LocalPlayer lp = wep.wrapPlayer(p);
		try {
			DrainRunnable dr = new DrainRunnable(radius, wep.getSession(p).createEditSession(lp), lp, speed);
			dr.setID(this.getServer().getScheduler().scheduleSyncDelayedTask(this, dr));

			SafeHandler.getPlayer(p.getName()).addEdit(dr);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	/**
	 * The parameter order differs between the two overloads: this one takes (moving, stationary,
	 * radius) while the speed overload takes (radius, moving, stationary, speed). Both pass
	 * radius, session, player, moving, stationary and speed to FixLiquidRunnable in the same
	 * order.
	 */
	public void fixLiquid(Player p, int moving, int stationary, double radius) {
		we = WorldEdit.getInstance();
		wep = (WorldEditPlugin) this.getServer().getPluginManager().getPlugin("WorldEdit");
		
		LocalPlayer lp = wep.wrapPlayer(p);
		try {
			FixLiquidRunnable fr = new FixLiquidRunnable(radius, wep.getSession(p).createEditSession(lp), lp, moving, stationary, SafeHandler.getDefaultSpeed());
			fr.setID(this.getServer().getScheduler().scheduleSyncDelayedTask(this, fr));

			SafeHandler.getPlayer(p.getName()).addEdit(fr);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	public void fixLiquid(Player p, double radius, int moving, int stationary, int speed) {
		we = WorldEdit.getInstance();
		wep = (WorldEditPlugin) this.getServer().getPluginManager().getPlugin("WorldEdit");
		
		LocalPlayer lp = wep.wrapPlayer(p);
		try {
			// Same construction as the default-speed overload; only the source of speed differs.
			FixLiquidRunnable fr = new FixLiquidRunnable(radius, wep.getSession(p).createEditSession(lp), lp, moving, stationary, speed);
			fr.setID(this.getServer().getScheduler().scheduleSyncDelayedTask(this, fr));
			
			SafeHandler.getPlayer(p.getName()).addEdit(fr);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	/**
	 * Copies the default config only when the file is absent, so an existing config.yml is never
	 * overwritten; mkdirs creates the data folder on first start.
	 */
	private void firstRun() throws Exception {
		if (!configFile.exists()) {
			configFile.getParentFile().mkdirs();
			copy(getResource("config.yml"), configFile);
		}
	}
	private void copy(InputStream in, File file) {
		try {
			OutputStream out = new FileOutputStream(file);
			byte[] buf = new byte[1024];
			int len;
			// Copies in 1024-byte chunks; read returns -1 at end of stream, which ends the loop.
			// Exceptions are printed and not rethrown, so firstRun does not see a failed copy.
			while ((len = in.read(buf)) > 0) {
				out.write(buf, 0, len);
			}
			out.close();
			in.close();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
}
