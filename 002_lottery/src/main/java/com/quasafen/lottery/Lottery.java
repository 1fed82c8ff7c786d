/*
 * Runs a ticket lottery for a Bukkit server and pays it through a Vault economy. A purchase
 * withdraws the configured price, adds it to a single pot counter and appends the buyer's name to
 * entries under the next free index. A draw picks three distinct indices, splits the pot into a
 * half, a third and a sixth, and pays online winners at once. Offline winners' prizes build up in
 * payWinners and are deposited when that player joins. All state lives in static maps that SLAPI
 * writes to five files after purchases and draws and reads back on enable.
 */
package com.quasafen.lottery;

import java.security.SecureRandom;
import java.util.HashMap;
import java.util.logging.Logger;

import net.milkbowl.vault.economy.Economy;
import net.milkbowl.vault.economy.EconomyResponse;

import org.bukkit.ChatColor;
import org.bukkit.command.Command;
import org.bukkit.command.CommandSender;
import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.Listener;
import org.bukkit.event.player.PlayerJoinEvent;
import org.bukkit.plugin.PluginManager;
import org.bukkit.plugin.RegisteredServiceProvider;
import org.bukkit.plugin.java.JavaPlugin;

/**
 * Acts as both the plugin main class and its own event listener, registered in onEnable so
 * onPlayerJoin receives join events.
 */
public class Lottery extends JavaPlugin implements Listener  {

	private static final Logger log = Logger.getLogger("Minecraft");
	private static final SecureRandom random = new SecureRandom();
	/**
	 * Maps ticket index to player name, with keys starting at 0. Keys are only ever added as
	 * entries.size() and removed by clearing the whole map, so they stay contiguous from 0 to
	 * size-1, which draw relies on when it picks with nextInt(size).
	 */
	static HashMap<Integer,String> entries = new HashMap<Integer, String>();
	/**
	 * Holds a single key, "pot". loadAll puts 0 when it is absent, so the later pot.get("pot")
	 * calls have a value to unbox.
	 */
	static HashMap<String,Integer> pot = new HashMap<String, Integer>();
	/**
	 * Keyed by place 1 to 3, these two maps hold the names and prize amounts of the most recent
	 * draw only; each draw overwrites all three keys.
	 */
	static HashMap<Integer,String> winners = new HashMap<Integer, String>();
	static HashMap<Integer,Integer> winnersAmount = new HashMap<Integer, Integer>();
	/**
	 * Maps player name to the unpaid prize total for winners who were offline at the draw;
	 * repeated wins are summed, not replaced.
	 */
	static HashMap<String,Integer> payWinners = new HashMap<String, Integer>();
	/**
	 * Re-read from config by checkAutoDraw just before each auto-draw test, so edits to auto-draw
	 * take effect on the next purchase.
	 */
	public boolean autoDraw = false;
	/**
	 * Set only by setupEconomy. onDisable also uses it as a sign that onEnable got past the
	 * economy check.
	 */
	public static Economy econ = null;
	
	/**
	 * Returns true only when the Vault plugin is loaded and a registered Economy provider yields a
	 * non-null instance.
	 */
	private boolean setupEconomy() {
        if (getServer().getPluginManager().getPlugin("Vault") == null) {
            return false;
        }
        RegisteredServiceProvider<Economy> rsp = getServer().getServicesManager().getRegistration(Economy.class);
        if (rsp == null) {
            return false;
        }
        econ = rsp.getProvider();
        return econ != null;
    }
	
	@Override
	public void onEnable(){
		// Without an economy the plugin disables itself and returns before registering the
		// listener or loading any state.
		if (!setupEconomy() ) {
			log.severe(String.format("[%s] - Disabled due to no Vault dependency found!", getDescription().getName()));
			getServer().getPluginManager().disablePlugin(this);
			return;
		}
		log.info("[Lottery] Enabled");
		PluginManager pm = this.getServer().getPluginManager();
		pm.registerEvents(this, this);
		loadAll();
		// Copies the default config values for missing keys and writes the file, so entry-price,
		// currency, draw-amount and auto-draw can be read by commands.
		getConfig().options().copyDefaults(true);
		saveConfig();
	}
	
	@Override
	public void onDisable(){
		log.info("[Lottery] Disabled");
		// without Vault onEnable stopped before loadAll, so the empty maps are not saved over the files
		if(econ != null){ saveAll(); }
	}
	
	/*Serialization*/

