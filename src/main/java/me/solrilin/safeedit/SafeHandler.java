/*
 * Holds the plugin-wide state in static fields: a SafePlayer for each online player, the
 * configured per-tick speed, and the regions of fills that are still running. load builds the
 * player list and reads the speed from config. SetBlockRunnable finds its player by name,
 * registers its region with addRegion and releases it with removeRegion. shouldUnload tests a
 * chunk against every registered region.
 */
package me.solrilin.safeedit;

import static me.solrilin.safeedit.SafeEdit.plugin;

import com.sk89q.worldedit.Vector2D;
import com.sk89q.worldedit.regions.Region;

import java.util.ArrayList;
import java.util.List;

import org.bukkit.Bukkit;
import org.bukkit.Chunk;
import org.bukkit.entity.Player;

public class SafeHandler {
	
	private static List<SafePlayer> players;
	private static int defaultSpeed;
	private static List<Region> edits;
	static {
		players = new ArrayList<SafePlayer>();
		edits = new ArrayList<Region>();
	}
	
	public static void addPlayer(SafePlayer sp) {
		players.add(sp);
	}
	
	/**
	 * Names match ignoring case, and null comes back when no SafePlayer was added for the name.
	 * SetBlockRunnable uses the result directly, so load or addPlayer must already have covered
	 * the player.
	 */
	public static SafePlayer getPlayer(String name) {
		for (SafePlayer sp : players) {
			if (sp.getPlayer().getName().equalsIgnoreCase(name)) {
				return sp;
			}
		}
		return null;
	}
	
	public static void removePlayer(SafePlayer sp) {
		players.remove(sp);
	}
	
	public static boolean playerExists(Player p) {
		for (SafePlayer sp : players) {
			if (sp.getPlayer().getName().equalsIgnoreCase(p.getName())) {
				return true;
			}
		}
		return false;
	}
	
	/**
	 * Replaces every SafePlayer, so history pointers are re-read from disk and each edit list
	 * starts empty.
	 */
	public static void load() {
		defaultSpeed = plugin.getConfig().getInt("DefaultSpeed");
		players.clear();
		for (Player p : Bukkit.getOnlinePlayers()) {
			if (p != null) {
				players.add(new SafePlayer(p));
			}
		}
		if (plugin.getConfig().getBoolean("UpdateCheckerEnabled")) {
			plugin.uc = new UpdateChecker(plugin, "http://dev.bukkit.org/server-mods/safeedit/files.rss");
			if (plugin.uc.isUpdateNeeded()) {
				plugin.logger.info("New Version Of SafeEdit Available: " + plugin.uc.getVersion());
				plugin.logger.info("Get The New Version At: " + plugin.uc.getLink());
			}
		}
	}
	
	public static int getDefaultSpeed() {
		return defaultSpeed;
	}

	public static boolean addRegion(Region r) {
		if (edits.add(r)) {
			for (Vector2D v : r.getChunks()) {
				Bukkit.getWorld(r.getWorld().getName()).getChunkAt(v.getBlockX(), v.getBlockZ()).load();
			}
			return true;
		}
		return false;
	}
	
	/**
	 * False when c is any chunk of any registered region; true otherwise, including when no region
	 * is registered.
	 */
	public static boolean shouldUnload(Chunk c) {
		for (Region r : edits) {
			for (Vector2D v : r.getChunks()) {
				if (Bukkit.getWorld(r.getWorld().getName()).getChunkAt(v.getBlockX(), v.getBlockZ()).equals(c)) {
					return false;
				}
			}
		}
		return true;
	}

	public static boolean removeRegion(Region r) {
		return edits.remove(r);
	}
	
	/**
	 * Only the files on disk are deleted; each player's historyPointer keeps its value.
	 */
	public static void clearUndos() {
		for (SafePlayer sp : players) {
			sp.clearUndos();
		}
	}
}
