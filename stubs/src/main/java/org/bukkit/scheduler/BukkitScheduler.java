// Stand-in for the Bukkit host: tasks run on later ticks, which the host advances.
package org.bukkit.scheduler;

import java.util.ArrayList;
import java.util.TreeMap;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.bukkit.plugin.Plugin;

public class BukkitScheduler {
	private final TreeMap<Integer, Task> tasks = new TreeMap<Integer, Task>();
	private int nextId = 1;
	private long currentTick = 0;

	private static class Task {
		final Runnable runnable;
		final long due;

		Task(Runnable runnable, long due) {
			this.runnable = runnable;
			this.due = due;
		}
	}

	/**
	 * Runs the task on the next tick.
	 */
	public int scheduleSyncDelayedTask(Plugin plugin, Runnable task) {
		return scheduleSyncDelayedTask(plugin, task, 0);
	}

	public int scheduleSyncDelayedTask(Plugin plugin, Runnable task, long delay) {
		int id = nextId++;
		tasks.put(id, new Task(task, currentTick + Math.max(1, delay)));
		return id;
	}

	public void cancelTask(int id) {
		tasks.remove(id);
	}

	public boolean hasPendingTasks() {
		return !tasks.isEmpty();
	}

	/**
	 * Runs the tasks due by this tick, in the order they were scheduled. A task that throws is
	 * logged with its id and the others still run.
	 */
	public void tick() {
		currentTick++;
		for (Integer id : new ArrayList<Integer>(tasks.keySet())) {
			Task t = tasks.get(id);
			if (t == null || t.due > currentTick) {
				continue;
			}
			tasks.remove(id);
			try {
				t.runnable.run();
			} catch (Throwable e) {
				Logger.getLogger("Minecraft").log(Level.SEVERE, "Task #" + id + " generated an exception", e);
			}
		}
	}
}
