/*
 * Runs each lottery version's jar as a separate java process under the console host, types player
 * and console lines on its standard input and asserts on everything it printed. start builds the
 * command and runs it in a temp folder that is new for each test, so plugins/Lottery/config.yml
 * written by config, and whatever the plug-in saves there, carry over between the several starts
 * within one test but never between tests. told, all, pots and balance pull messages, pot values
 * and balances out of the captured text; tests that check persistence simply call start again in
 * the same folder.
 */
package com.quasafen.lottery;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.junit.jupiter.params.Parameter;
import org.junit.jupiter.params.ParameterizedClass;
import org.junit.jupiter.params.provider.ValueSource;

/**
 * Every test runs against each version's jar, started by the stand-in server as the README
 * starts it, in an empty working folder of its own.
 */
@ParameterizedClass
@ValueSource(strings = {"001_lottery", "002_lottery", "003_lottery"})
class LotteryTest {
	// The build must pass -Droot as the project root, since the host jar and every version's jar
	// are resolved under it; without the property, Path.of gets null and class setup fails.
	private static final Path ROOT = Path.of(System.getProperty("root"));
	/** Three players buy one ticket each at the default price of 100; admin is an operator. */
	private static final List<String> THREE_TICKETS = List.of("op admin", "join admin", "join p1", "join p2", "join p3",
			"give p1 100", "give p2 100", "give p3 100", "p1 /lottery enter", "p2 /lottery enter", "p3 /lottery enter");

	// Receives each ValueSource string in turn and names both the module folder and its jar, e.g.
	// 002_lottery/target/002_lottery.jar.
	@Parameter
	String folder;

	@TempDir
	Path dir;

	private String server(String... lines) throws Exception {
		return start(List.of(), List.of(lines));
	}

	// The three-ticket setup lines run first, then the given lines, all in one server run.
	private String afterThreeTickets(String... lines) throws Exception {
		return start(List.of(), Stream.concat(THREE_TICKETS.stream(), Stream.of(lines)).toList());
	}

