// Stand-in for WorldEdit: an immutable point or offset.
package com.sk89q.worldedit;

public class Vector {
	protected final double x, y, z;

	public Vector(double x, double y, double z) {
		this.x = x;
		this.y = y;
		this.z = z;
	}

	public Vector(int x, int y, int z) {
		this((double) x, (double) y, (double) z);
	}

	public int getBlockX() {
		// Floors here, so 1.6 gives 1; WorldEdit rounds instead, giving 2.
		return (int) Math.floor(x);
	}

	public int getBlockY() {
		return (int) Math.floor(y);
	}

	public int getBlockZ() {
		return (int) Math.floor(z);
	}

	public Vector add(double ax, double ay, double az) {
		return new Vector(x + ax, y + ay, z + az);
	}

	public Vector add(Vector other) {
		return add(other.x, other.y, other.z);
	}

	public Vector subtract(double sx, double sy, double sz) {
		return new Vector(x - sx, y - sy, z - sz);
	}

	public Vector subtract(Vector other) {
		return subtract(other.x, other.y, other.z);
	}

	public Vector setY(int newY) {
		return new Vector(x, newY, z);
	}

	public double distance(Vector other) {
		return Math.sqrt((x - other.x) * (x - other.x) + (y - other.y) * (y - other.y) + (z - other.z) * (z - other.z));
	}

	public BlockVector toBlockVector() {
		return new BlockVector(this);
	}

	@Override
	public boolean equals(Object o) {
		if (!(o instanceof Vector)) {
			return false;
		}
		Vector v = (Vector) o;
		return x == v.x && y == v.y && z == v.z;
	}

	@Override
	public int hashCode() {
		return Double.hashCode(x) * 31 * 31 + Double.hashCode(y) * 31 + Double.hashCode(z);
	}

	@Override
	public String toString() {
		// Prints whole block numbers here; WorldEdit prints the raw doubles, as (1.0, 2.0, 3.0).
		return "(" + getBlockX() + ", " + getBlockY() + ", " + getBlockZ() + ")";
	}
}
