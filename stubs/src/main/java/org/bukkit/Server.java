// Stand-in for the Bukkit API (stubs/): only what the lottery plug-ins and the console host call.
package org.bukkit;

import java.util.Map;
import java.util.TreeMap;

import org.bukkit.entity.Player;
import org.bukkit.plugin.PluginManager;
import org.bukkit.plugin.ServicesManager;

public class Server {
	final Map<String, Player> online = new TreeMap<>(String.CASE_INSENSITIVE_ORDER);
	private final PluginManager pluginManager = new PluginManager();
	private final ServicesManager servicesManager = new ServicesManager();

	public PluginManager getPluginManager() {
		return pluginManager;
	}

	public ServicesManager getServicesManager() {
		return servicesManager;
	}

	public int broadcastMessage(String message) {
		System.out.println("[broadcast] " + message);
		return online.size();
	}

	public Player getPlayerExact(String name) {
		return online.get(name);
	}
}
