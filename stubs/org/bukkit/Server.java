// Stand-in for a Bukkit server, not a server: it loads the plugin of plugin.yml and turns typed lines into players' actions.
package org.bukkit;

import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;
import java.util.Scanner;
import java.util.function.Function;

import org.bukkit.command.Command;
import org.bukkit.entity.Player;
import org.bukkit.event.Event;
import org.bukkit.event.block.BlockBreakEvent;
import org.bukkit.event.block.BlockPlaceEvent;
import org.bukkit.event.inventory.InventoryOpenEvent;
import org.bukkit.event.player.AsyncPlayerChatEvent;
import org.bukkit.event.player.PlayerCommandPreprocessEvent;
import org.bukkit.event.player.PlayerDropItemEvent;
import org.bukkit.event.player.PlayerInteractEvent;
import org.bukkit.event.player.PlayerJoinEvent;
import org.bukkit.event.player.PlayerMoveEvent;
import org.bukkit.event.player.PlayerPickupItemEvent;
import org.bukkit.event.player.PlayerPortalEvent;
import org.bukkit.event.player.PlayerQuitEvent;
import org.bukkit.plugin.PluginManager;
import org.bukkit.plugin.java.JavaPlugin;
import org.yaml.snakeyaml.Yaml;

public class Server {
	private static final Map<String, Function<Player, Event>> ACTIONS = Map.of("place", BlockPlaceEvent::new,
			"break", BlockBreakEvent::new, "open", InventoryOpenEvent::new, "pickup", PlayerPickupItemEvent::new,
			"drop", PlayerDropItemEvent::new, "portal", PlayerPortalEvent::new, "interact", PlayerInteractEvent::new);

	private final World world = new World("world");
	private final PluginManager pluginManager = new PluginManager();
	private final Map<String, Player> players = new HashMap<>();
	private Map<String, Object> commands;
	private JavaPlugin plugin;

	public static void main(String[] args) throws Exception {
		Server server = new Server();
		server.start();
		Scanner in = new Scanner(System.in);
		while (in.hasNextLine()) {
			if (!server.handle(in.nextLine())) {
				return;
			}
		}
		server.handle("stop");
	}

	@SuppressWarnings("unchecked")
	public void start() throws Exception {
		Map<String, Object> description = new Yaml().load(getClass().getResourceAsStream("/plugin.yml"));
		commands = (Map<String, Object>) description.get("commands");
		plugin = (JavaPlugin) Class.forName((String) description.get("main")).getDeclaredConstructor().newInstance();
		plugin.init((String) description.get("name"), this);
		Bukkit.server = this;
		plugin.onEnable();
	}

	public PluginManager getPluginManager() {
		return pluginManager;
	}

	World getWorld(String name) {
		return world.getName().equals(name) ? world : null;
	}

	/** Runs one typed line; false once the server has stopped. */
	public boolean handle(String line) {
		String[] words = line.trim().split(" +");
		if (words[0].equals("stop")) {
			for (String name : players.keySet().toArray(new String[0])) {
				handle("quit " + name);
			}
			plugin.onDisable();
			return false;
		}
		if (words.length < 2) {
			System.out.println("Unknown line: " + line);
		} else if (words[0].equals("join")) {
			// Every join creates a new Player at 0.5 64 0.5, whereas Bukkit puts a returning
			// player back where they logged out.
			Player player = new Player(words[1], new Location(world, 0.5, 64, 0.5));
			players.put(words[1], player);
			pluginManager.callEvent(new PlayerJoinEvent(player));
		} else if (words[0].equals("quit") && players.containsKey(words[1])) {
			pluginManager.callEvent(new PlayerQuitEvent(players.remove(words[1])));
		} else if (players.containsKey(words[0])) {
			act(players.get(words[0]), words, line.trim().substring(words[0].length()).trim());
		} else {
			System.out.println("No player online for: " + line);
		}
		return true;
	}

	private void act(Player player, String[] words, String rest) {
		if (words[1].startsWith("/")) {
			command(player, words, rest);
		} else if (words[1].equals("move") && words.length == 5) {
			Location from = player.getLocation();
			Location to = new Location(from.getWorld(), Double.parseDouble(words[2]), Double.parseDouble(words[3]),
					Double.parseDouble(words[4]), from.getYaw(), from.getPitch());
			PlayerMoveEvent event = new PlayerMoveEvent(player, from, to);
			pluginManager.callEvent(event);
			if (!event.isCancelled() && player.getLocation() == from) {
				player.teleport(to);
			}
		} else if (words[1].equals("chat")) {
			// Fired on the calling thread, unlike Bukkit, where this event usually comes from an
			// asynchronous chat thread.
			AsyncPlayerChatEvent event = new AsyncPlayerChatEvent(player);
			pluginManager.callEvent(event);
			if (!event.isCancelled()) {
				System.out.println("<" + player.getName() + "> " + rest.substring(words[1].length()).trim());
			}
		} else if (ACTIONS.containsKey(words[1])) {
			Event event = ACTIONS.get(words[1]).apply(player);
			pluginManager.callEvent(event);
			System.out.println(player.getName() + " " + words[1] + (event.isCancelled() ? ": cancelled" : ": done"));
		} else {
			System.out.println("Unknown action: " + words[1]);
		}
	}

	private void command(Player player, String[] words, String line) {
		PlayerCommandPreprocessEvent event = new PlayerCommandPreprocessEvent(player, line);
		pluginManager.callEvent(event);
		String label = words[1].substring(1);
		if (event.isCancelled()) {
			return;
		}
		if (commands.containsKey(label.toLowerCase())) {
			// The result of onCommand is ignored, whereas Bukkit sends the command's usage from
			// plugin.yml when it returns false; aliases are not looked up here.
			plugin.onCommand(player, new Command(), label, Arrays.copyOfRange(words, 2, words.length));
		} else {
			System.out.println("Unknown command: " + label);
		}
	}
}
