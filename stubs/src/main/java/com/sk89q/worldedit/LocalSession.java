// Stand-in for WorldEdit: one player's selection corners and clipboard.
package com.sk89q.worldedit;

import com.sk89q.worldedit.regions.CuboidRegion;
import com.sk89q.worldedit.regions.Region;

public class LocalSession {
	private Vector pos1, pos2;
	private CuboidClipboard clipboard;

	public void setPos1(Vector pos) {
		pos1 = pos;
	}

	public void setPos2(Vector pos) {
		pos2 = pos;
	}

	public Region getSelection(LocalWorld world) throws IncompleteRegionException {
		if (pos1 == null || pos2 == null) {
			throw new IncompleteRegionException("Make a region selection first.");
		}
		return new CuboidRegion(world, pos1, pos2);
	}

	public EditSession createEditSession(LocalPlayer player) {
		return new EditSession(player.getWorld(), -1);
	}

	/**
	 * Always the player's block here; WorldEdit gives the first corner when placing there is
	 * toggled on.
	 */
	public Vector getPlacementPosition(LocalPlayer player) throws IncompleteRegionException {
		return player.getBlockIn();
	}

	public void setClipboard(CuboidClipboard clipboard) {
		this.clipboard = clipboard;
	}

	public CuboidClipboard getClipboard() throws EmptyClipboardException {
		if (clipboard == null) {
			throw new EmptyClipboardException("Your clipboard is empty.");
		}
		return clipboard;
	}
}
