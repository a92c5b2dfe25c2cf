// Stand-in for the Bukkit host: the plugins, and event handlers called by priority.
package org.bukkit.plugin;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.bukkit.event.Event;
import org.bukkit.event.EventHandler;
import org.bukkit.event.Listener;

public class PluginManager {
	private final List<Plugin> plugins = new ArrayList<Plugin>();
	private final List<Handler> handlers = new ArrayList<Handler>();

	private static class Handler {
		final Listener listener;
		final Method method;
		final EventHandler annotation;

		Handler(Listener listener, Method method) {
			this.listener = listener;
			this.method = method;
			this.annotation = method.getAnnotation(EventHandler.class);
		}
	}

	public void addPlugin(Plugin plugin) {
		plugins.add(plugin);
	}

	public List<Plugin> getPlugins() {
		return new ArrayList<Plugin>(plugins);
	}

	public Plugin getPlugin(String name) {
		for (Plugin p : plugins) {
			if (p.getDescription().getName().equalsIgnoreCase(name)) {
				return p;
			}
		}
		return null;
	}

	/**
	 * Registers each public method marked @EventHandler that takes one event.
	 */
	public void registerEvents(Listener listener, Plugin plugin) {
		// Only public methods are found, and plugin is ignored; Bukkit also registers the
		// listener's own non-public handlers.
		for (Method m : listener.getClass().getMethods()) {
			if (m.isAnnotationPresent(EventHandler.class) && m.getParameterCount() == 1 && Event.class.isAssignableFrom(m.getParameterTypes()[0])) {
				handlers.add(new Handler(listener, m));
			}
		}
	}

	public void unregisterAll(Listener listener) {
		handlers.removeIf(h -> h.listener == listener);
	}

	/**
	 * Calls the matching handlers from LOWEST to MONITOR; a handler that throws is logged and the
	 * others still run.
	 */
	public void callEvent(Event event) {
		List<Handler> matching = new ArrayList<Handler>();
		for (Handler h : handlers) {
			// Cancelled events reach every matching handler; Bukkit skips those marked
			// ignoreCancelled, an option this stub's EventHandler lacks.
			if (h.method.getParameterTypes()[0].isInstance(event)) {
				matching.add(h);
			}
		}
		matching.sort(Comparator.comparing(h -> h.annotation.priority()));
		for (Handler h : matching) {
			try {
				h.method.invoke(h.listener, event);
			} catch (InvocationTargetException e) {
				Logger.getLogger("Minecraft").log(Level.SEVERE, "Could not pass event " + event.getClass().getSimpleName(), e.getCause());
			} catch (IllegalAccessException e) {
				throw new IllegalStateException(e);
			}
		}
	}
}
