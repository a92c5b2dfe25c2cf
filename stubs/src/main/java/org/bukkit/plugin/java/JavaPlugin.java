// Stand-in for the Bukkit host: the base of a plugin, with its data folder, config and resources.
package org.bukkit.plugin.java;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.HashMap;
import java.util.Map;

import org.bukkit.Server;
import org.bukkit.command.Command;
import org.bukkit.command.CommandSender;
import org.bukkit.configuration.file.FileConfiguration;
import org.bukkit.plugin.Plugin;
import org.bukkit.plugin.PluginDescriptionFile;
import org.yaml.snakeyaml.Yaml;

public abstract class JavaPlugin implements Plugin {
	private Server server;
	private PluginDescriptionFile description;
	private File dataFolder;
	private FileConfiguration config;

	/**
	 * Called by the server when it loads the plugin, before onEnable.
	 */
	public final void init(Server server, PluginDescriptionFile description, File dataFolder) {
		this.server = server;
		this.description = description;
		this.dataFolder = dataFolder;
	}

	public Server getServer() {
		return server;
	}

	public PluginDescriptionFile getDescription() {
		return description;
	}

	public File getDataFolder() {
		return dataFolder;
	}

	public InputStream getResource(String name) {
		return getClass().getClassLoader().getResourceAsStream(name);
	}

	public FileConfiguration getConfig() {
		if (config == null) {
			reloadConfig();
		}
		return config;
	}

	/**
	 * Reads the data folder's config.yml; keys missing there fall back to the jar's config.yml.
	 */
	public void reloadConfig() {
		Map<String, Object> values = new HashMap<String, Object>();
		try (InputStream in = getResource("config.yml")) {
			if (in != null) {
				values.putAll(load(in));
			}
		} catch (IOException e) {
			e.printStackTrace();
		}
		File file = new File(dataFolder, "config.yml");
		if (file.exists()) {
			try (InputStream in = new FileInputStream(file)) {
				values.putAll(load(in));
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
		config = new FileConfiguration(values);
	}

	/**
	 * Nested sections stay as nested maps here, so a dotted path such as a.b finds nothing, unlike
	 * Bukkit, which walks it section by section.
	 */
	private static Map<String, Object> load(InputStream in) {
		// Malformed YAML throws out of reloadConfig here, whereas Bukkit's loader logs it and goes
		// on with an empty config.
		Map<String, Object> map = new Yaml().load(in);
		return map == null ? new HashMap<String, Object>() : map;
	}

	public void onEnable() {
	}

	public void onDisable() {
	}

	public boolean onCommand(CommandSender sender, Command command, String label, String[] args) {
		return false;
	}
}
