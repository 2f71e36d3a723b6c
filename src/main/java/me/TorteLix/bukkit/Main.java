/*
 * Keeps players in a locked state after joining until they authenticate with a per-player password
 * kept in a text file. On join the player is sent to a fixed spawn point from the config. The
 * loggedIn set is the shared state every listener checks, and while a player is absent from it,
 * movement, building, chat, items, portals, interaction and most commands are blocked.
 * /setpassword and /login add the player to the set, with /login also returning them to the block
 * position saved at their last quit. Quitting saves that position and removes the player, so each
 * session starts locked.
 */
package me.TorteLix.bukkit;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.PrintWriter;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.util.Base64;
import java.util.Collections;
import java.util.HashSet;
import java.util.Set;

import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.PBEKeySpec;

import org.bukkit.Bukkit;
import org.bukkit.ChatColor;
import org.bukkit.Location;
import org.bukkit.command.Command;
import org.bukkit.command.CommandSender;
import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.EventPriority;
import org.bukkit.event.Listener;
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
import org.bukkit.plugin.java.JavaPlugin;

public class Main extends JavaPlugin implements Listener {
	
	/**
	 * The set is synchronized because AsyncPlayerChatEvent can fire off the main server thread
	 * while other handlers use the set on it. A player is added on a successful login or password
	 * set, and removed on quit.
	 */
	Set<Player> loggedIn = Collections.synchronizedSet(new HashSet<Player>());
	
	public void onDisable() {
		getLogger().info("PProtect has been stopped");
	}
	
	public void onEnable() {
		getLogger().info("PProtect has been started");
		// The plugin is its own listener, so every @EventHandler method below takes effect here.
		// saveDefaultConfig writes config.yml if it is absent, and that file supplies the spawn x,
		// y, z, world and the "required" flag.
		getServer().getPluginManager().registerEvents(this, this);
		this.saveDefaultConfig();
	}
	
