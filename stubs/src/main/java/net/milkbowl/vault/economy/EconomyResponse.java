// Stand-in for the Vault API (stubs/): only what the lottery plug-ins and the console host call.
package net.milkbowl.vault.economy;

public class EconomyResponse {
	private final boolean success;
	public final String errorMessage;

	public EconomyResponse(boolean success, String errorMessage) {
		this.success = success;
		this.errorMessage = errorMessage;
	}

	public boolean transactionSuccess() {
		return success;
	}
}
