// Stand-in for WorldEdit: thrown on empty clipboard.
package com.sk89q.worldedit;

public class EmptyClipboardException extends Exception {
	private static final long serialVersionUID = 1L;

	public EmptyClipboardException(String message) {
		super(message);
	}
}