	public void saveAll(){
		// All five saves share one try block, so if one throws, the files after it are not written
		// on this call and only a log line records the failure.
		try {
			SLAPI.save(pot, "pot.bin");
			SLAPI.save(entries, "entries.bin");
			SLAPI.save(winners, "winners.bin");
			SLAPI.save(winnersAmount, "winnersAmount.bin");
			SLAPI.save(payWinners, "payWinners.bin");
		} catch (Exception ex) {
			log.info("Failed to save Lottery");
		}
	}
	
	@SuppressWarnings("unchecked")
	public void loadAll(){
		// Loads run in order inside one try block. If one fails, the maps loaded before it are
		// already replaced and the rest keep their current contents, which are empty on first
		// start.
		try {
			entries = (HashMap<Integer, String>) SLAPI.load("entries.bin");
			pot = (HashMap<String, Integer>) SLAPI.load("pot.bin");
			winners = (HashMap<Integer, String>) SLAPI.load("winners.bin");
			winnersAmount = (HashMap<Integer, Integer>) SLAPI.load("winnersAmount.bin");
			payWinners = (HashMap<String, Integer>) SLAPI.load("payWinners.bin");
		} catch (Exception ex) {
			log.info("Failed to load lottery");
		}
		if(!pot.containsKey("pot")){
			pot.put("pot", 0);
		};
	}
	
	/*Serialization end part*/
	
