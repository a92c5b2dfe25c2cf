// Stand-in for WorldEdit: the plugin named WorldEdit, owning //pos1 and //pos2.
package com.sk89q.worldedit.bukkit;

import com.sk89q.worldedit.LocalPlayer;
import com.sk89q.worldedit.LocalSession;
import com.sk89q.worldedit.Vector;
import com.sk89q.worldedit.WorldEdit;

import org.bukkit.command.Command;
import org.bukkit.command.CommandSender;
import org.bukkit.entity.Player;
import org.bukkit.plugin.java.JavaPlugin;

public class WorldEditPlugin extends JavaPlugin {

	public LocalPlayer wrapPlayer(Player player) {
		return new LocalPlayer(player);
	}

	public LocalSession getSession(Player player) {
		return WorldEdit.getInstance().getSession(player.getName());
	}

	/**
	 * //pos1 and //pos2 set the selection's corners to the player's block position.
	 */
	public boolean onCommand(CommandSender sender, Command command, String label, String[] args) {
		if (!(sender instanceof Player)) {
			sender.sendMessage("Only players can select.");
			return true;
		}
		LocalPlayer player = wrapPlayer((Player) sender);
		Vector pos = player.getBlockIn();
		if (label.equalsIgnoreCase("/pos1")) {
			getSession((Player) sender).setPos1(pos);
			player.print("First position set to " + pos + ".");
		} else {
			// Any label other than /pos1 sets the second corner in this stub, unlike WorldEdit,
			// which handles each of its commands by name.
			getSession((Player) sender).setPos2(pos);
			player.print("Second position set to " + pos + ".");
		}
		return true;
	}
}
