// Stand-in for the Bukkit host: a holder of @EventHandler methods.
package org.bukkit.event;

public interface Listener {
}
