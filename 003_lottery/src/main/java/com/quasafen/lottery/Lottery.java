/*
 * Runs a lottery for a Bukkit server, taking ticket money through a Vault economy, drawing three
 * different ticket numbers and paying prizes to winners, holding the prizes of offline winners
 * until they join. All state lives in five static maps: ticket numbers to names, the single pot
 * total, the last draw's names and amounts by place 1 to 3, and owed prizes by name. onEnable must
 * find the economy before loadAll fills the maps from files. Commands and draw change the maps and
 * call saveAll, and the join handler pays out owed prizes.
 */
package com.quasafen.lottery;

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

public class Lottery extends JavaPlugin implements Listener {
	private static final Logger log = Logger.getLogger("Minecraft");
	/**
	 * Ticket numbers run from 1 to size() without gaps, because each new ticket takes size()+1 and
	 * the map is only ever cleared whole; draw depends on this when it looks up random numbers.
	 */
	static HashMap<Integer, String> entries = new HashMap<Integer, String>();
	/**
	 * Holds one key, "pot", with the running total of ticket money not yet drawn.
	 */
	static HashMap<String, Integer> pot = new HashMap<String, Integer>();
	static HashMap<Integer, String> winners = new HashMap<Integer, String>();
	static HashMap<Integer, Integer> winnersAmount = new HashMap<Integer, Integer>();
	/**
	 * Prizes owed to winners who were offline at draw time, keyed by player name and summed across
	 * draws.
	 */
	static HashMap<String,Integer> payWinners = new HashMap<String,Integer>();
	/**
	 * Refreshed from the config by checkAutoDraw before each read in onCommand.
	 */
	public boolean autoDraw = false;
    /**
     * Set by setupEconomy; it stays null when Vault or an economy provider is missing, which
     * onDisable checks.
     */
    public static Economy econ = null;
	
    /**
     * Returns true only when the Vault plugin is loaded and a registered Economy provider yields a
     * non-null service.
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
    
	/**
	 * Economy setup comes first so that a server without Vault stops here, before listeners are
	 * registered or files are read.
	 */
	public void onEnable() {
		if (!setupEconomy() ) {
            log.severe(String.format("[%s] - Disabled due to no Vault dependency found!", getDescription().getName()));
            getServer().getPluginManager().disablePlugin(this);
            return;
        }
		log.info("[Lottery] Enabled");
		PluginManager pm = this.getServer().getPluginManager();
		pm.registerEvents(this, this);
		loadAll();
	    // Copies default keys into the saved config, so the getString calls in the command and
	    // draw code find values on a first start.
	    getConfig().options().copyDefaults(true);
	    saveConfig();
	}
	
	public void onDisable() {
		log.info("[Lottery] Disabled");
		// without Vault onEnable stopped before loadAll, so the empty maps are not saved over the files
		if (econ != null) { saveAll(); }
	}
	
