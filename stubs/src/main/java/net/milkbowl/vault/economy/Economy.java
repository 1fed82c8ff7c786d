// Stand-in for the Vault API (stubs/): only what the lottery plug-ins and the console host call.
package net.milkbowl.vault.economy;

public interface Economy {
	EconomyResponse withdrawPlayer(String playerName, double amount);

	EconomyResponse depositPlayer(String playerName, double amount);
}