	/**
	 * Returns false for non-player senders and for /setpassword with the wrong argument count,
	 * which makes Bukkit show the command usage. Every other path returns true, including errors,
	 * which are only printed.
	 */
	public boolean onCommand(CommandSender sender, Command cmd, String commandLabel, String[] args) {
		if (!(sender instanceof Player)) {
			return false;
		}
		Player p = (Player) sender;
		if (commandLabel.equalsIgnoreCase("login")) {
			if (args.length == 1) {
				String password = args[0];
		    	  try {
		    		  File file = new File("plugins/PProtect/Passwords/" + p.getName() + ".txt");
		    		  if (file.exists()) {
		    			  Login(p, password);
		    		  } else {
		    			  p.sendMessage(ChatColor.RED + "/setpassword [password]");
		    		  }
		    	  } catch (Exception e) {
		    		  e.printStackTrace();
		    	  }
			} else {
				p.sendMessage(ChatColor.RED + "/login [password]");
			}
	    }
			if (commandLabel.equalsIgnoreCase("setpassword")) {
				if (args.length == 1) {
					// The literal argument "nopassword" is routed to nopassword() and is never
					// hashed as a real password.
					if (args[0].equals("nopassword")) {
						nopassword(p);
					} else {
						try {
							File file = new File("plugins/PProtect/Passwords/" + p.getName() + ".txt");
							if (file.exists()) {
								// When a password file already exists, changing it needs an active
								// session. A player with no file is logged in right after their
								// first password is saved.
								if (loggedIn.contains(p)) {
									String password = args[0];
									Save(p,password);
									p.sendMessage(ChatColor.GOLD + "Password Set");
									loggedIn.add(p);
								} else {
									p.sendMessage(ChatColor.RED + "/login [password]");
								}
							} else {
								String password = args[0];
								Save(p,password);
								p.sendMessage(ChatColor.GOLD + "Password Set");
								loggedIn.add(p);
							}
						} catch (Exception e) {
							e.printStackTrace();
						}
					}
				} else {
					return false;
				}
			}
			return true;
		}
	private void nopassword(Player p) {
		// getInt gives 0 when the key is missing, so skipping passwords is allowed unless the
		// config sets "required" to some other value.
		int required = getConfig().getInt("required");
		if (required == 0) {
			{
				try {
					File file = new File("plugins/PProtect/Passwords/" + p.getName() + ".txt");
					if (file.exists()) {
						if (loggedIn.contains(p)) {
							Save(p, "nopassword");
							p.sendMessage(ChatColor.GOLD + "You have chosen to have no password.");
							loggedIn.add(p);
						} else {
							p.sendMessage(ChatColor.RED + "/login [password]");
						}
					} else {
						Save(p, "nopassword");
						p.sendMessage(ChatColor.GOLD + "You have chosen to have no password.");
						loggedIn.add(p);
					}
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		} else {
			p.sendMessage(ChatColor.RED + "You do not have permission to set no password");
		}
	}

	/**
	 * Only the first line of the password file is read. The player is added to loggedIn before the
	 * saved location is read, so if the location files are missing, the thrown exception still
	 * leaves them logged in but not teleported.
	 */
	private void Login(Player p, String password) throws Exception {
		 BufferedReader br = new BufferedReader(new FileReader("plugins/PProtect/Passwords/" + p.getName() + ".txt"));
		 String saved = br.readLine();
		  br.close();
		 if (matches(password, saved)) {
			 p.sendMessage(ChatColor.GOLD + "Successfully logged in!");
				loggedIn.add(p);
				BufferedReader br1 = new BufferedReader(new FileReader("plugins/PProtect/Locations/" + p.getName() + "/x.txt"));
				String x = br1.readLine();
				br1.close();
				br1 = new BufferedReader(new FileReader("plugins/PProtect/Locations/" + p.getName() + "/y.txt"));
				String y = br1.readLine();
				br1.close();
				br1 = new BufferedReader(new FileReader("plugins/PProtect/Locations/" + p.getName() + "/z.txt"));
				String z = br1.readLine();
				br1.close();
				br1 = new BufferedReader(new FileReader("plugins/PProtect/Locations/" + p.getName() + "/world.txt"));
				String worldname = br1.readLine();
				br1.close();
				// SaveLocation writes whole block coordinates, which is why these values parse as
				// int.
				int intx = Integer.parseInt(x);
				int inty = Integer.parseInt(y);
				int intz = Integer.parseInt(z);
				Location loca = new Location(Bukkit.getWorld(worldname), intx, inty, intz);
				p.teleport(loca);
		 } else {
			 p.sendMessage(ChatColor.RED + "Incorrect Password");
		 }
	}
	/**
	 * mkdir creates only one level, so the parent folder has to be made before Passwords. Each
	 * save draws a fresh 16-byte salt, so saving the same password twice gives two different
	 * stored strings.
	 */
	private void Save(Player p, String password) {
		try {
			File dir = new File("plugins/PProtect");
			dir.mkdir();
			dir = new File("plugins/PProtect/Passwords");
			dir.mkdir();
			byte[] salt = new byte[16];
			new SecureRandom().nextBytes(salt);
			// "nopassword" is written as is, and matches() then compares it directly because it
			// has no PBKDF2$ prefix.
			String saved = password.equals("nopassword") ? password : hash(password, salt);
			PrintWriter writer = new PrintWriter("plugins/PProtect/Passwords/" + p.getName() + ".txt", "UTF-8");
			writer.println(saved);
			writer.close();
		    } catch (Exception e) {
		    	e.printStackTrace();
		    }
		  }
	private String hash(String password, byte[] salt) throws Exception {
		// PBKDF2 with 600000 iterations and a 256-bit output, so the derived key is 32 bytes
		// before Base64 encoding.
		PBEKeySpec spec = new PBEKeySpec(password.toCharArray(), salt, 600000, 256);
		byte[] key = SecretKeyFactory.getInstance("PBKDF2WithHmacSHA256").generateSecret(spec).getEncoded();
		// The stored form is "PBKDF2$" + Base64(salt) + "$" + Base64(key). The standard Base64
		// alphabet has no '$', so the separators stay unambiguous.
		return "PBKDF2$" + Base64.getEncoder().encodeToString(salt) + "$" + Base64.getEncoder().encodeToString(key);
	}
	private boolean matches(String password, String saved) throws Exception {
		// Values without the prefix, such as "nopassword", are compared as plain text. An empty
		// file gives null, and password.equals(null) is false.
		if (saved == null || !saved.startsWith("PBKDF2$")) {
			return password.equals(saved);
		}
		// For "PBKDF2$abc$def", index 1 is the salt "abc". Hashing the attempt with that salt
		// rebuilds the full string, so the whole stored line can be compared at once.
		byte[] salt = Base64.getDecoder().decode(saved.split("\\$")[1]);
		// MessageDigest.isEqual takes time that does not depend on where the byte arrays first
		// differ.
		return MessageDigest.isEqual(hash(password, salt).getBytes(), saved.getBytes());
	}
			
	/**
	 * Every join first moves the player to the config spawn, so an unauthenticated player waits
	 * there. A "nopassword" account is logged in automatically, which then moves it to its saved
	 * position.
	 */
	@EventHandler(priority = EventPriority.NORMAL)
	public void onPlayerJoin(PlayerJoinEvent Join) throws Exception {
		Player p = Join.getPlayer();
		int x = this.getConfig().getInt("x");
		int y = this.getConfig().getInt("y");
		int z = this.getConfig().getInt("z");
		String world = this.getConfig().getString("world");
		Location loca = new Location(Bukkit.getWorld(world), x, y, z);
		p.teleport(loca);
		  File f = new File("plugins/PProtect/Passwords/" + p.getName() + ".txt");
		  if(f.exists()) {
			  BufferedReader br = new BufferedReader(new FileReader("plugins/PProtect/Passwords/" + p.getName() + ".txt"));
			  String saved = br.readLine();
			  br.close();
			  if (saved.equals("nopassword")) {
				  Login(p, "nopassword");
			  } else {
			  p.sendMessage(ChatColor.RED + "/login [PASSWORD]");
			  }
		  }  else {
			  p.sendMessage(ChatColor.RED + "/setpassword [PASSWORD]");
		  }
	}
	@EventHandler(priority = EventPriority.NORMAL)
	public void onPlayerQuit(PlayerQuitEvent Quit) {
		Player p = Quit.getPlayer();
		// Only a logged-in player's position is saved, so a locked session held at spawn never
		// overwrites the last real location.
		if (loggedIn.contains(p)) {
			SaveLocation(p);
			// the next session has to log in again
			loggedIn.remove(p);
		}
	}
	/**
	 * Each coordinate goes to its own file under Locations/<name>, and the directories are made
	 * one level at a time. Login reads the same four files back.
	 */
	private void SaveLocation(Player p) {
		Location loc = p.getLocation();
		// Block coordinates drop the fraction. For example, x = -3.7 is stored as -4.
		int x = loc.getBlockX();
		int y = loc.getBlockY();
		int z = loc.getBlockZ();
		String worldname = p.getWorld().getName();
		try {
			File dir = new File("plugins/PProtect");
			dir.mkdir();
			dir = new File("plugins/PProtect/Locations");
			dir.mkdir();
			dir = new File("plugins/PProtect/Locations/" + p.getName());
			dir.mkdir();
			PrintWriter writer = new PrintWriter("plugins/PProtect/Locations/" + p.getName() + "/x.txt", "UTF-8");
			writer.println(x);
			writer.close();
			writer = new PrintWriter("plugins/PProtect/Locations/" + p.getName() + "/y.txt", "UTF-8");
			writer.println(y);
			writer.close();
			writer = new PrintWriter("plugins/PProtect/Locations/" + p.getName() + "/z.txt", "UTF-8");
			writer.println(z);
			writer.close();
			writer = new PrintWriter("plugins/PProtect/Locations/" + p.getName() + "/world.txt", "UTF-8");
			writer.println(worldname);
			writer.close();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	/**
	 * Handlers at LOW priority run before NORMAL and higher listeners, so those later listeners
	 * receive the event already cancelled. The prompt is sent on every move event while the player
	 * is locked.
	 */
	@EventHandler(priority = EventPriority.LOW)
	public void StopMove(PlayerMoveEvent move) {
		if(!loggedIn.contains(move.getPlayer())) {
			Location from = move.getFrom();
			Location to = move.getTo();
			double x = Math.floor(from.getX());
			double z = Math.floor(from.getZ());
			// Only a change of block column on X or Z counts, so turning the head or moving up and
			// down inside the same column passes. For example, from x = 10.3 to 11.1 floors to 10
			// and 11, so the player is sent back.
			if ((Math.floor(to.getX()) != x) || (Math.floor(to.getZ()) != z)) {
				// Adding 0.5 centres the player in the original block, for example at x = 10.5,
				// while the height and view direction stay as they were.
				x += 0.5;
				z += 0.5;
				move.getPlayer().teleport(new Location(from.getWorld(), x, from.getY(), z, from.getYaw(), from.getPitch()));
			}
			Player p = move.getPlayer();
			  File f = new File("plugins/PProtect/Passwords/" + p.getName() + ".txt");
			  if(f.exists()) {
			  p.sendMessage(ChatColor.RED + "/login [PASSWORD]");
			  }  else {
				  p.sendMessage(ChatColor.RED + "/setpassword [PASSWORD]");
			  int required = getConfig().getInt("required");
			  if (required == 0) {
				  p.sendMessage("If you don't want a password, type /setpassword nopassword");
			  }
			  }
		}
	}
	@EventHandler(priority = EventPriority.LOW)
	public void StopBuild(BlockPlaceEvent build) {
		if(!loggedIn.contains(build.getPlayer())) {
			build.setCancelled(true);
			Player p = build.getPlayer();
			  File f = new File("plugins/PProtect/Passwords/" + p.getName() + ".txt");
			  if(f.exists()) {
			  p.sendMessage(ChatColor.RED + "/login [PASSWORD]");
			  }  else {
				  p.sendMessage(ChatColor.RED + "/setpassword [PASSWORD]");
			  }
		}
	}
	@EventHandler(priority = EventPriority.LOW)
	public void StopBreak(BlockBreakEvent destroy) {
		if(!loggedIn.contains(destroy.getPlayer())) {
			destroy.setCancelled(true);
			Player p = destroy.getPlayer();
			  File f = new File("plugins/PProtect/Passwords/" + p.getName() + ".txt");
			  if(f.exists()) {
			  p.sendMessage(ChatColor.RED + "/login [PASSWORD]");
			  }  else {
				  p.sendMessage(ChatColor.RED + "/setpassword [PASSWORD]");
			  }
		}
	}
	/**
	 * Cancelling inventory opening also blocks chests and other containers for a locked player.
	 */
	@EventHandler(priority = EventPriority.LOW)
	public void StopOpen(InventoryOpenEvent open) {
		if(!loggedIn.contains(open.getPlayer())) {
			open.setCancelled(true);
			// InventoryOpenEvent gives a HumanEntity, so the cast is needed to get a Player.
			Player p = (Player) open.getPlayer();
			  File f = new File("plugins/PProtect/Passwords/" + p.getName() + ".txt");
			  if(f.exists()) {
			  p.sendMessage(ChatColor.RED + "/login [PASSWORD]");
			  }  else {
				  p.sendMessage(ChatColor.RED + "/setpassword [PASSWORD]");
			  }
		}
	}
	@EventHandler(priority = EventPriority.LOW)
	public void StopPickup(PlayerPickupItemEvent Pickup) {
		if(!loggedIn.contains(Pickup.getPlayer())) {
			Pickup.setCancelled(true);
			Player p = Pickup.getPlayer();
			  File f = new File("plugins/PProtect/Passwords/" + p.getName() + ".txt");
			  if(f.exists()) {
			  p.sendMessage(ChatColor.RED + "/login [PASSWORD]");
			  }  else {
				  p.sendMessage(ChatColor.RED + "/setpassword [PASSWORD]");
			  }
		}
	}
	@EventHandler(priority = EventPriority.LOW)
	public void StopDrop(PlayerDropItemEvent Drop) {
		if(!loggedIn.contains(Drop.getPlayer())) {
			Drop.setCancelled(true);
			Player p = Drop.getPlayer();
			  File f = new File("plugins/PProtect/Passwords/" + p.getName() + ".txt");
			  if(f.exists()) {
			  p.sendMessage(ChatColor.RED + "/login [PASSWORD]");
			  }  else {
				  p.sendMessage(ChatColor.RED + "/setpassword [PASSWORD]");
			  }
		}
	}
	/**
	 * This may run asynchronously, and it relies on the synchronized loggedIn set. The file check
	 * and messages run on whichever thread fires the event.
	 */
	@EventHandler(priority = EventPriority.LOW)
	public void StopChat(AsyncPlayerChatEvent Chat) {
		if(!loggedIn.contains(Chat.getPlayer())) {
			Chat.setCancelled(true);
			Player p = Chat.getPlayer();
			  File f = new File("plugins/PProtect/Passwords/" + p.getName() + ".txt");
			  if(f.exists()) {
			  p.sendMessage(ChatColor.RED + "/login [PASSWORD]");
			  }  else {
				  p.sendMessage(ChatColor.RED + "/setpassword [PASSWORD]");
			  }
		}
	}
	@EventHandler(priority = EventPriority.LOW)
	public void StopPortal(PlayerPortalEvent Portal) {
		if(!loggedIn.contains(Portal.getPlayer())) {
			Portal.setCancelled(true);
			Player p = Portal.getPlayer();
			  File f = new File("plugins/PProtect/Passwords/" + p.getName() + ".txt");
			  if(f.exists()) {
			  p.sendMessage(ChatColor.RED + "/login [PASSWORD]");
			  }  else {
				  p.sendMessage(ChatColor.RED + "/setpassword [PASSWORD]");
			  }
		}
	}
	@EventHandler(priority = EventPriority.LOW)
	public void StopInteract(PlayerInteractEvent Interact) {
		if(!loggedIn.contains(Interact.getPlayer())) {
			Interact.setCancelled(true);
			Player p = Interact.getPlayer();
			  File f = new File("plugins/PProtect/Passwords/" + p.getName() + ".txt");
			  if(f.exists()) {
			  p.sendMessage(ChatColor.RED + "/login [PASSWORD]");
			  }  else {
				  p.sendMessage(ChatColor.RED + "/setpassword [PASSWORD]");
			  }
		}
	}
	@EventHandler(priority = EventPriority.LOW)
	public void StopCommands(PlayerCommandPreprocessEvent Command) {
		if(!loggedIn.contains(Command.getPlayer())) {
			// For "/login secret", the command word is "/login".
			String message = Command.getMessage();
			// only the command word itself decides, not the rest of the line
			String commandWord = message.split(" ")[0];
			// Every command is cancelled first, and then only the one command that fits the
			// player's state is let through again.
			Command.setCancelled(true);
			Player p = Command.getPlayer();
			  File f = new File("plugins/PProtect/Passwords/" + p.getName() + ".txt");
			  if(f.exists()) {
				  // A player who already has a file may use only /login, and a player without one
				  // may use only /setpassword. The comparison ignores case, so "/LOGIN" passes
				  // too.
				  if (commandWord.equalsIgnoreCase("/login")) {
					  Command.setCancelled(false);
				  } else {
			  p.sendMessage(ChatColor.RED + "/login [PASSWORD]");
			  Command.setCancelled(true);
				  }
			  } else { 
				  if (commandWord.equalsIgnoreCase("/setpassword")) {
					  Command.setCancelled(false);
				  } else {
				  p.sendMessage(ChatColor.RED + "/setpassword [PASSWORD]");
			  Command.setCancelled(true);
				  }
			  }
		}
	}
}
