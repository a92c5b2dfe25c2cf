// Stand-in for WorldEdit: thrown on block not allowed.
package com.sk89q.worldedit;

public class DisallowedItemException extends Exception {
	private static final long serialVersionUID = 1L;

	public DisallowedItemException(String message) {
		super(message);
	}
}
