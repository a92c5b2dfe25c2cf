// Stand-in for the Bukkit host: the console main, the project's start, run in the server's folder.
package org.bukkit;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;
import java.net.URL;
import java.net.URLClassLoader;
import java.util.Arrays;
import java.util.Map;
import java.util.TreeMap;

import org.bukkit.block.Block;
import org.bukkit.entity.Player;
import org.bukkit.event.block.BlockBreakEvent;
import org.bukkit.event.world.ChunkUnloadEvent;

public class Main {

	public static void main(String[] args) throws Exception {
		System.setProperty("java.util.logging.SimpleFormatter.format", "[%4$s] %5$s%6$s%n");
		Server server = new Server();
		File[] jars = new File("plugins").listFiles((dir, name) -> name.endsWith(".jar"));
		if (jars != null) {
			// Plugins load in file-name order here; Bukkit orders them by their declared
			// dependencies.
			Arrays.sort(jars);
			for (File jar : jars) {
				server.loadPlugin(new URLClassLoader(new URL[] {jar.toURI().toURL()}, Main.class.getClassLoader()));
			}
		}
		BufferedReader in = new BufferedReader(new InputStreamReader(System.in));
		String line;
		while ((line = in.readLine()) != null && !line.trim().equals("stop")) {
			line = line.trim();
			if (line.isEmpty()) {
				continue;
			}
			try {
				// Every line but tick then advances the scheduler one tick; a real server ticks by
				// the clock, about twenty times a second, whatever the input.
				if (!run(server, line.split(" +"), line)) {
					server.getScheduler().tick();
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
		server.shutdown();
	}

	/**
	 * Runs one console line; true for tick, which advances the server itself.
	 */
	private static boolean run(Server server, String[] w, String line) {
		World world = server.getWorld("world");
		switch (w[0]) {
		case "join":
			server.join(w[1], w.length > 2 && w[2].equals("op"));
			return false;
		case "tp":
			player(server, w[1]).teleport(new Location(world, Double.parseDouble(w[2]), Double.parseDouble(w[3]), Double.parseDouble(w[4])));
			return false;
		case "chat":
			player(server, w[1]).chat(line.substring(line.indexOf(w[1], 4) + w[1].length() + 1));
			return false;
		case "tick":
			if (w.length > 1) {
				for (int i = Integer.parseInt(w[1]); i > 0; i--) {
					server.getScheduler().tick();
				}
			} else {
				while (server.getScheduler().hasPendingTasks()) {
					server.getScheduler().tick();
				}
			}
			return true;
		case "block":
			Block b = world.getBlockAt(Integer.parseInt(w[1]), Integer.parseInt(w[2]), Integer.parseInt(w[3]));
			System.out.println(b.getTypeId() + ":" + b.getData());
			return false;
		case "count":
			int[] c = new int[6];
			for (int i = 0; i < 6; i++) {
				c[i] = Integer.parseInt(w[i + 1]);
			}
			Map<String, Integer> counts = new TreeMap<String, Integer>();
			for (int x = Math.min(c[0], c[3]); x <= Math.max(c[0], c[3]); x++) {
				for (int y = Math.min(c[1], c[4]); y <= Math.max(c[1], c[4]); y++) {
					for (int z = Math.min(c[2], c[5]); z <= Math.max(c[2], c[5]); z++) {
						Block at = world.getBlockAt(x, y, z);
						counts.merge(at.getTypeId() + ":" + at.getData(), 1, Integer::sum);
					}
				}
			}
			System.out.println(counts);
			return false;
		case "break":
			player(server, w[1]);
			Block target = world.getBlockAt(Integer.parseInt(w[2]), Integer.parseInt(w[3]), Integer.parseInt(w[4]));
			BlockBreakEvent event = new BlockBreakEvent(target);
			server.getPluginManager().callEvent(event);
			if (!event.isCancelled()) {
				target.setTypeIdAndData(0, (byte) 0, true);
			}
			System.out.println(event.isCancelled() ? "break cancelled" : "block broken");
			return false;
		case "unload":
			Chunk chunk = world.getChunkAt(Integer.parseInt(w[1]), Integer.parseInt(w[2]));
			ChunkUnloadEvent unload = new ChunkUnloadEvent(chunk);
			server.getPluginManager().callEvent(unload);
			if (!unload.isCancelled()) {
				chunk.unload();
			}
			System.out.println(unload.isCancelled() ? "chunk stays loaded" : "chunk unloaded");
			return false;
		default:
			server.dispatchCommand(server.getConsoleSender(), line);
			return false;
		}
	}

	private static Player player(Server server, String name) {
		Player p = server.getPlayer(name);
		if (p == null) {
			throw new IllegalArgumentException("No player named " + name);
		}
		return p;
	}
}
