// Stand-in for the Bukkit host: removes a listener's handlers.
package org.bukkit.event;

import org.bukkit.Bukkit;

public class HandlerList {
	public static void unregisterAll(Listener listener) {
		Bukkit.getPluginManager().unregisterAll(listener);
	}
}
