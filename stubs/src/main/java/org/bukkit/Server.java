// Stand-in for the Bukkit host: one world, the players, the plugins, their commands and the scheduler.
package org.bukkit;

import com.sk89q.worldedit.bukkit.WorldEditPlugin;

import java.io.File;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.bukkit.command.Command;
import org.bukkit.command.CommandSender;
import org.bukkit.entity.Player;
import org.bukkit.event.player.PlayerJoinEvent;
import org.bukkit.plugin.Plugin;
import org.bukkit.plugin.PluginDescriptionFile;
import org.bukkit.plugin.PluginManager;
import org.bukkit.plugin.java.JavaPlugin;
import org.bukkit.scheduler.BukkitScheduler;
import org.yaml.snakeyaml.Yaml;

public class Server {
	private final World world = new World("world");
	private final List<Player> players = new ArrayList<Player>();
	private final PluginManager pluginManager = new PluginManager();
	private final BukkitScheduler scheduler = new BukkitScheduler();
	private final CommandSender console = new CommandSender() {
		public String getName() {
			return "console";
		}

		public boolean hasPermission(String permission) {
			return true;
		}

		public void sendMessage(String message) {
			System.out.println("[console] " + ChatColor.strip(message));
		}
	};

	/**
	 * Becomes the server that Bukkit hands out, and enables the WorldEdit replacement, which owns
	 * //pos1 and //pos2.
	 */
	public Server() {
		Bukkit.setServer(this);
		Map<String, String> commands = new LinkedHashMap<String, String>();
		commands.put("/pos1", "//pos1");
		commands.put("/pos2", "//pos2");
		enablePlugin(new WorldEditPlugin(), new PluginDescriptionFile("WorldEdit", "stand-in", WorldEditPlugin.class.getName(), commands));
	}

	public Collection<Player> getOnlinePlayers() {
		return new ArrayList<Player>(players);
	}

	public World getWorld(String name) {
		return world.getName().equalsIgnoreCase(name) ? world : null;
	}

	public PluginManager getPluginManager() {
		return pluginManager;
	}

	public BukkitScheduler getScheduler() {
		return scheduler;
	}

	public CommandSender getConsoleSender() {
		return console;
	}

	/**
	 * Only the exact name, ignoring case, matches here; Bukkit also matches the start of a name.
	 */
	public Player getPlayer(String name) {
		for (Player p : players) {
			if (p.getName().equalsIgnoreCase(name)) {
				return p;
			}
		}
		return null;
	}

	/**
	 * The player appears at (0, 5, 0), just above the grass, and PlayerJoinEvent is fired.
	 */
	public Player join(String name, boolean op) {
		Player p = new Player(name, op, new Location(world, 0, 5, 0));
		players.add(p);
		pluginManager.callEvent(new PlayerJoinEvent(p));
		return p;
	}

	/**
	 * Loads the plugin described by the plugin.yml that the class loader holds, and enables it.
	 */
	@SuppressWarnings("unchecked")
	public Plugin loadPlugin(ClassLoader loader) throws Exception {
		Map<String, Object> yml;
		try (InputStream in = loader.getResourceAsStream("plugin.yml")) {
			yml = new Yaml().load(in);
		}
		Map<String, String> commands = new LinkedHashMap<String, String>();
		Object declared = yml.get("commands");
		if (declared instanceof Map) {
			for (Map.Entry<String, Object> e : ((Map<String, Object>) declared).entrySet()) {
				// Only each command's usage is read here; Bukkit also honours aliases, permission
				// and description.
				Object usage = e.getValue() instanceof Map ? ((Map<String, Object>) e.getValue()).get("usage") : null;
				commands.put(e.getKey(), usage == null ? "" : usage.toString());
			}
		}
		PluginDescriptionFile description = new PluginDescriptionFile(String.valueOf(yml.get("name")), String.valueOf(yml.get("version")), String.valueOf(yml.get("main")), commands);
		JavaPlugin plugin = (JavaPlugin) Class.forName(description.getMain(), true, loader).getDeclaredConstructor().newInstance();
		enablePlugin(plugin, description);
		return plugin;
	}

	private void enablePlugin(JavaPlugin plugin, PluginDescriptionFile description) {
		plugin.init(this, description, new File("plugins", description.getName()));
		pluginManager.addPlugin(plugin);
		// No onLoad call here; Bukkit calls onLoad on each plugin before enabling it.
		plugin.onEnable();
	}

	/**
	 * Runs a command line without its leading slash: the first word is the label. A false return
	 * sends the command's usage.
	 */
	public void dispatchCommand(CommandSender sender, String line) {
		String[] words = line.split(" ");
		String[] args = new String[words.length - 1];
		System.arraycopy(words, 1, args, 0, args.length);
		for (Plugin plugin : pluginManager.getPlugins()) {
			for (Map.Entry<String, String> e : plugin.getDescription().getCommands().entrySet()) {
				if (e.getKey().equalsIgnoreCase(words[0])) {
					if (!plugin.onCommand(sender, new Command(e.getKey(), e.getValue()), words[0], args) && !e.getValue().isEmpty()) {
						// The usage is sent as written here; Bukkit replaces <command> in it with
						// the label and sends it line by line.
						sender.sendMessage(e.getValue());
					}
					return;
				}
			}
		}
		sender.sendMessage("Unknown command.");
	}

	public void shutdown() {
		for (Plugin plugin : pluginManager.getPlugins()) {
			plugin.onDisable();
		}
	}
}
