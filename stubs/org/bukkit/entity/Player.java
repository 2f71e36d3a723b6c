// Stand-in for the Bukkit API: a player online on the stand-in server.
package org.bukkit.entity;

import org.bukkit.Location;
import org.bukkit.World;
import org.bukkit.command.CommandSender;

public class Player implements CommandSender {
	private final String name;
	private Location location;

	public Player(String name, Location location) {
		this.name = name;
		this.location = location;
	}

	public String getName() {
		return name;
	}

	public Location getLocation() {
		return location;
	}

	public World getWorld() {
		return location.getWorld();
	}

	public void sendMessage(String message) {
		System.out.println("[" + name + "] " + message);
	}

	/**
	 * Only swaps the location and prints it; no PlayerTeleportEvent is fired, as Bukkit would fire
	 * one.
	 */
	public void teleport(Location to) {
		location = to;
		System.out.println(name + " is at " + to.getWorld().getName() + " " + to.getX() + " " + to.getY() + " " + to.getZ());
	}

	public boolean equals(Object other) {
		return other instanceof Player && ((Player) other).name.equals(name);
	}

	public int hashCode() {
		return name.hashCode();
	}
}