	public boolean onCommand(CommandSender sender, Command cmd, String label, String[] args){
		// Commands from the console or other non-player senders only produce a log line and return
		// true.
		if (sender instanceof Player){
		    Player player = (Player) sender;
		    // Config values are read as strings and parsed with Integer.valueOf where they are
		    // used, so a non-numeric entry-price or draw-amount throws at that point.
		    String price = getConfig().getString("entry-price");
		    String currency = getConfig().getString("currency");
		    String autoDrawAmountS = getConfig().getString("draw-amount");
		    if(cmd.getName().equalsIgnoreCase("lottery")){

		        if(args.length == 0) {
		        	player.sendMessage("=== Lottery ===");
		        	player.sendMessage("/Lottery info");
		        	player.sendMessage("/Lottery price (Checks price per ticket)");
		        	player.sendMessage("/Lottery enter # (# = amount of tickets to purchase)");
		        	player.sendMessage("/Lottery winners (Checks the winners of the last drawing)");
		        	player.sendMessage("/Lottery pot (Checks the current pot)");
		        	if (player.isOp()){
		        		player.sendMessage(ChatColor.RED + "/Lottery draw (Draws 3 winners)");
		        		player.sendMessage(ChatColor.RED + "/Lottery clear (Sets pot to 0 and removed entries)");
		        		return true;
		        	}
		            return true;
		        } else if(args.length == 1) {
		        	if(args[0].equalsIgnoreCase("info")){
		        		player.sendMessage("=== Lottery ===");
		        		player.sendMessage("Lottery is a gambling plugin created by PluginMaker");
		        		player.sendMessage("The current version of this plugin is v" + getDescription().getVersion());
		        		return true;
		        	}
		        	else if(args[0].equalsIgnoreCase("price")){
		        		player.sendMessage("=== Lottery ===");
		        		player.sendMessage("The current price per lottery ticket is valued at " + price + " " + currency);
		        		return true;
		        	}
		        	else if(args[0].equalsIgnoreCase("enter")){
		        		player.sendMessage("=== Lottery ===");
		        		// Buys one ticket. The new pot is computed first but stored only if the
		        		// withdrawal succeeds; with a pot of 100 and a price of 10 it becomes 110.
		        		int currentPot = pot.get("pot");
		        		int newPot = currentPot+Integer.valueOf(price);
		        		EconomyResponse r = econ.withdrawPlayer(player.getName(), Integer.valueOf(price));
        				if(r.transactionSuccess()) {
        					pot.clear();
		        			pot.put("pot", newPot);
				        	entries.put(entries.size(), player.getName());
		        			// The number shown is the size after the put, so it equals the new key
		        			// plus one: the first ticket has key 0 and is announced as 1.
		        			player.sendMessage("You purchased 1 ticket, your lottery number is " + entries.size());
        				} else {
				            sender.sendMessage(String.format("Failed to buy ticket: %s", r.errorMessage));
				        }
		        		// The save and the auto-draw check run whether or not the withdrawal
		        		// succeeded.
		        		saveAll();
		        		checkAutoDraw();
		        		if(autoDraw){
		        			int autoDrawAmount = Integer.valueOf(autoDrawAmountS);
			        		// Because draw empties entries, this fires once each time the ticket
			        		// count reaches draw-amount.
			        		if(entries.size() >= autoDrawAmount){
			        			getServer().broadcastMessage(ChatColor.RED + "[Lottery] Autodraw initiated.");
			        			draw();
			        		}
		        		}
		        		return true;
		        	}
		        	else if(args[0].equalsIgnoreCase("pot")){
		        		int currentPot = pot.get("pot");
		        		player.sendMessage("=== Lottery ===");
		        		player.sendMessage("The current pot is valued at " + currentPot + " " + currency);
		            	return true;
		        	}
		        	else if(args[0].equalsIgnoreCase("winners")){
		        		player.sendMessage("=== Lottery ===");
		        		// The presence of key 1 serves as the marker that at least one draw has
		        		// completed.
		        		if(!winners.containsKey(1)){
		        			player.sendMessage("[Lottery]There were no previous winners.");
		        		}
		        		else{
		        			player.sendMessage("1) " + winners.get(1) + " - " + winnersAmount.get(1) + " " + currency);
		        			player.sendMessage("2) " + winners.get(2) + " - " + winnersAmount.get(2) + " " + currency);
		        			player.sendMessage("3) " + winners.get(3) + " - " + winnersAmount.get(3) + " " + currency);
		        		}
		        		return true;
		        	}
		        	else if(args[0].equalsIgnoreCase("draw")){
		        		// Non-op players get no message, yet the command still returns true.
		        		if (player.isOp()){
		        			player.sendMessage("=== Lottery ===");
		        			getServer().broadcastMessage(ChatColor.RED + "[Lottery] " + sender.getName() + " is drawing the pot..");
		        			draw();
		        		}
		        		return true;
		        	}
		        	else if(args[0].equalsIgnoreCase("clear")){
		        		if (player.isOp()){
		        			player.sendMessage("=== Lottery ===");
	        				player.sendMessage("Pot and entries cleared");
	        				// Clearing refunds nothing and does not call saveAll, so the files
	        				// keep the old pot and entries until the next save.
	        				pot.clear();
		        			pot.put("pot", 0);
		        			entries.clear();
		        		}
		        		return true;
		        	}
		        	// An unknown single argument is accepted silently.
		        	return true;
		        } else if(args.length == 2 && args[0].equalsIgnoreCase("enter")) {
		        	if(isParsableToInt(args[1])){
			        	int ticketAmount = Integer.valueOf(args[1]);
		        		int currentPot = pot.get("pot");
			        	// Cost and new pot are computed as long so they can be range-checked
			        	// before narrowing. With a price of 10 and 300000000 tickets the cost is
			        	// 3000000000, above Integer.MAX_VALUE, so withinRange is false and the
			        	// player is told the amount is invalid.
			        	long totalCost = (long) Integer.valueOf(price) * ticketAmount;
			        	long newPotTotal = currentPot + totalCost;
			        	boolean withinRange = totalCost >= Integer.MIN_VALUE && totalCost <= Integer.MAX_VALUE
			        			&& newPotTotal >= Integer.MIN_VALUE && newPotTotal <= Integer.MAX_VALUE;
			        	// This cast can wrap, but newPot is used only in the branches that require
			        	// withinRange.
			        	int newPot = (int) newPotTotal;
			        	// A count of zero or below fails both branch conditions and reaches the
			        	// invalid-amount message.
			        	if(ticketAmount == 1 && withinRange){
		        			EconomyResponse r = econ.withdrawPlayer(player.getName(), Integer.valueOf(price));
		        			if(r.transactionSuccess()) {
		        				pot.clear();
		        				pot.put("pot", newPot);
			        			entries.put(entries.size(), player.getName());
			        			player.sendMessage("You purchased 1 ticket, your lottery number is " + entries.size());
			        		} else {
					            sender.sendMessage(String.format("Failed to buy ticket: %s", r.errorMessage));
					        }
			        		checkAutoDraw();
			        		if(autoDraw){
			        			int autoDrawAmount = Integer.valueOf(autoDrawAmountS);
				        		if(entries.size() >= autoDrawAmount){
				        			getServer().broadcastMessage(ChatColor.RED + "[Lottery] Autodraw initiated.");
				        			draw();
				        		}
			        		}
			        		
			        		// On this path the save runs after the auto-draw check; draw saves on
			        		// its own when it completes.
			        		saveAll();
			        		return true;
		        		}
		        		else if(ticketAmount > 1 && withinRange){
		        			// The whole cost is withdrawn in one call, so either all the tickets
		        			// are bought or none are.
		        			EconomyResponse r = econ.withdrawPlayer(player.getName(), totalCost);
		        			if(r.transactionSuccess()) {
		        				pot.clear();
		        				pot.put("pot", newPot);
		        				for (int i = 0; i < ticketAmount; i++) { 
		        					entries.put(entries.size(), player.getName());
			        		    }
		        				// With 5 existing entries and 4 tickets bought, the size becomes 9
		        				// and the first number is 9-4+1 = 6, so the range shown is 6 until
		        				// 9.
		        				int firstTicket = ((entries.size()-ticketAmount)+1);
				        		player.sendMessage("You purchased " + ticketAmount + " tickets, your lottery numbers are " + firstTicket + " until " + entries.size());
			        		} else {
					            sender.sendMessage(String.format("Failed to buy ticket: %s", r.errorMessage));
					        }
			        		checkAutoDraw();
			        		if(autoDraw){
			        			int autoDrawAmount = Integer.valueOf(autoDrawAmountS);
				        		if(entries.size() >= autoDrawAmount){
				        			getServer().broadcastMessage(ChatColor.RED + "[Lottery] Autodraw initiated.");
				        			draw();
				        		}
			        		}
			        		
			        		saveAll();
			        		return true;
		        		}
		        		else {
		        			player.sendMessage("That is not a valid amount of tickets");
		        			return true;
		        		}
		        	}
		        	else{
		        		sender.sendMessage(ChatColor.RED + "Please specify the amount of tickets with a number after enter");
		        		sender.sendMessage(ChatColor.RED + "Eg: /Lottery enter 4 (That'll buy you 4 tickets)");
		        		return true;
		        	}
		        }
		        return true;
		    }
		    // Returning false for other command names lets Bukkit show the command's usage text.
		    return false; 
		}
		else {
			log.info("[Lottery] Please log in to use commands for this plugin.");
		}
		return true; 
	}
	
