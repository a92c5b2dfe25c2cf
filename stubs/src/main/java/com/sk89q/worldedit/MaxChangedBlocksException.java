// Stand-in for WorldEdit: thrown on too many changed blocks.
package com.sk89q.worldedit;

public class MaxChangedBlocksException extends Exception {
	private static final long serialVersionUID = 1L;

	public MaxChangedBlocksException(String message) {
		super(message);
	}
}
