// Stand-in for the Bukkit host: what a plugin.yml says.
package org.bukkit.plugin;

import java.util.Map;

public class PluginDescriptionFile {
	private final String name, version, main;
	private final Map<String, String> commands;

	/**
	 * commands maps each command's name to its usage.
	 */
	public PluginDescriptionFile(String name, String version, String main, Map<String, String> commands) {
		this.name = name;
		this.version = version;
		this.main = main;
		this.commands = commands;
	}

	public String getName() {
		return name;
	}

	public String getVersion() {
		return version;
	}

	public String getMain() {
		return main;
	}

	public Map<String, String> getCommands() {
		return commands;
	}
}
