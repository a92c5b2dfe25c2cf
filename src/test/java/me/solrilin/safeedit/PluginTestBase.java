package me.solrilin.safeedit;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

import org.bukkit.Location;
import org.bukkit.Server;
import org.bukkit.World;
import org.bukkit.block.Block;
import org.bukkit.entity.Player;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;

/**
 * Starts the stand-in server in the tests' server folder, loads SafeEdit by its plugin.yml and lets
 * the op alice join at (0, 5, 0). The flat world has bedrock at y 0, dirt at y 1-3, grass at y 4.
 */
abstract class PluginTestBase {
	Server server;
	World world;
	Player alice;

	@BeforeEach
	void start() throws Exception {
		deleteTree(new File("plugins"));
		writeConfig("DefaultSpeed: 1000\nUpdateCheckerEnabled: false\n");
		startServer();
		alice = server.join("alice", true);
	}

	void startServer() throws Exception {
		server = new Server();
		world = server.getWorld("world");
		server.loadPlugin(getClass().getClassLoader());
	}

	@AfterEach
	void stop() {
		server.shutdown();
	}

	static void writeConfig(String text) throws IOException {
		new File("plugins/SafeEdit").mkdirs();
		Files.writeString(new File("plugins/SafeEdit/config.yml").toPath(), text);
	}

	static void deleteTree(File f) {
		File[] children = f.listFiles();
		if (children != null) {
			for (File c : children) {
				deleteTree(c);
			}
		}
		f.delete();
	}

	void tp(Player p, int x, int y, int z) {
		p.teleport(new Location(world, x, y, z));
	}

	void select(int x1, int y1, int z1, int x2, int y2, int z2) {
		tp(alice, x1, y1, z1);
		alice.chat("//pos1");
		tp(alice, x2, y2, z2);
		alice.chat("//pos2");
	}

	/**
	 * Runs ticks until no task is pending and answers how many ran.
	 */
	int runAll() {
		int ticks = 0;
		while (server.getScheduler().hasPendingTasks()) {
			server.getScheduler().tick();
			ticks++;
		}
		return ticks;
	}

	String at(int x, int y, int z) {
		Block b = world.getBlockAt(x, y, z);
		return b.getTypeId() + ":" + b.getData();
	}

	void put(int x, int y, int z, int id, int data) {
		world.getBlockAt(x, y, z).setTypeIdAndData(id, (byte) data, false);
	}

	void fill(int x1, int y1, int z1, int x2, int y2, int z2, int id, int data) {
		for (int x = x1; x <= x2; x++)
			for (int y = y1; y <= y2; y++)
				for (int z = z1; z <= z2; z++)
					put(x, y, z, id, data);
	}

	/**
	 * Every block of the box, "x,y,z" to "id:data".
	 */
	Map<String, String> snapshot(int x1, int y1, int z1, int x2, int y2, int z2) {
		Map<String, String> blocks = new TreeMap<String, String>();
		for (int x = x1; x <= x2; x++)
			for (int y = y1; y <= y2; y++)
				for (int z = z1; z <= z2; z++)
					blocks.put(x + "," + y + "," + z, at(x, y, z));
		return blocks;
	}

	/**
	 * How many blocks of each "id:data" the box holds.
	 */
	Map<String, Integer> count(int x1, int y1, int z1, int x2, int y2, int z2) {
		Map<String, Integer> counts = new TreeMap<String, Integer>();
		for (String v : snapshot(x1, y1, z1, x2, y2, z2).values()) {
			counts.merge(v, 1, Integer::sum);
		}
		return counts;
	}

	String lastMessage(Player p) {
		List<String> m = p.getMessages();
		return m.isEmpty() ? null : m.get(m.size() - 1);
	}
}
