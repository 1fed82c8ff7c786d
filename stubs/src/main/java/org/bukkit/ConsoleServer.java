// Stand-in for a Bukkit server (stubs/): loads one plug-in jar, with a stand-in Vault and an
// in-memory economy, and plays on the console what players do.
package org.bukkit;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.URL;
import java.net.URLClassLoader;
import java.util.Arrays;
import java.util.Map;
import java.util.TreeMap;

import net.milkbowl.vault.economy.Economy;
import net.milkbowl.vault.economy.EconomyResponse;

import org.bukkit.command.Command;
import org.bukkit.command.CommandSender;
import org.bukkit.entity.Player;
import org.bukkit.event.player.PlayerJoinEvent;
import org.bukkit.plugin.Plugin;
import org.bukkit.plugin.PluginDescriptionFile;
import org.bukkit.plugin.PluginManager;
import org.bukkit.plugin.java.JavaPlugin;

/**
 * java -jar stubs.jar [--no-vault] PLUGIN.jar, then lines on standard input: join NAME, quit NAME,
 * op NAME, give NAME AMOUNT, balance NAME, NAME /command args, /command args (the console), stop.
 */
public final class ConsoleServer {

	/** Accounts start at 0; a negative withdrawal or one above the balance fails. */
	static final class Bank implements Economy {
		private final Map<String, Double> accounts = new TreeMap<>(String.CASE_INSENSITIVE_ORDER);

		double getBalance(String name) {
			return accounts.getOrDefault(name, 0.0);
		}

		public EconomyResponse withdrawPlayer(String name, double amount) {
			if (amount < 0) {
				return new EconomyResponse(false, "Cannot withdraw a negative amount");
			}
			if (amount > getBalance(name)) {
				return new EconomyResponse(false, "Insufficient funds");
			}
			accounts.put(name, getBalance(name) - amount);
			return new EconomyResponse(true, null);
		}

		public EconomyResponse depositPlayer(String name, double amount) {
			accounts.put(name, getBalance(name) + amount);
			return new EconomyResponse(true, null);
		}
	}

	public static void main(String[] args) throws Exception {
		System.setProperty("java.util.logging.SimpleFormatter.format", "%4$s: %5$s%n");
		// Server is a plain class built directly here, whereas in Bukkit it is an interface whose
		// instance the running server supplies.
		Server server = new Server();
		PluginManager manager = server.getPluginManager();
		Bank bank = new Bank();
		if (!args[0].equals("--no-vault")) {
			// Bukkit's PluginManager has no addPlugin and loads plugins from jars itself; this one
			// only maps a name to an object, so an empty Plugin is enough for getPlugin("Vault")
			// to find something.
			manager.addPlugin("Vault", new Plugin() {
			});
			server.getServicesManager().register(Economy.class, bank);
		}
		File jar = new File(args[args.length - 1]);
		URLClassLoader loader = new URLClassLoader(new URL[] {jar.toURI().toURL()}, ConsoleServer.class.getClassLoader());
		PluginDescriptionFile description;
		try (InputStream in = loader.findResource("plugin.yml").openStream()) {
			description = new PluginDescriptionFile(in);
		}
		JavaPlugin plugin = loader.loadClass(description.getMain()).asSubclass(JavaPlugin.class)
				.getDeclaredConstructor().newInstance();
		plugin.init(server, description);
		manager.addPlugin(description.getName(), plugin);
		manager.enablePlugin(plugin);

		Map<String, Player> players = new TreeMap<>(String.CASE_INSENSITIVE_ORDER);
		CommandSender console = new CommandSender() {
			public void sendMessage(String message) {
				System.out.println("[to CONSOLE] " + message);
			}

			public String getName() {
				return "CONSOLE";
			}
		};
		BufferedReader in = new BufferedReader(new InputStreamReader(System.in));
		for (String line; (line = in.readLine()) != null && !line.trim().equals("stop");) {
			String[] words = line.trim().split("\\s+");
			try {
				if (words[0].startsWith("/")) {
					dispatch(plugin, console, words[0], Arrays.copyOfRange(words, 1, words.length));
				} else if (words.length > 1 && words[1].startsWith("/")) {
					Player player = server.getPlayerExact(words[0]);
					if (player == null) {
						System.out.println(words[0] + " is not online");
					} else {
						dispatch(plugin, player, words[1], Arrays.copyOfRange(words, 2, words.length));
					}
				} else if (words[0].equals("join")) {
					Player player = players.computeIfAbsent(words[1], Player::new);
					server.online.put(player.getName(), player);
					manager.callEvent(new PlayerJoinEvent(player));
				} else if (words[0].equals("quit")) {
					server.online.remove(words[1]);
				} else if (words[0].equals("op")) {
					players.computeIfAbsent(words[1], Player::new).setOp(true);
				} else if (words[0].equals("give")) {
					bank.depositPlayer(words[1], Double.parseDouble(words[2]));
				} else if (words[0].equals("balance")) {
					System.out.println(words[1] + " has " + bank.getBalance(words[1]));
				} else if (!words[0].isEmpty()) {
					System.out.println("Lines: join NAME, quit NAME, op NAME, give NAME AMOUNT, balance NAME, "
							+ "NAME /command args, /command args, stop");
				}
			} catch (Exception e) {
				System.out.println("Could not run '" + line + "': " + (e.getCause() != null ? e.getCause() : e));
			}
		}
		manager.disablePlugin(plugin);
	}

	/** Hands a typed command to the plug-in when its plugin.yml declares it. */
	private static void dispatch(JavaPlugin plugin, CommandSender sender, String typed, String[] args) {
		String label = typed.substring(1);
		for (String name : plugin.getDescription().getCommands().keySet()) {
			if (name.equalsIgnoreCase(label)) {
				if (plugin.isEnabled()) {
					// The boolean onCommand returns is ignored here, whereas Bukkit sends the
					// command's usage text from plugin.yml when it returns false.
					plugin.onCommand(sender, new Command(name), label, args);
				} else {
					sender.sendMessage("Cannot run /" + label + ": " + plugin.getDescription().getName() + " is disabled");
				}
				return;
			}
		}
		sender.sendMessage("Unknown command: /" + label);
	}
}
