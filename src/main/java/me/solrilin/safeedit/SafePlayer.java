/*
 * Tracks one player's undo history and running edits. historyPointer counts the history files and
 * names the next one: a fill writes history<historyPointer>.undo and raises the pointer, and undo
 * lowers it and replays that file. editPointer numbers the entries in edits so stopEdit can find
 * the newest one still running.
 */
package me.solrilin.safeedit;

import static me.solrilin.safeedit.SafeEdit.plugin;
import static me.solrilin.safeedit.SafeEdit.wep;

import com.sk89q.worldedit.EditSession;

import java.io.File;
import java.util.HashMap;

import org.bukkit.entity.Player;

public class SafePlayer {
	
	private Player player;
	protected int historyPointer = 0;
	protected int editPointer = 0;
	private HashMap<Integer, StopableEdit> edits;
	
	public SafePlayer(Player p) {
		edits = new HashMap<Integer, StopableEdit>();
		player = p;
		setHistoryPointer();
	}
	
	public Player getPlayer() {
		return player;
	}

	/**
	 * Example: with history0 to history2 on disk the pointer is 3, so undo lowers it to 2 and
	 * schedules history2.undo. From 0 the pointer dips to -1 and is reset to 0.
	 */
	public void undo(int amount) {
		historyPointer--;
		if (historyPointer >= 0) {
			EditSession newEditSession = wep.getSession(player).createEditSession(wep.wrapPlayer(player));
			UndoRunnable ur = new UndoRunnable(newEditSession, player, historyPointer, amount);
			ur.setID(plugin.getServer().getScheduler().scheduleSyncDelayedTask(plugin, ur));
			addEdit(ur);
		} else {
			historyPointer = 0;
			wep.wrapPlayer(player).print("Nothing left to undo.");
		}
	}
	
	public void addEdit(StopableEdit se) {
		edits.put(editPointer, se);
		editPointer++;
	}
	
	/**
	 * Slots walked past are not revisited, because editPointer stays lowered. An entry whose ID is
	 * -1 has already finished.
	 */
	public boolean stopEdit() {
		if (editPointer > 0) {
			do {
				editPointer--;
				if ((edits.get(editPointer) != null) && edits.get(editPointer).getID() != -1) {
					edits.get(editPointer).stop();
					return true;
				}
			} while (editPointer > 0);
		} else {
			return false;
		}
		return false;
	}
	
	public void removeEdit(StopableEdit se) {
		if (edits.containsValue(se)) {
			edits.values().remove(se);
		}
	}
	
	/**
	 * Every file in the folder counts, not only .undo files. listFiles returns null for a path
	 * that is not a directory or cannot be read.
	 */
	private void setHistoryPointer() {
		File folder = new File("plugins/SafeEdit/" + player.getName());
		if (!folder.exists()) {
			historyPointer = 0;
			return;
		}
		if (folder.listFiles() == null) {
			historyPointer = 0;
			return;
		}
		historyPointer = folder.listFiles().length;
		if (historyPointer < 0) {
			historyPointer = 0;
		}
	}

	public void clearUndos() {
		File folder = new File("plugins/SafeEdit/" + player.getName());
		if (!folder.exists()) {
			return;
		}
		if (folder.listFiles() == null) {
			return;
		}
		for (File file : folder.listFiles()) {
			file.delete();
		}
	}
}