	/**
	 * Needs at least three entries. It announces three distinct winning numbers, pays or records
	 * their prizes, stores them as the last winners, then empties the pot and entries and saves.
	 */
	public void draw(){
		String currency = getConfig().getString("currency");
		if(entries.size() >= 3){
   			// entry keys start at 0, announced ticket numbers start at 1
   			int winner1 = random.nextInt(entries.size());
   			int winner2 = random.nextInt(entries.size());
   			int winner3 = random.nextInt(entries.size());
   			// If any two picks coincide, draw calls itself to pick all three again; each retry is
   			// one more nested call.
   			if(winner1 != winner2 && winner1 != winner3 && winner2 != winner3){
	   			getServer().broadcastMessage(ChatColor.RED + "[Lottery] The winning numbers are " + (winner1 + 1) + ", " + (winner2 + 1) + " and " + (winner3 + 1));
	   			int thePot = pot.get("pot");
	   			// Integer division truncates: a pot of 100 gives 50, 33 and 16, a total of 99, and
	   			// the pot is reset to 0 afterwards.
	   			int prize1 = thePot/2;
	   			int prize2 = thePot/3;
	   			int prize3 = thePot/6;
	   			getServer().broadcastMessage(ChatColor.RED + "[Lottery] " + entries.get(winner1) + " won " + prize1 + " " + currency);
	   			getServer().broadcastMessage(ChatColor.RED + "[Lottery] " + entries.get(winner2) + " won " + prize2 + " " + currency);
	   			getServer().broadcastMessage(ChatColor.RED + "[Lottery] " + entries.get(winner3) + " won " + prize3 + " " + currency);
	   			// A non-null exact-name lookup means the winner is online and is paid now. A
	   			// failed deposit is only logged and is not added to payWinners.
	   			if(getServer().getPlayerExact(entries.get(winner1)) != null){
	   				EconomyResponse r = econ.depositPlayer(entries.get(winner1), prize1);
    				if(r.transactionSuccess()) {
    					log.info("[Lottery]" + entries.get(winner1) + " recieved " + prize1 + " " + currency + " for winning the lottery!");
    				} else {
			            log.info(String.format("Failed to send reward (" + prize1 + ") to winner " + entries.get(winner1) + ": %s", r.errorMessage));
			        }
   				} else{
   					// An offline winner's prize is added to any amount they are already owed from
   					// earlier draws.
   					if(payWinners.containsKey(entries.get(winner1))){
   						int prevReward = payWinners.get(entries.get(winner1));
   						payWinners.put(entries.get(winner1), (prize1+prevReward));
   					} else {
   						payWinners.put(entries.get(winner1), prize1);
   					}
   				}
	   			if(getServer().getPlayerExact(entries.get(winner2)) != null){
	   				EconomyResponse r = econ.depositPlayer(entries.get(winner2), prize2);
    				if(r.transactionSuccess()) {
    					log.info("[Lottery]" + entries.get(winner2) + " recieved " + prize2 + " " + currency + " for winning the lottery!");
    				} else {
			            log.info(String.format("Failed to send reward (" + prize2 + ") to winner " + entries.get(winner2) + ": %s", r.errorMessage));
			        }
   				}  else{
   					if(payWinners.containsKey(entries.get(winner2))){
   						int prevReward = payWinners.get(entries.get(winner2));
   						payWinners.put(entries.get(winner2), (prize2+prevReward));
   					} else {
   						payWinners.put(entries.get(winner2), prize2);
   					}
   				}
	   			if(getServer().getPlayerExact(entries.get(winner3)) != null){
	   				EconomyResponse r = econ.depositPlayer(entries.get(winner3), prize3);
    				if(r.transactionSuccess()) {
    					log.info("[Lottery]" + entries.get(winner3) + " recieved " + prize3 + " " + currency + " for winning the lottery!");
    				} else {
			            log.info(String.format("Failed to send reward (" + prize3 + ") to winner " + entries.get(winner3) + ": %s", r.errorMessage));
			        }
   				} else{
   					if(payWinners.containsKey(entries.get(winner3))){
   						int prevReward = payWinners.get(entries.get(winner3));
   						payWinners.put(entries.get(winner3), (prize3+prevReward));
   					} else {
   						payWinners.put(entries.get(winner3), prize3);
   					}
   				}
	   			winners.put(1, entries.get(winner1));
	   			winners.put(2, entries.get(winner2));
	   			winners.put(3, entries.get(winner3));
	   			winnersAmount.put(1, prize1);
	   			winnersAmount.put(2, prize2);
	   			winnersAmount.put(3, prize3);
	   			// Resetting here starts the next round with a pot of 0 and ticket keys from 0
	   			// again.
	   			pot.clear();
	   			pot.put("pot", 0);
	   			entries.clear();
	   			saveAll();
   			} else{
   				draw();
   			}
		} else { 
			getServer().broadcastMessage("[Lottery] There should be at least 3 tickets sold to draw it!");
		}
	}

