// Stand-in for the Bukkit host: a plugin's command, with its usage from plugin.yml.
package org.bukkit.command;

public class Command {
	private final String name;
	private final String usage;

	public Command(String name, String usage) {
		this.name = name;
		this.usage = usage;
	}

	public String getName() {
		return name;
	}

	public String getUsage() {
		return usage;
	}
}
