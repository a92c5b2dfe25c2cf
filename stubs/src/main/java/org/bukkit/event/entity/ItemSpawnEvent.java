// Stand-in for the Bukkit host: an item is about to appear.
package org.bukkit.event.entity;

import org.bukkit.Location;
import org.bukkit.event.Cancellable;
import org.bukkit.event.Event;

public class ItemSpawnEvent extends Event implements Cancellable {
	private final Location location;

	public ItemSpawnEvent(Location location) {
		this.location = location;
	}

	public Location getLocation() {
		return location;
	}
}
