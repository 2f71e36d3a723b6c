// Stand-in for the Bukkit API: static access to the running stand-in server.
package org.bukkit;

public class Bukkit {
	static Server server;

	public static World getWorld(String name) {
		return server.getWorld(name);
	}
}
