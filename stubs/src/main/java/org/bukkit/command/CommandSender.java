// Stand-in for the Bukkit API (stubs/): only what the lottery plug-ins and the console host call.
package org.bukkit.command;

public interface CommandSender {
	void sendMessage(String message);

	String getName();
}
