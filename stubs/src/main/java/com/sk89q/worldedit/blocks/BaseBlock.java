// Stand-in for WorldEdit: a block type id and data value; data -1 means any data.
package com.sk89q.worldedit.blocks;

public class BaseBlock {
	private final int type;
	private final int data;

	public BaseBlock(int type) {
		this(type, 0);
	}

	public BaseBlock(int type, int data) {
		this.type = type;
		this.data = data;
	}

	public int getType() {
		return type;
	}

	public int getData() {
		return data;
	}

	public boolean isAir() {
		return type == 0;
	}

	@Override
	public boolean equals(Object o) {
		return o instanceof BaseBlock && ((BaseBlock) o).type == type && ((BaseBlock) o).data == data;
	}

	@Override
	public int hashCode() {
		return type * 31 + data;
	}
}
