/*
 * Intercepts WorldEdit-style // commands, splits their space-separated arguments and hands each
 * command to a matching method on the shared plugin instance, most of them with an optional
 * trailing speed. For each command the event is cancelled only when the player holds that
 * command's permission, so without it the message is left to other handlers. Usage errors are
 * answered in red with the expected syntax. It also adds a SafePlayer for players who join, tells
 * permitted players about available updates, and keeps chunks loaded while SafeHandler says they
 * must not unload.
 */
package me.solrilin.safeedit;

import com.sk89q.worldedit.WorldEdit;
import com.sk89q.worldedit.bukkit.WorldEditPlugin;

import org.bukkit.ChatColor;
import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.EventPriority;
import org.bukkit.event.Listener;
import org.bukkit.event.player.PlayerCommandPreprocessEvent;
import org.bukkit.event.player.PlayerJoinEvent;
import org.bukkit.event.world.ChunkUnloadEvent;

public class PlayerListener implements Listener {
	/**
	 * Static, so the plugin given to the most recently constructed listener is the one every
	 * handler uses.
	 */
	public static SafeEdit plugin;
	
	public PlayerListener(SafeEdit instance) {
		plugin = instance;
	}

	/**
	 * LOWEST priority makes Bukkit run this handler before listeners of higher priority, so the
	 * cancellation below is already set when they see the event.
	 */
	@EventHandler(priority = EventPriority.LOWEST)
	public void onPlayerCommandPreprocessEvent(PlayerCommandPreprocessEvent event) {
		// The WorldEdit references are refreshed on every command, before any plugin method below
		// reads them through SafeEdit.
		SafeEdit.we = WorldEdit.getInstance();
		SafeEdit.wep = (WorldEditPlugin) plugin.getServer().getPluginManager().getPlugin("WorldEdit");
		// Splits on single spaces, so a doubled space yields an empty token: "//set  stone"
		// becomes three parts and is read as block "" with speed "stone", whose Integer.valueOf
		// throws NumberFormatException.
		String[] split = event.getMessage().split(" ");
		// Only the first token is compared, case-insensitively, so "//SET stone" matches as well.
		if (split[0].equalsIgnoreCase("//set")) { // If the command sent is "//set"
			if (event.getPlayer().hasPermission("worldedit.region.set")) {
				// The event is cancelled before the arguments are checked, so a usage error still
				// keeps the command from being handled elsewhere.
				event.setCancelled(true);
				Player player = event.getPlayer();
				if (split.length < 2) {
					player.sendMessage(ChatColor.RED + "Too Few Arguments");
					player.sendMessage(ChatColor.RED + "//set <block> [speed]");
				} else if (split.length == 2) {
					plugin.setBlocks(player, split[1]);
				} else if (split.length == 3) {
					// A non-numeric speed makes Integer.valueOf throw NumberFormatException, after
					// the event has already been cancelled.
					plugin.setBlocks(player, split[1], Integer.valueOf(split[2]));
				} else {
					player.sendMessage(ChatColor.RED + "Too Many Arguments");
					player.sendMessage(ChatColor.RED + "//set <block> [speed]");
				}
			}
		} else if (split[0].equalsIgnoreCase("//sphere")) {
			if (event.getPlayer().hasPermission("worldedit.generation.sphere")) {
				event.setCancelled(true);
				Player player = event.getPlayer();
				// Block and radius are both required; the radius string is passed on unparsed, so
				// splitting comma-separated radii is left to the called method.
				if (split.length < 3) {
					player.sendMessage(ChatColor.RED + "Too Few Arguments");
					player.sendMessage(ChatColor.RED + "//sphere <block> <radius>[,<radius>,<radius>] [speed]");
				} else if (split.length == 3) {
					plugin.makeSphere(player, split[1], split[2]);
				} else if (split.length == 4) {
					plugin.makeSphere(player, split[1], split[2], Integer.valueOf(split[3]));
				} else {
					player.sendMessage(ChatColor.RED + "Too Many Arguments");
					player.sendMessage(ChatColor.RED + "//sphere <block> <radius>[,<radius>,<radius>] [speed]");
				}
			}
		} else if (split[0].equalsIgnoreCase("//hsphere")) {
			if (event.getPlayer().hasPermission("worldedit.generation.sphere")) {
				event.setCancelled(true);
				Player player = event.getPlayer();
				if (split.length < 3) {
					player.sendMessage(ChatColor.RED + "Too Few Arguments");
					player.sendMessage(ChatColor.RED + "//hsphere <block> <radius>[,<radius>,<radius>] [speed]");
				} else if (split.length == 3) {
					plugin.makeHsphere(player, split[1], split[2]);
				} else if (split.length == 4) {
					plugin.makeHsphere(player, split[1], split[2], Integer.valueOf(split[3]));
				} else {
					player.sendMessage(ChatColor.RED + "Too Many Arguments");
					player.sendMessage(ChatColor.RED + "//hsphere <block> <radius>[,<radius>,<radius>] [speed]");
				}
			}
		} else if (split[0].equalsIgnoreCase("//cyl")) {
			if (event.getPlayer().hasPermission("worldedit.generation.cylinder")) {
				event.setCancelled(true);
				Player player = event.getPlayer();
				// Unlike the usage text, the height is required here: four parts are the minimum,
				// and an optional fifth is the speed.
				if (split.length < 4) {
					player.sendMessage(ChatColor.RED + "Too Few Arguments");
					player.sendMessage(ChatColor.RED + "//cyl <block> <radius>[,<radius>] [height] [speed]");
				} else if (split.length == 4) {
					plugin.makeCylinder(player, split[1], split[2], split[3]);
				} else if (split.length == 5) {
					plugin.makeCylinder(player, split[1], split[2], split[3], Integer.valueOf(split[4]));
					} else {
					player.sendMessage(ChatColor.RED + "Too Many Arguments");
					player.sendMessage(ChatColor.RED + "//cyl <block> <radius>[,<radius>] [height] [speed]");
				}
			}
		} else if (split[0].equalsIgnoreCase("//hcyl")) {
			if (event.getPlayer().hasPermission("worldedit.generation.cylinder")) {
				event.setCancelled(true);
				Player player = event.getPlayer();
				if (split.length < 4) {
					player.sendMessage(ChatColor.RED + "Too Few Arguments");
					player.sendMessage(ChatColor.RED + "//hcyl <block> <radius>[,<radius>] [height] [speed]");
				} else if (split.length == 4) {
					plugin.makeHcylinder(player, split[1], split[2], split[3]);
				} else if (split.length == 5) {
					plugin.makeHcylinder(player, split[1], split[2], split[3], Integer.valueOf(split[4]));
				} else {
					player.sendMessage(ChatColor.RED + "Too Many Arguments");
					player.sendMessage(ChatColor.RED + "//hcyl <block> <radius>[,<radius>] [height] [speed]");
				}
			}
		} else if (split[0].equalsIgnoreCase("//sundo")) {
			if (event.getPlayer().hasPermission("safeedit.sundo")) {
				Player player = event.getPlayer();
				// Unlike the other commands, //sundo cancels the event only for one or two parts;
				// with more, nothing is done and the message goes on uncancelled. Without an
				// argument the speed comes from SafeHandler.getDefaultSpeed().
				if (split.length == 1) {
					SafeHandler.getPlayer(player.getName()).undo(SafeHandler.getDefaultSpeed());
					event.setCancelled(true);
				} else if (split.length == 2) {
					SafeHandler.getPlayer(player.getName()).undo(Integer.valueOf(split[1]));
					event.setCancelled(true);
				}
				
			}
		} else if (split[0].equalsIgnoreCase("//paste")) {
			if (event.getPlayer().hasPermission("worldedit.clipboard.paste")) {
				event.setCancelled(true);
				Player player = event.getPlayer();
				if (split.length == 1) {
					plugin.paste(player);
				} else if (split.length == 2) {
					// A numeric second token is a speed and "-a" selects the boolean overload with
					// true; any other token does nothing, with the event still cancelled.
					if (isInteger(split[1])) {
						plugin.paste(player, Integer.valueOf(split[1]));
					} else if (split[1].equalsIgnoreCase("-a")) {
						plugin.paste(player, true);
					}
				} else if (split.length == 3) {
					// With three parts the flag must come first, e.g. "//paste -a 500"; "//paste
					// 500 -a" does nothing.
					if (split[1].equalsIgnoreCase("-a")) {
						plugin.paste(player, true, Integer.valueOf(split[2]));
					}
				}
			}
		} else if (split[0].equalsIgnoreCase("//replace")) {
			if (event.getPlayer().hasPermission("worldedit.region.replace")) {
				event.setCancelled(true);
				Player player = event.getPlayer();
				if (split.length < 3) {
					player.sendMessage(ChatColor.RED + "Too Few Arguments");
					player.sendMessage(ChatColor.RED + "//replace [from-block] <to-block> [speed]");
				} else if (split.length == 3) {
					plugin.replace(player, split[1], split[2]);
				} else if (split.length == 4) {
					plugin.replace(player, split[1], split[2], Integer.valueOf(split[3]));
				} else {
					player.sendMessage(ChatColor.RED + "Too Many Arguments");
					player.sendMessage(ChatColor.RED + "//replace [from-block] <to-block> [speed]");
				}
			}
		} else if (split[0].equalsIgnoreCase("//cut")) {
			if (event.getPlayer().hasPermission("worldedit.clipboard.cut")) {
				event.setCancelled(true);
				Player player = event.getPlayer();
				if (split.length == 1) {
					plugin.cut(player);
				} else if (split.length == 2) {
					// With more than two parts //cut is cancelled and does nothing, without a
					// usage message.
					plugin.cut(player,  Integer.valueOf(split[1]));
				}
			}
		} else if (split[0].equalsIgnoreCase("//walls")) {
			if (event.getPlayer().hasPermission("worldedit.region.walls")) {
				event.setCancelled(true);
				Player player = event.getPlayer();
				if (split.length < 2) {
					player.sendMessage(ChatColor.RED + "Too Few Arguments");
					player.sendMessage(ChatColor.RED + "//walls <block> [speed]");
				} else if (split.length == 2) {
					plugin.walls(player, split[1]);
				} else if (split.length == 3) {
					plugin.walls(player, split[1], Integer.valueOf(split[2]));
				} else {
					player.sendMessage(ChatColor.RED + "Too Many Arguments");
					player.sendMessage(ChatColor.RED + "//walls <block> [speed]");
				}
			}
		} else if (split[0].equalsIgnoreCase("//faces") || event.getMessage().startsWith("//outline")) {
			if (event.getPlayer().hasPermission("worldedit.region.faces")) {
				event.setCancelled(true);
				Player player = event.getPlayer();
				if (split.length < 2) {
					player.sendMessage(ChatColor.RED + "Too Few Arguments");
					player.sendMessage(ChatColor.RED + "//faces <block> [speed]");
				} else if (split.length == 2) {
					plugin.faces(player, split[1]);
				} else if (split.length == 3) {
					plugin.faces(player, split[1], Integer.valueOf(split[2]));
				} else {
					player.sendMessage(ChatColor.RED + "Too Many Arguments");
					player.sendMessage(ChatColor.RED + "//faces <block> [speed]");
				}
			}
		} else if (split[0].equalsIgnoreCase("//regen")) {
			if (event.getPlayer().hasPermission("worldedit.regen")) {
				event.setCancelled(true);
				Player player = event.getPlayer();
				if (split.length == 1) {
					plugin.regen(player);
				} else if (split.length == 2) {
					plugin.regen(player, Integer.valueOf(split[1]));
				} else if (split.length > 2) {
					player.sendMessage(ChatColor.RED + "Too Many Arguments");
					player.sendMessage(ChatColor.RED + "//regen [speed]");
				}
			}
		} else if (split[0].equalsIgnoreCase("//drain")) {
			if (event.getPlayer().hasPermission("worldedit.drain")) {
				event.setCancelled(true);
				Player player = event.getPlayer();
				if (split.length <= 1) {
					player.sendMessage(ChatColor.RED + "Too Few Arguments");
					player.sendMessage(ChatColor.RED + "//drain <radius> [speed]");
				} else if (split.length == 2) {
					// The radius is parsed as a double, so a fractional radius such as 2.5 is
					// accepted.
					plugin.drain(player, Double.valueOf(split[1]));
				} else if (split.length == 3) {
					plugin.drain(player, Double.valueOf(split[1]), Integer.valueOf(split[2]));
				} else if (split.length >= 4) {
					player.sendMessage(ChatColor.RED + "Too Many Arguments");
					player.sendMessage(ChatColor.RED + "//drain <radius> [speed]");
				}
			}
		} else if (split[0].equalsIgnoreCase("//fixwater")) {
			if (event.getPlayer().hasPermission("worldedit.fixwater")) {
				event.setCancelled(true);
				Player player = event.getPlayer();
				if (split.length <= 1) {
					player.sendMessage(ChatColor.RED + "Too Few Arguments");
					player.sendMessage(ChatColor.RED + "//fixwater <radius> [speed]");
				} else if (split.length == 2) {
					// The radius comes last in this overload but second in the speed overload
					// below; the pair 8, 9 is passed unchanged to both.
					plugin.fixLiquid(player, 8, 9, Double.valueOf(split[1]));
				} else if (split.length == 3) {
					plugin.fixLiquid(player, Double.valueOf(split[1]), 8, 9, Integer.valueOf(split[2]));
				} else if (split.length >= 4) {
					player.sendMessage(ChatColor.RED + "Too Many Arguments");
					player.sendMessage(ChatColor.RED + "//fixwater <radius> [speed]");
				}
			}
		} else if (split[0].equalsIgnoreCase("//fixlava")) {
			if (event.getPlayer().hasPermission("worldedit.fixlava")) {
				event.setCancelled(true);
				Player player = event.getPlayer();
				if (split.length <= 1) {
					player.sendMessage(ChatColor.RED + "Too Few Arguments");
					player.sendMessage(ChatColor.RED + "//fixlava <radius> [speed]");
				} else if (split.length == 2) {
					// Same argument layout as //fixwater, with the pair 10, 11 in its place.
					plugin.fixLiquid(player, 10, 11, Double.valueOf(split[1]));
				} else if (split.length == 3) {
					plugin.fixLiquid(player, Double.valueOf(split[1]), 10, 11, Integer.valueOf(split[2]));
				} else if (split.length >= 4) {
					player.sendMessage(ChatColor.RED + "Too Many Arguments");
					player.sendMessage(ChatColor.RED + "//fixlava <radius> [speed]");
				}
			}
		} else if (split[0].equalsIgnoreCase("//sstop")) {
			if (event.getPlayer().hasPermission("safeedit.sstop")) {
				event.setCancelled(true);
				Player player = event.getPlayer();
				SafePlayer sp = SafeHandler.getPlayer(player.getName());
				// The boolean returned by stopEdit tells whether there was an edit to stop, and it
				// picks the reply.
				if (sp.stopEdit()) {
					player.sendMessage(ChatColor.GREEN + "Edit Stoped");
				} else {
					player.sendMessage(ChatColor.RED + "There Is No Edit To Stop!");
				}
			}
		}
	}
	