	/** Types the lines on the server's console, then ends its input, and returns all it printed. */
	private String start(List<String> options, List<String> lines) throws Exception {
		// Uses the java binary of the JDK running the tests, so the child runs on the same Java
		// version.
		List<String> command = new ArrayList<>(List.of(Path.of(System.getProperty("java.home"), "bin", "java").toString(),
				"-jar", ROOT.resolve("stubs/target/stubs.jar").toString()));
		command.addAll(options);
		command.add(ROOT.resolve(folder + "/target/" + folder + ".jar").toString());
		// Merging the error stream puts log lines, which java.util.logging writes to standard
		// error by default, in the same text and order as the players' messages.
		Process process = new ProcessBuilder(command).directory(dir.toFile()).redirectErrorStream(true).start();
		// Closing the stream ends the host's input, so its read loop stops, the plug-in is
		// disabled and the process can exit; the final newline completes the last line.
		try (OutputStream in = process.getOutputStream()) {
			in.write(String.join("\n", lines).concat("\n").getBytes(StandardCharsets.UTF_8));
		}
		// Output is read to the end before waitFor so the child never blocks on a full pipe; the
		// exit code must then be 0, with the output shown on failure.
		String out = new String(process.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
		assertEquals(0, process.waitFor(), out);
		return out;
	}

	// Must run before start; keys the file lacks fall back to the jar's own config.yml.
	private void config(String yaml) throws Exception {
		Files.createDirectories(dir.resolve("plugins/Lottery"));
		Files.writeString(dir.resolve("plugins/Lottery/config.yml"), yaml);
	}

	// Keeps, in order, only the lines the host printed for that sender's sendMessage.
	private static List<String> told(String out, String name) {
		return out.lines().filter(line -> line.startsWith("[to " + name + "] "))
				.map(line -> line.substring(name.length() + 5)).toList();
	}

	// Collects capture group 1 of every match in the order the matches appear.
	private static List<String> all(String regex, String out) {
		List<String> found = new ArrayList<>();
		for (Matcher m = Pattern.compile(regex).matcher(out); m.find();) {
			found.add(m.group(1));
		}
		return found;
	}

	// Values are parsed as int, so a printed pot above 2147483647 would fail here; 2000000400
	// still fits.
	private static List<Integer> pots(String out) {
		return all("The current pot is valued at (\\d+) ", out).stream().map(Integer::valueOf).toList();
	}

	// (?m) makes ^ and $ match at each line, and the last match wins, so "p1 has 50.0" printed
	// after "p1 has 150.0" gives 50.0; with no balance line at all, get(-1) throws.
	private static double balance(String out, String name) {
		List<String> balances = all("(?m)^" + name + " has (\\S+)$", out);
		return Double.parseDouble(balances.get(balances.size() - 1));
	}

	@Test
	void startsWithVaultAndDisablesItselfWithout() throws Exception {
		// First run, with Vault: the plug-in must save its config with the default price; the
		// third run sees the pot of 100 left by this one, so the run without Vault in between must
		// not reset it.
		assertTrue(server("join p1", "give p1 100", "p1 /lottery enter").contains("[Lottery] Enabled"));
		assertTrue(Files.readString(dir.resolve("plugins/Lottery/config.yml")).contains("entry-price: 100"));
		String out = start(List.of("--no-vault"), List.of("join p1", "p1 /lottery"));
		assertTrue(out.contains("Disabled due to no Vault dependency found!"));
		assertTrue(told(out, "p1").get(0).contains("disabled"));
		assertEquals(List.of(100), pots(server("join p1", "p1 /lottery pot")));
	}

	@Test
	void helpShowsDrawAndClearToOperatorsOnly() throws Exception {
		String out = server("op admin", "join admin", "join p1", "p1 /lottery", "admin /lottery");
		List<String> operator = told(out, "admin");
		// An operator gets 8 help lines, with draw and clear as the 7th and 8th.
		assertEquals(8, operator.size());
		assertTrue(operator.get(6).contains("/Lottery draw") && operator.get(7).contains("/Lottery clear"));
	}

	@Test
	void infoTellsThisVersion() throws Exception {
		// The expected version is read from the module's own plugin.yml, taking the text after the
		// 9-character "version: " prefix.
		String version = Files.readAllLines(ROOT.resolve(folder + "/src/main/resources/plugin.yml")).stream()
				.filter(line -> line.startsWith("version: ")).findFirst().orElseThrow().substring(9);
		assertTrue(server("join p1", "p1 /lottery info").contains("version of this plugin is v" + version));
	}

	@Test
	void priceComesFromTheConfigAndIsCharged() throws Exception {
		config("entry-price: 7\n");
		String out = server("join p1", "give p1 10", "p1 /lottery price", "p1 /lottery enter", "balance p1");
		assertTrue(out.contains("valued at 7 Dollars"));
		// 10 given minus a price of 7 leaves 3.
		assertEquals(3, balance(out, "p1"));
	}

	@Test
	void enterBuysOneTicketOnlyWhenThePlayerCanPay() throws Exception {
		// From 150, the first ticket costs 100 and leaves 50, too little for a second, so the pot
		// holds a single ticket of 100.
		String out = server("join p1", "give p1 150", "p1 /lottery enter", "p1 /lottery enter", "balance p1", "p1 /lottery pot");
		assertTrue(out.contains("your lottery number is 1"));
		assertTrue(out.toLowerCase().contains("failed to buy ticket"));
		assertEquals(50, balance(out, "p1"));
		assertEquals(List.of(100), pots(out));
	}

	@Test
	void enterNumberBuysThatManyAndRefusesBadAmounts() throws Exception {
		// From 1000, one ticket then three (numbers 2 to 4) cost 400, leaving 600; the 0,
		// negative, non-numeric and huge amounts must all be refused without charging.
		String out = server("join p1", "give p1 1000", "p1 /lottery enter 1", "p1 /lottery enter 3", "p1 /lottery enter 0",
				"p1 /lottery enter -2", "p1 /lottery enter abc", "p1 /lottery enter 30000000", "balance p1", "p1 /lottery pot");
		assertTrue(out.contains("your lottery number is 1"));
		assertTrue(Pattern.compile("3 tickets\\D+2\\D+4\\b").matcher(out).find(), out);
		assertEquals(600, balance(out, "p1"));
		assertEquals(List.of(400), pots(out));
		// The pot of 400 is kept from the run above; a second ticket at this price would take it past int range.
		config("entry-price: 2000000000\n");
		out = server("join p1", "give p1 4000000000", "p1 /lottery enter 1", "p1 /lottery enter 1", "balance p1", "p1 /lottery pot");
		// From 4e9, only the first ticket at 2e9 is bought, leaving 2e9, and the pot becomes 400 +
		// 2000000000 = 2000000400.
		assertEquals(2e9, balance(out, "p1"));
		assertEquals(List.of(2000000400), pots(out));
	}

	@Test
	void potStartsAtZero() throws Exception {
		assertEquals(List.of(0), pots(server("join p1", "p1 /lottery pot")));
	}

	@Test
	void winnersListsTheLastDraw() throws Exception {
		// Before any draw, no winners are listed; after the draw of a pot of 300, the three places
		// get 150, 100 and 50.
		String out = afterThreeTickets("p1 /lottery winners", "admin /lottery draw", "p1 /lottery winners");
		assertTrue(out.contains("There were no previous winners."));
		assertTrue(Pattern.compile("1\\) p\\d - 150 Dollars\n.*2\\) p\\d - 100 Dollars\n.*3\\) p\\d - 50 Dollars").matcher(out).find());
	}

	@Test
	void drawPaysThreeDistinctTicketsAndResets() throws Exception {
		// The first admin draw has only two tickets and is refused, and p1 is no operator, so only
		// the last admin draw may happen; it must leave the pot at 0 and restart ticket numbers at
		// 1.
		String out = server("op admin", "join admin", "join p1", "join p2", "join p3", "give p1 100", "give p2 100", "give p3 100",
				"give admin 100", "p1 /lottery enter", "p2 /lottery enter", "admin /lottery draw", "p3 /lottery enter",
				"p1 /lottery draw", "admin /lottery draw", "balance p1", "balance p2", "balance p3", "p1 /lottery pot",
				"admin /lottery enter");
		assertTrue(out.contains("There should be at least 3 tickets sold to draw it!"));
		List<String> numbers = all("The winning numbers are (\\d+, \\d+ and \\d+)", out);
		// Splitting on ", " and " and " turns each match into a set of numbers; a single set {1,
		// 2, 3} means exactly one draw, covering all three tickets.
		assertEquals(List.of(Set.of("1", "2", "3")), numbers.stream().map(n -> Set.of(n.split(",? (and )?"))).toList());
		// Each player spent the 100 given, so the final balances equal the prizes won.
		assertEquals(Set.of(150.0, 100.0, 50.0), Stream.of("p1", "p2", "p3").map(p -> balance(out, p)).collect(Collectors.toSet()));
		assertEquals(List.of(0), pots(out));
		assertTrue(out.contains("your lottery number is 1"));
	}

	@Test
	void offlineWinnerIsPaidTheSumOnJoin() throws Exception {
		// All three tickets are p1's, so the whole pot of 300 is owed while p1 is offline (balance
		// 0.0) and paid when the join event fires.
		String out = server("op admin", "join admin", "join p1", "give p1 300", "p1 /lottery enter 3", "quit p1",
				"admin /lottery draw", "balance p1", "join p1", "balance p1");
		assertTrue(out.contains("p1 has 0.0"));
		assertTrue(out.contains("p1 claimed the lottery prize of 300 Dollars"));
		assertEquals(300, balance(out, "p1"));
	}

	@Test
	void onlyOperatorsClear() throws Exception {
		String out = server("op admin", "join admin", "join p1", "give p1 200", "p1 /lottery enter", "p1 /lottery clear",
				"p1 /lottery pot", "admin /lottery clear", "p1 /lottery pot", "p1 /lottery enter");
		// p1's clear leaves the pot at 100, the operator's clear empties it, and the next ticket
		// is number 1 again.
		assertEquals(List.of(100, 0), pots(out));
		List<String> p1 = told(out, "p1");
		assertTrue(p1.get(p1.size() - 1).contains("your lottery number is 1"));
	}

	@Test
	void autoDrawDrawsAtDrawAmountOnlyWhenTrue() throws Exception {
		// With auto-draw true, the third ticket triggers a draw that empties the pot; with an
		// unreadable value, the plug-in warns, never draws and the pot keeps all 300.
		config("auto-draw: true\ndraw-amount: 3\n");
		String out = afterThreeTickets("p1 /lottery pot");
		assertTrue(out.contains("The winning numbers are"));
		assertEquals(List.of(0), pots(out));
		config("auto-draw: maybe\ndraw-amount: 3\n");
		out = afterThreeTickets("p1 /lottery pot");
		assertTrue(out.contains("auto-draw config does not contain the correct value"));
		assertFalse(out.contains("The winning numbers are"));
		assertEquals(List.of(300), pots(out));
	}

	@Test
	void consoleIsOnlyAskedToLogIn() throws Exception {
		// The log-in text must show up in the output, but never as a message sent to the console
		// sender.
		String out = server("/lottery");
		assertTrue(out.contains("Please log in to use commands for this plugin."));
		assertTrue(told(out, "CONSOLE").isEmpty());
	}

	@Test
	void restartKeepsPotTicketsWinnersAndPrizeOwed() throws Exception {
		// First run: p3 is offline at the draw, so p3's prize is owed; p1 then buys tickets 1 and
		// 2, making a pot of 200. Second run: pot, winners and prize owed must have survived, and
		// the next ticket is number 3.
		afterThreeTickets("quit p3", "admin /lottery draw", "give p1 200", "p1 /lottery enter 2");
		String out = server("join p1", "p1 /lottery pot", "p1 /lottery winners", "join p3", "give p1 100", "p1 /lottery enter");
		assertEquals(List.of(200), pots(out));
		assertTrue(out.contains("1) p"));
		assertTrue(out.contains("p3 claimed the lottery prize of"));
		assertTrue(out.contains("your lottery number is 3"));
	}
}
