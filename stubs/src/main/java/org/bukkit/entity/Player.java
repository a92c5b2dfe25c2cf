// Stand-in for the Bukkit host: a player; an op has every permission, any other player none.
package org.bukkit.entity;

import java.util.ArrayList;
import java.util.List;

import org.bukkit.Bukkit;
import org.bukkit.ChatColor;
import org.bukkit.Location;
import org.bukkit.World;
import org.bukkit.command.CommandSender;
import org.bukkit.event.player.PlayerCommandPreprocessEvent;

public class Player implements CommandSender {
	private final String name;
	private final boolean op;
	private Location location;
	private final List<String> messages = new ArrayList<String>();

	public Player(String name, boolean op, Location location) {
		this.name = name;
		this.op = op;
		this.location = location;
	}

	public String getName() {
		return name;
	}

	public boolean hasPermission(String permission) {
		return op;
	}

	/**
	 * Printed as "[name] text" and kept, colour codes taken out.
	 */
	public void sendMessage(String message) {
		messages.add(ChatColor.strip(message));
		System.out.println("[" + name + "] " + ChatColor.strip(message));
	}

	public List<String> getMessages() {
		return messages;
	}

	public Location getLocation() {
		return location;
	}

	public World getWorld() {
		return location.getWorld();
	}

	public void teleport(Location to) {
		location = to;
	}

	/**
	 * Every line fires PlayerCommandPreprocessEvent; one that starts with a slash and was not
	 * cancelled is then dispatched as a command.
	 */
	public void chat(String message) {
		PlayerCommandPreprocessEvent event = new PlayerCommandPreprocessEvent(this, message);
		Bukkit.getPluginManager().callEvent(event);
		if (!event.isCancelled() && message.startsWith("/")) {
			Bukkit.getServer().dispatchCommand(this, message.substring(1));
		}
	}
}