	@EventHandler
	public void onPlayerjoinEvent(PlayerJoinEvent event) {
		// The update checker is consulted only when both the config flag and the permission are
		// true.
		if (plugin.getConfig().getBoolean("UpdateCheckerEnabled") == true
				&& event.getPlayer().hasPermission("safeedit.update") == true) {
			if (plugin.uc.isUpdateNeeded()) {
				event.getPlayer().sendMessage(ChatColor.LIGHT_PURPLE + "New Version Of SafeEdit Available: " + plugin.uc.getVersion());
				event.getPlayer().sendMessage(ChatColor.LIGHT_PURPLE + "Get The New Version At: " + plugin.uc.getLink());
			}
		}
		// A SafePlayer is added only when SafeHandler has none for this player, so on a rejoin the
		// existing entry is kept.
		if (!SafeHandler.playerExists(event.getPlayer())) {
			SafeHandler.addPlayer(new SafePlayer(event.getPlayer()));
		}
	}
	
	@EventHandler
	public void onChunkUnloadEvent(ChunkUnloadEvent event) {
		// Cancelling keeps the chunk loaded whenever SafeHandler.shouldUnload returns false for
		// it.
		if (!SafeHandler.shouldUnload(event.getChunk())) {
			event.setCancelled(true);
		}
	}
	
	/**
	 * Returns true only when parseInt succeeds, e.g. "12" and "-7" are true, while "-a" and
	 * "2147483648" (beyond int range) are false.
	 */
	private boolean isInteger( String input ) {
	   try {
	      Integer.parseInt( input );
	      return true;
	   }
	   catch( Exception e ) {
	      return false;
	   }
	}
}
