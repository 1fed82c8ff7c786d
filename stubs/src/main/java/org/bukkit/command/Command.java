// Stand-in for the Bukkit API (stubs/): only what the lottery plug-ins and the console host call.
package org.bukkit.command;

public class Command {
	private final String name;

	public Command(String name) {
		this.name = name;
	}

	public String getName() {
		return name;
	}
}
