// Stand-in for the Bukkit host: a plugin's config, read from flat key: value lines.
package org.bukkit.configuration.file;

import java.util.Map;

public class FileConfiguration {
	private final Map<String, Object> values;

	public FileConfiguration(Map<String, Object> values) {
		this.values = values;
	}

	public int getInt(String path) {
		Object v = values.get(path);
		return v instanceof Number ? ((Number) v).intValue() : 0;
	}

	public boolean getBoolean(String path) {
		return Boolean.TRUE.equals(values.get(path));
	}
}
