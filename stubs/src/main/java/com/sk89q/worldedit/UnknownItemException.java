// Stand-in for WorldEdit: thrown on unknown block.
package com.sk89q.worldedit;

public class UnknownItemException extends Exception {
	private static final long serialVersionUID = 1L;

	public UnknownItemException(String message) {
		super(message);
	}
}
