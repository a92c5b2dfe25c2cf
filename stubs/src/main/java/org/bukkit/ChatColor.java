// Stand-in for the Bukkit host: the colours the plug-in names, as colour codes.
package org.bukkit;

public enum ChatColor {
	GREEN('a'), RED('c'), LIGHT_PURPLE('d');

	private final char code;

	ChatColor(char code) {
		this.code = code;
	}

	@Override
	public String toString() {
		return "\u00a7" + code;
	}

	public static String strip(String text) {
		return text.replaceAll("\u00a7.", "");
	}
}
