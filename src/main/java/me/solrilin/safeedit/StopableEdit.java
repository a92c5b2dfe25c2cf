package me.solrilin.safeedit;

import org.bukkit.Bukkit;

/**
 * Base of every edit task. ID is the scheduler task id of the edit's pending run, or -1 once the
 * edit has finished.
 */
public abstract class StopableEdit {

	protected int ID;

	public int getID() {
		return ID;
	}

	public void setID(int id) {
		ID = id;
	}

	public void stop() {
		Bukkit.getScheduler().cancelTask(ID);
	}
}