	/**
	 * Each map goes to its own file; an exception stops the remaining writes and is only logged.
	 */
	public void saveAll() {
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
	public void loadAll() {
		try {
			entries = (HashMap<Integer, String>) SLAPI.load("entries.bin");
			pot = (HashMap<String, Integer>) SLAPI.load("pot.bin");
			winners = (HashMap<Integer, String>) SLAPI.load("winners.bin");
			winnersAmount = (HashMap<Integer, Integer>) SLAPI.load("winnersAmount.bin");
			payWinners = (HashMap<String, Integer>) SLAPI.load("payWinners.bin");
		} catch (Exception ex) {
			log.info("Failed to load lottery");
		}
		// Seeding "pot" with 0 keeps later pot.get("pot") unboxing from failing on a first
		// start, when there is nothing to load. If a load throws partway, the maps assigned
		// before the failure keep their loaded values and the rest stay as they were.
		if (!pot.containsKey("pot")) {
			pot.put("pot", 0);
		}
	}
	
	@SuppressWarnings("deprecation")
	public boolean onCommand(CommandSender sender, Command cmd, String label, String[] args) {
		if (sender instanceof Player) {
		Player player = (Player) sender;
		// The price stays a string and is parsed with Integer.valueOf at each use, so a
		// non-numeric entry-price throws at the point of purchase.
		String price = getConfig().getString("entry-price");
		String currency = getConfig().getString("currency");
		String autoDrawAmountS = getConfig().getString("draw-amount");
		String prefix = getConfig().getString("prefix");
		String pricecommand = getConfig().getString("pricecommand");
		String purchase1pre = getConfig().getString("purchase1pre");
		String purchase1after = getConfig().getString("purchase1after");
		String purchasemultiple1 = getConfig().getString("purchasemultiple1");
		String purchasemultiple2 = getConfig().getString("purchasemultiple2");
		String purchasemultiple3 = getConfig().getString("purchasemultiple3");
		String purchasemultiple4 = getConfig().getString("purchasemultiple4");
		String autodrawmessage = getConfig().getString("autodrawmessage");
		String buyfail = getConfig().getString("buyfail");
		if (cmd.getName().equalsIgnoreCase("lottery")) {
			if (args.length == 0) {
				player.sendMessage("=== "+prefix+" ===");
				player.sendMessage("/Lottery info");
				player.sendMessage("/Lottery price (Checks price per ticket)");
				player.sendMessage("/Lottery enter # (# = amount of tickets to purchase)");
				player.sendMessage("/Lottery winners (Checks the winners of the last drawing)");
				player.sendMessage("/Lottery pot (Checks the current pot)");
					// Operators see the two extra admin commands, listed in red.
					if (player.isOp()) {
						player.sendMessage(ChatColor.RED+"/Lottery draw (Draws 3 winners)");
						player.sendMessage(ChatColor.RED+"/Lottery clear (Sets pot to 0 and removed entries)");
						return true;
						}
				return true;
			}
			if (args.length == 1) {
				if (args[0].equalsIgnoreCase("info")) {
					player.sendMessage("=== "+prefix+" ===");
					player.sendMessage("Lottery is a gambling plugin created by ExampleAuthor");
					player.sendMessage("The current version of this plugin is v"+this.getDescription().getVersion());
					return true;
				}
				if (args[0].equalsIgnoreCase("price")) {
					player.sendMessage("=== "+prefix+" ===");
					player.sendMessage(pricecommand+" "+price+" "+currency);
					return true;
				}
				// Buys one ticket; the new pot is worked out before the withdrawal but stored only
				// when the withdrawal succeeds.
				if (args[0].equalsIgnoreCase("enter")) {
					player.sendMessage("=== "+prefix+" ===");
					int currentPot = pot.get("pot");
					int newPot = (currentPot+Integer.valueOf(price));
				    EconomyResponse r = econ.withdrawPlayer(player.getName(), Integer.valueOf(price));
				    if(r.transactionSuccess()) {
				    	pot.clear();
				    	pot.put("pot", newPot);
				    	// With 4 tickets already sold, this ticket becomes number 5, and that
				    	// number is shown to the buyer.
				    	entries.put(entries.size()+1, player.getName());
				    	player.sendMessage(purchase1pre+" "+entries.size()+" "+purchase1after);
				    } else {
				        sender.sendMessage(String.format(buyfail+": %s", r.errorMessage));
				    }
					// Saves before the auto-draw check; draw saves again itself after it resets
					// the maps.
					saveAll();
					checkAutoDraw();
					if (autoDraw) {
						int autoDrawAmount = Integer.valueOf(autoDrawAmountS);
						// With draw-amount at 10, the purchase that brings the ticket count to 10
						// or more starts a draw at once.
						if (entries.size() >= autoDrawAmount) {
							getServer().broadcastMessage(ChatColor.RED+"["+prefix+"] Autodraw initiated.");
							draw();
							}
						}
					return true;
				}
				if(args[0].equalsIgnoreCase("pot")) {
					int currentPot = pot.get("pot");
					player.sendMessage("=== "+prefix+" ===");
					player.sendMessage("The current pot is valued at "+currentPot+" "+currency);
					return true;
				}
				if(args[0].equalsIgnoreCase("winners")) {
					player.sendMessage("=== "+prefix+" ===");
					// No entry under place 1 means no draw has finished since the winner file was
					// first created.
					if (winners.containsKey(1) == false) {
						player.sendMessage("["+prefix+"]There were no previous winners.");
					} else {
						player.sendMessage("1) "+winners.get(1)+" - "+winnersAmount.get(1)+" "+currency);
						player.sendMessage("2) "+winners.get(2)+" - "+winnersAmount.get(2)+" "+currency);
						player.sendMessage("3) "+winners.get(3)+" - "+winnersAmount.get(3)+" "+currency);
					}
					return true;
				}
				// Non-operators get no reply, and true is still returned.
				if (args[0].equalsIgnoreCase("draw")) {
					if (player.isOp()) {
						player.sendMessage("=== "+prefix+" ===");
						getServer().broadcastMessage(ChatColor.RED+"["+prefix+"] " + sender.getName()+" is drawing the pot..");
						draw();
					}
					return true;
				}
				// Resets the pot and tickets only; the last winners and any owed prizes are kept.
				if (args[0].equalsIgnoreCase("clear")) {
					if (player.isOp()) {
						player.sendMessage("=== "+prefix+" ===");
						player.sendMessage("Pot and entries cleared");
						pot.clear();
						pot.put("pot", 0);
						entries.clear();
					}
					return true;
				}
				// Any other single argument is silently accepted.
				return true;
			}
			if (args.length == 2) {
				if (args[0].equalsIgnoreCase("enter")) {
					if ( !isParsableToInt(args[1]) ) {
						sender.sendMessage(ChatColor.RED+"Please specify the amount of tickets with a number after enter");
						sender.sendMessage(ChatColor.RED+"Eg: /Lottery enter 4 (That'll buy you 4 tickets)");
						return true;
					} else {
						int ticketAmount = Integer.valueOf(args[1]);
						int currentPot = pot.get("pot");
						// The product is computed in long so overflow can be detected; price 100
						// times 30,000,000 tickets is 3,000,000,000, above Integer.MAX_VALUE of
						// 2,147,483,647, so it is rejected below.
						long totalPrice = (long) Integer.valueOf(price) * ticketAmount;
						long newPotTotal = currentPot + totalPrice;
						if (totalPrice > Integer.MAX_VALUE || totalPrice < Integer.MIN_VALUE
								|| newPotTotal > Integer.MAX_VALUE || newPotTotal < Integer.MIN_VALUE) {
							player.sendMessage("That is not a valid amount of tickets");
							return true;
						}
						int newPot = (int) newPotTotal;
						// One ticket follows the same steps as the bare enter command, but saves
						// after the auto-draw check.
						if (ticketAmount == 1 ) {
							EconomyResponse r = econ.withdrawPlayer(player.getName(), Integer.valueOf(price));
						    if(r.transactionSuccess()) {
						    	pot.clear();
						    	pot.put("pot", newPot);
						    	entries.put(entries.size()+1, player.getName());
						    	player.sendMessage(purchase1pre+" "+entries.size()+" "+purchase1after);
						    } else {
						        sender.sendMessage(String.format(buyfail+": %s", r.errorMessage));
						    }
							checkAutoDraw();
							if (autoDraw) {
								int autoDrawAmount = Integer.valueOf(autoDrawAmountS);
								if (entries.size() >= autoDrawAmount) {
									getServer().broadcastMessage(ChatColor.RED+"["+prefix+"] "+autodrawmessage);
									draw();
								}
							}
							saveAll();
							return true;
						} else if (ticketAmount > 1) {
							// The withdrawn total fits in an int because the range check above has
							// passed.
							EconomyResponse r = econ.withdrawPlayer(player.getName(), (Integer.valueOf(price)*ticketAmount));
						    if(r.transactionSuccess()) {
						    	pot.clear();
						    	pot.put("pot", newPot);
						        for(int i=0;i < ticketAmount;i++){
						        	entries.put(entries.size()+1, player.getName());
						        }
								// With 5 tickets before and 3 bought, size is 8, so firstTicket is
								// 8 - 3 + 1 = 6 and the buyer holds numbers 6 to 8.
								int firstTicket = entries.size()-ticketAmount+1;
								player.sendMessage(purchasemultiple1+" "+ticketAmount+" "+purchasemultiple2+" "+firstTicket+" "+purchasemultiple3+" "+entries.size()+" "+purchasemultiple4);
						    } else {
						        sender.sendMessage(String.format(buyfail+": %s", r.errorMessage));
						    }
							checkAutoDraw();
							if (autoDraw) {
								int autoDrawAmount = Integer.valueOf(autoDrawAmountS);
								if (entries.size() >= autoDrawAmount) {
									getServer().broadcastMessage(ChatColor.RED+"["+prefix+"] "+autodrawmessage);
									draw();
								}
							}
							saveAll();
							return true;
						} else {
							player.sendMessage("That is not a valid amount of tickets");
							return true;
						}
					}
				}
				return true;
			}
			// Any other number of arguments is accepted with no reply.
			return true;
		}
		return false;
	} else {
		String prefix = getConfig().getString("prefix");
		log.info("["+prefix+"] Please log in to use commands for this plugin.");
		return true;
        }
	}
	
	/**
	 * Picks three ticket numbers; if any two match, it calls itself again for a fresh set of
	 * three. It repeats until all three differ, and only then pays out and resets.
	 */
	public void draw() {
		String currency = getConfig().getString("currency");
		String prefix = getConfig().getString("prefix");
		if (entries.size() >= 3) {
			// Math.random() is in [0, 1), so with 5 tickets a roll of 0.99 gives 0.99 * 5 + 1 =
			// 5.95, truncated to 5, and every result falls from 1 to 5.
			int winner1 = (int) (Math.random()*entries.size()+1);
			int winner2 = (int) (Math.random()*entries.size()+1);
			int winner3 = (int) (Math.random()*entries.size()+1);
		if (winner1 != winner2) {
			if (winner1 != winner3) {
				if (winner2 != winner3) {
					getServer().broadcastMessage(ChatColor.RED+"["+prefix+"] The winning numbers are "+winner1+", "+winner2+" and "+winner3);
					int thePot = pot.get("pot");
					// Shares are a half, a third and a sixth, using integer division: a pot of 100
					// gives 50, 33 and 16.
					int prize1 = (thePot/2);
					int prize2 = (thePot/3);
					int prize3 = (thePot/6);
					getServer().broadcastMessage(ChatColor.RED+"["+prefix+"] "+entries.get(winner1)+" won "+prize1+" "+currency);
					getServer().broadcastMessage(ChatColor.RED+"["+prefix+"] "+entries.get(winner2)+" won "+prize2+" "+currency);
					getServer().broadcastMessage(ChatColor.RED+"["+prefix+"] "+entries.get(winner3)+" won "+prize3+" "+currency);
					// A non-null result means the winner is online and is paid now; otherwise the
					// prize is added to what they are already owed, so 20 owed plus a 16 win
					// becomes 36.
					if (getServer().getPlayerExact(entries.get(winner1)) != null) {
						EconomyResponse r = econ.depositPlayer(entries.get(winner1), prize1);
						if(r.transactionSuccess()) {
							log.info("["+prefix+"]"+entries.get(winner1)+" recieved "+prize1+" "+currency+" for winning the lottery!");
						} else {
							log.info(String.format("Failed to send reward ("+prize1+") to winner "+entries.get(winner1)+": %s", r.errorMessage));
						}
					} else {
						if (payWinners.containsKey(entries.get(winner1))) {
							int prevReward = payWinners.get(entries.get(winner1));
							payWinners.put(entries.get(winner1), prize1+prevReward);
						} else {
							payWinners.put(entries.get(winner1), prize1);
						}
					}
					if (getServer().getPlayerExact(entries.get(winner2)) != null) {
						EconomyResponse r = econ.depositPlayer(entries.get(winner2), prize2);
						if(r.transactionSuccess()) {
							log.info("["+prefix+"]"+entries.get(winner2)+" recieved "+prize2+" "+currency+" for winning the lottery!");
						} else {
							log.info(String.format("Failed to send reward ("+prize2+") to winner "+entries.get(winner2)+": %s", r.errorMessage));
						}
					} else {
						if (payWinners.containsKey(entries.get(winner2))) {
							int prevReward = payWinners.get(entries.get(winner2));
							payWinners.put(entries.get(winner2), prize2+prevReward);
						} else {
							payWinners.put(entries.get(winner2), prize2);
						}	
					}
					if (getServer().getPlayerExact(entries.get(winner3)) != null) {
						EconomyResponse r = econ.depositPlayer(entries.get(winner3), prize3);
						if(r.transactionSuccess()) {
							log.info("["+prefix+"]"+entries.get(winner3)+" recieved "+prize3+" "+currency+" for winning the lottery!");
						} else {
							log.info(String.format("Failed to send reward ("+prize3+") to winner "+entries.get(winner3)+": %s", r.errorMessage));
						}
					} else {
						if (payWinners.containsKey(entries.get(winner3))) {
							int prevReward = payWinners.get(entries.get(winner3));
							payWinners.put(entries.get(winner3), prize3+prevReward);
						} else {
							payWinners.put(entries.get(winner3), prize3);
						}	
					}
					// Overwrites the previous draw's places, which the winners command shows.
					winners.put(1, entries.get(winner1));
					winners.put(2, entries.get(winner2));
					winners.put(3, entries.get(winner3));
					winnersAmount.put(1, prize1);
					winnersAmount.put(2, prize2);
					winnersAmount.put(3, prize3);
					// Pot and tickets reset only after all three prizes are paid or recorded, and
					// saveAll then writes everything, including new owed prizes.
					pot.clear();
					pot.put("pot", 0);
					entries.clear();
					saveAll();
	        }else {
				    	  // Each retry reads the config again and rolls three new numbers against
				    	  // the same tickets.
				    	  draw();
	        }
	        }else {
			    	draw();
	        }
	        }else {
	        	draw();
	        }
		} else {
			// With fewer than 3 tickets nothing changes, and everyone on the server is told why.
			getServer().broadcastMessage("["+prefix+"] There should be at least 3 tickets sold to draw it!");
		}
	}
	
	/**
	 * Returns whether Integer.parseInt accepts the text: "12" passes, while "1.5" and "3000000000"
	 * fail, the latter being outside the int range.
	 */
	public boolean isParsableToInt(String i) {
		try {
		    Integer.parseInt(i);
		} catch(NumberFormatException nfe) {
		    return false;
		}
			  return true;
	}
	
	/**
	 * The match is a case-insensitive substring test, and "true" is checked first; a value
	 * containing neither word sets the flag off and logs a note.
	 */
	public void checkAutoDraw() {
		String prefix = getConfig().getString("prefix");
		String autoDrawS = getConfig().getString("auto-draw");
		if (autoDrawS.toLowerCase().contains("true")) {
			autoDraw = true;
		}else if (autoDrawS.toLowerCase().contains("false")) {
			autoDraw = false;
		}else {
			log.info("["+prefix+"] auto-draw config does not contain the correct value [True/False], off by default.");
			autoDraw = false;
		}
	}
	
	/**
	 * Pays a joining player everything they are owed in one deposit. The debt is removed only
	 * after a successful deposit, so a failed one is tried again on their next join. The removal
	 * reaches the saved file at the next saveAll.
	 */
	@EventHandler
	public void onPlayerJoin(PlayerJoinEvent event) {
	    Player player = event.getPlayer();
	    String prefix = getConfig().getString("prefix");
	    String currency = getConfig().getString("currency");
	    if (payWinners.containsKey(player.getName())) {
			EconomyResponse r = econ.depositPlayer(player.getName(), payWinners.get(player.getName()));
			if(r.transactionSuccess()) {
				getServer().broadcastMessage("["+prefix+"] "+player.getName()+" claimed the lottery prize of "+payWinners.get(player.getName())+" "+currency);
				payWinners.remove(player.getName());
			} else {
				log.info(String.format("Failed to send reward ("+payWinners.get(player.getName())+") to winner "+player.getName()+": %s", r.errorMessage));
			}
	    }
	}
}
