package me.TorteLix.bukkit;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.PrintStream;
import java.nio.file.Files;
import java.nio.file.Path;

import org.bukkit.Server;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

class MainTest {
	static final String LOGIN = "\u00a7c/login [PASSWORD]\n", SET = "\u00a7c/setpassword [PASSWORD]\n";
	static final String[] ACTIONS = { "place", "break", "open", "pickup", "drop", "portal", "interact" };
	final ByteArrayOutputStream out = new ByteArrayOutputStream();
	final PrintStream console = System.out;
	Server server;

	@BeforeEach
	void clean() {
		// This runs before each start, so no config, password or location survives from an earlier
		// test.
		delete(new File("plugins"));
		System.setOut(new PrintStream(out, true));
	}

	@AfterEach
	void restore() {
		System.setOut(console);
	}

	/**
	 * Deletes depth first, since File.delete fails on a folder that is not empty; listFiles gives
	 * null for a plain file or a missing path, which ends the recursion.
	 */
	void delete(File file) {
		File[] children = file.listFiles();
		for (int i = 0; children != null && i < children.length; i++) {
			delete(children[i]);
		}
		file.delete();
	}

	void start(String config) throws Exception {
		// The config is written before start so it is already on disk when the plugin is enabled;
		// JavaPlugin.saveDefaultConfig copies the shipped file only where none exists.
		if (config != null) {
			Files.createDirectories(Path.of("plugins/PProtect"));
			Files.writeString(Path.of("plugins/PProtect/config.yml"), config);
		}
		server = new Server();
		server.start();
	}

	String run(String... lines) {
		out.reset();
		for (String line : lines) {
			server.handle(line);
		}
		return out.toString();
	}

	String read(String path) throws Exception {
		return Files.readString(Path.of("plugins/PProtect", path)).trim();
	}

	@Test
	void startWritesTheShippedConfig() throws Exception {
		start(null);
		assertEquals(new String(getClass().getResourceAsStream("/config.yml").readAllBytes()).trim(), read("config.yml"));
	}

	@Test
	void joinWaitsAtTheSpawnPointAndPrompts() throws Exception {
		start("world: world\nx: 3\ny: 70\nz: -4");
		// The seeded spawn moves Alice to 3 70 -4 before the set-password prompt; once a password
		// exists, a rejoin asks for /login instead.
		assertEquals("Alice is at world 3.0 70.0 -4.0\n[Alice] " + SET, run("join Alice"));
		run("Alice /setpassword secret", "quit Alice");
		assertTrue(run("join Alice").endsWith("[Alice] " + LOGIN));
	}

	@Test
	void setPasswordSavesItLogsInAndReplacesIt() throws Exception {
		start(null);
		run("join Bob");
		assertEquals("[Bob] \u00a76Password Set\n<Bob> hi\n", run("Bob /setpassword secret", "Bob chat hi"));
		assertFalse(read("Passwords/Bob.txt").contains("secret"));
		run("Bob /setpassword other", "quit Bob", "join Bob");
		assertTrue(run("Bob /login other").contains("Successfully logged in!"));
	}

	@Test
	void noPasswordOnlyWhereConfigAllowsIt() throws Exception {
		start(null);
		run("join Carol");
		assertTrue(run("Carol /setpassword nopassword").contains("You have chosen to have no password."));
		String again = run("quit Carol", "join Carol", "Carol chat hi");
		assertTrue(again.contains("Successfully logged in!") && again.endsWith("<Carol> hi\n"));
		// A second server in the same folder, now with required: 1, must refuse nopassword and
		// write no file.
		start("world: world\nrequired: 1");
		run("join Dave");
		assertTrue(run("Dave /setpassword nopassword").contains("You do not have permission to set no password"));
		assertFalse(new File("plugins/PProtect/Passwords/Dave.txt").exists());
	}

	@Test
	void loginChecksThePasswordAndReturnsToWhereThePlayerQuit() throws Exception {
		start(null);
		run("join Erin", "Erin /setpassword secret", "Erin move 10 64 12", "quit Erin", "join Erin");
		assertEquals("[Erin] \u00a7c/login [password]\n", run("Erin /login"));
		assertEquals("[Erin] \u00a7cIncorrect Password\n", run("Erin /login wrong"));
		assertTrue(run("Erin place").endsWith("cancelled\n"));
		String login = run("Erin /login secret");
		assertTrue(login.endsWith("Successfully logged in!\nErin is at world 10.0 64.0 12.0\n"));
	}

	@Test
	void quitSavesTheBlockOfALoggedInPlayerOnly() throws Exception {
		start(null);
		run("join Finn", "Finn /setpassword secret", "Finn move 5.7 65.2 -3.2", "quit Finn");
		String saved = read("Locations/Finn/x.txt") + read("Locations/Finn/y.txt") + read("Locations/Finn/z.txt");
		// Each coordinate is floored to its block: 5.7 gives 5, 65.2 gives 65 and -3.2 gives -4,
		// so the files join to 565-4 followed by world.
		assertEquals("565-4world", saved + read("Locations/Finn/world.txt"));
		assertTrue(run("join Finn", "Finn place").endsWith(LOGIN + "Finn place: cancelled\n"));
		run("join Gus", "quit Gus");
		assertFalse(new File("plugins/PProtect/Locations/Gus").exists());
	}

	@Test
	void lockedUntilLogin() throws Exception {
		start(null);
		run("join Hal");
		// 0.9 64 0.2 lies in the same block as the spawn at 0.5 64 0.5 and passes; 5 64 5 puts Hal
		// back at the spawn with the prompt.
		assertTrue(run("Hal move 0.9 64 0.2").endsWith("Hal is at world 0.9 64.0 0.2\n"));
		assertTrue(run("Hal move 5 64 5").startsWith("Hal is at world 0.5 64.0 0.5\n[Hal] " + SET));
		for (String action : ACTIONS) {
			assertEquals("[Hal] " + SET + "Hal " + action + ": cancelled\n", run("Hal " + action));
		}
		assertEquals("[Hal] " + SET, run("Hal chat hi"));
		run("Hal /setpassword secret");
		for (String action : ACTIONS) {
			assertEquals("Hal " + action + ": done\n", run("Hal " + action));
		}
		assertEquals("<Hal> hi\nHal is at world 5.0 64.0 5.0\n", run("Hal chat hi", "Hal move 5 64 5"));
	}

	@Test
	void onlyTheCommandThatLogsInRunsBeforeLogin() throws Exception {
		start(null);
		run("join Ida");
		assertEquals("[Ida] " + SET + "[Ida] " + SET, run("Ida /login secret", "Ida /spawn"));
		run("Ida /setpassword secret", "quit Ida", "join Ida");
		// Once a password exists, /setpassword is held back too, with the /login prompt.
		assertEquals("[Ida] " + LOGIN + "[Ida] " + LOGIN, run("Ida /setpassword other", "Ida /spawn"));
		assertTrue(run("Ida /login secret").contains("Successfully logged in!"));
		// After login, /spawn reaches Server.command and is unknown because plugin.yml does not
		// declare it.
		assertEquals("Unknown command: spawn\n", run("Ida /spawn"));
	}
}