	/**
	 * Accepts only strings that Integer.parseInt takes, so values beyond the int range are
	 * rejected as well as non-numbers.
	 */
	public boolean isParsableToInt(String i){
       try{
               Integer.parseInt(i);
               return true;
       } catch(NumberFormatException nfe){
               return false;
       }
	}
	
	public void checkAutoDraw(){
		String autoDrawS = getConfig().getString("auto-draw");
		// The test is a lowercased substring check, so "True" or "TRUE" enables it; a value
		// containing both words counts as true because that branch is tested first.
		if(autoDrawS.toLowerCase().contains("true")){
			autoDraw = true;
		}
		else if(autoDrawS.toLowerCase().contains("false")){
			autoDraw = false;
		}
		else{
			log.info("[Lottery] auto-draw config does not contain the correct value [True/False], off by default.");
			autoDraw = false;
		}
	}
	
	@EventHandler
	public void onPlayerJoin(PlayerJoinEvent event){
		Player player = event.getPlayer();
		String currency = getConfig().getString("currency");
		// The full owed amount is deposited. The entry is removed only on success, so a failed
		// deposit is tried again on the next join. This removal is not saved until the next
		// saveAll.
		if(payWinners.containsKey(player.getName())){
			EconomyResponse r = econ.depositPlayer(player.getName(), payWinners.get(player.getName()));
			if(r.transactionSuccess()) {
				getServer().broadcastMessage("[Lottery] " + player.getName() + " claimed the lottery prize of " + payWinners.get(player.getName()) + " " + currency);
				payWinners.remove(player.getName());
			} else {
	            log.info(String.format("Failed to send reward (" + payWinners.get(player.getName()) + ") to winner " + player.getName() + ": %s", r.errorMessage));
	        }
		}
	}
}
