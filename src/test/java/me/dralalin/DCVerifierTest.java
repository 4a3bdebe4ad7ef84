/*
 * Drives each test through one external server process. start writes config.yml into a fresh run
 * folder and launches start.sh with stderr merged into stdout, and a daemon thread feeds every
 * output line into a queue. type sends console lines, and await drains that queue until all the
 * given texts have appeared, so output read by one await is gone for the next and each check only
 * sees what came after the previous one. quiet, request and link build on these two, and file
 * reads from the folder that the latest start set. stop runs after each test and at the beginning
 * of each start, so one test may restart its server.
 */
package me.dralalin;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static org.junit.jupiter.api.Assertions.fail;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;
import java.io.PrintStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Comparator;
import java.util.List;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Stream;

import me.dralalin.commands.DiscordVerifyCommand;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/**
 * Each test runs the built plug-in jar the way a server owner does: start.sh starts the console server
 * stand-in in a folder of its own under target/runs, with the bot logged in to the Discord stand-in, and the
 * test types console lines and reads what players, the console and Discord get.
 */
class DCVerifierTest {
    private static final String READY = "Finished Loading!";
    /**
     * ConsolePlayer prints a message to Steve after "[to Steve] "; the rest is the § coloured tag
     * these tests expect before Steve's plug-in messages.
     */
    private static final String TO_STEVE = "[to Steve] §a[§cDCVerifier§a]§r ";
    private Process process;
    private PrintStream console;
    /**
     * Filled by the reader thread and drained by await; stop clears it so that lines left from one
     * run can't satisfy an await of the next.
     */
    private final BlockingQueue<String> output = new LinkedBlockingQueue<>();
    private Path folder;

    @BeforeAll
    static void clean() throws Exception {
        // Runs once before all tests. Reverse order deletes each file before its folder, since
        // File.delete fails on a folder that is not empty; failed deletes are ignored.
        if (Files.exists(Path.of("target/runs"))) {
            try (Stream<Path> paths = Files.walk(Path.of("target/runs"))) {
                paths.sorted(Comparator.reverseOrder()).map(Path::toFile).forEach(File::delete);
            }
        }
    }

    /** Starts the server in target/runs/name with these config.yml lines; returns its output up to the ready text. */
    private String start(String name, String ready, String... config) throws Exception {
        // Ends a server still running from this test and clears its output, so a second start in
        // one test, as in the restart check, begins afresh.
        stop();
        folder = Path.of("target/runs", name, "plugins/DCVerifier");
        Files.createDirectories(folder);
        // Written before launch so the plug-in reads these lines; with none given the file is left
        // empty, so a restart does not keep the settings of the run before.
        Files.write(folder.resolve("config.yml"), List.of(config));
        // Merging stderr lets stack traces reach the queue, where tests check for "Exception" and
        // await the "stays disabled" error line.
        ProcessBuilder builder = new ProcessBuilder("bash", "start.sh", "target/runs/" + name).redirectErrorStream(true);
        // Gives the child a UTF-8 locale so that § and Turkish letters reach the reader in the
        // UTF-8 it decodes.
        builder.environment().put("LC_ALL", "C.UTF-8");
        process = builder.start();
        // Auto-flush sends each println to the server at once; without it typed lines could sit in
        // the buffer while await times out.
        console = new PrintStream(process.getOutputStream(), true, StandardCharsets.UTF_8);
        Thread reader = new Thread(() -> new BufferedReader(new InputStreamReader(process.getInputStream(), StandardCharsets.UTF_8)).lines().forEach(output::add));
        // A daemon thread cannot keep the test JVM alive; it ends by itself when the process
        // output closes.
        reader.setDaemon(true);
        reader.start();
        return await(ready);
    }

    @AfterEach
    void stop() throws Exception {
        if (process != null && process.isAlive()) {
            // Typing stop lets plug-ins run onDisable before exit; only a server that hangs past
            // 20 seconds is killed.
            console.println("stop");
            if (!process.waitFor(20, TimeUnit.SECONDS)) {
                process.destroyForcibly().waitFor();
            }
        }
        output.clear();
    }

    private void type(String... lines) {
        for (String line : lines) {
            console.println(line);
        }
    }

    /** The output from here up to the line where the last of the texts has appeared. */
    private String await(String... texts) throws Exception {
        StringBuilder seen = new StringBuilder();
        // One 30 second deadline covers the whole call, not each line; once it passes, poll no
        // longer waits, and a null fails the test with all output seen so far.
        long end = System.currentTimeMillis() + 30_000;
        // The texts are searched in all output gathered so far, in any order and across lines: a
        // two-line message, such as the kick text ending in the Discord link, matches because the
        // lines are joined again with '\n'.
        while (Stream.of(texts).anyMatch(text -> seen.indexOf(text) < 0)) {
            String line = output.poll(end - System.currentTimeMillis(), TimeUnit.MILLISECONDS);
            if (line == null) {
                fail("Waited for " + List.of(texts) + " in:\n" + seen);
            }
            seen.append(line).append('\n');
        }
        return seen.toString();
    }

    /** The output of the console lines, up to the console's answer to /dc typed after them. */
    private String quiet(String... lines) throws Exception {
        type(lines);
        // Lines are handled in order, so the console's answer to /dc comes after what the earlier
        // lines printed at once, and the result can show that something was not printed.
        type("/dc");
        return await("[console]");
    }

    private String file(String name) throws Exception {
        return Files.readString(folder.resolve(name));
    }

    /** A member asks from Discord to verify Steve; returns the output up to Steve's buttons. */
    private String request(String member) throws Exception {
        type("discord " + member + " !verify Steve");
        // The decline button is awaited as the last line of the prompt to Steve.
        return await("[click: /dc decline]");
    }

    /** alice asks to verify Steve, who accepts; returns the output up to all that the link posts. */
    private String link() throws Exception {
        request("alice");
        type("Steve /dc accept");
        // Done once the role is given, the avatar embed is posted and the channel confirmation
        // appears; they may arrive in any order.
        return await("[discord] alice gets the role registered", "| https://minotar.net/avatar/Steve", "[discord #verify] DCVerifier: Your Discord account has been linked");
    }

    private static String discordId(String output) {
        // The member mention in a linked or removed embed; the first match in the output is taken.
        Matcher id = Pattern.compile("<@!(\\d+)>").matcher(output);
        assertTrue(id.find(), output);
        return id.group(1);
    }

    @Test
    void enableWritesTheFilesAndLogsInAndStopDisables() throws Exception {
        String started = start("enable", READY, "botpresence: Testing", "prefix: '?'");
        assertTrue(started.contains("[DCVerifier] DCVerifier Active!") && started.contains("the bot logs in, playing Testing"), started);
        assertTrue(file("config.yml").contains("prefix: '!'") && file("config.yml").contains("accountkick: false"));
        assertTrue(file("messages-tr.yml").contains("playerenter: Bir oyuncu"));
        assertTrue(Files.exists(folder.resolve("data.yml")));
        type("stop");
        await("DCVerifier Deactivated!");

        // An edited messages.yml must survive the restart and be used, while the file still holds
        // the keys that were not edited.
        Files.writeString(folder.resolve("messages.yml"), file("messages.yml").replace("Command use from console is not allowed.", "Edited"));
        start("enable", READY);
        assertTrue(quiet().contains("[console] Edited"));
        assertTrue(file("messages.yml").contains("playerenter: You did not enter"));
    }

    @Test
    void wrongTokenLeavesThePluginDisabled() throws Exception {
        // Awaits the console server's enable error line; the plug-in is then never listed, so the
        // console gets the unknown-command answer to /dc.
        start("token", "stays disabled", "token: wrong");
        assertTrue(quiet().contains("[console] Unknown command"));
    }

    @Test
    void verifyRequestPromptsTheNamedPlayerAndDeletesTheMessages() throws Exception {
        start("verify", READY);
        type("join Steve", "discord alice !verify Steve");
        // Taken right after the request is typed; the deletions must come more than 12 seconds
        // (12_000 ms) later and must not be in the prompt's output.
        long posted = System.currentTimeMillis();
        String prompt = await("[discord #verify] DCVerifier: Message sent to account, waiting for confirmation...",
                "Your options to verify your account as a §e§lalice", "[to Steve] §a§lYes [click: /dc accept 9", "[to Steve] §c§lNo [click: /dc decline]");
        assertFalse(prompt.contains("deleted"), prompt);
        await("[discord #verify] deleted: Message sent to account");
        await("[discord #verify] deleted: !verify Steve");
        assertTrue(System.currentTimeMillis() - posted > 12_000);
    }

    @Test
    void verifyRequestErrorsAndIgnoredMessages() throws Exception {
        start("verify-errors", READY);
        type("discord alice !verify Steve");
        await("DCVerifier: No active players found");
        type("discord alice !verify");
        await("DCVerifier: You did not enter a player name");
        type("join Steve", "discord alice !verify Bob");
        await("DCVerifier: No active players found");
        // The bot's own message, a message in #log and a bare !verify are typed together; the
        // answer to the last shows that the first two brought no prompt to Steve.
        type("discord DCVerifier !verify Steve", "discord alice #log !verify Steve", "discord alice !verify");
        assertFalse(await("DCVerifier: You did not enter a player name").contains("[to Steve]"));
        link();
        type("discord alice !verify Steve");
        await("DCVerifier: You already have the registered role");
    }

    @Test
    void acceptLinksTheAccountOnce() throws Exception {
        start("accept", READY);
        type("join Steve", "join Alex");
        assertFalse(quiet("Steve /dc accept").contains("[to Steve]"));
        // bob's code is kept, then alice asks; accepting with bob's older code, or as Alex who has
        // no request, must print nothing to anyone and raise no exception.
        Matcher older = Pattern.compile("/dc accept \\d+").matcher(request("bob"));
        assertTrue(older.find());
        request("alice");
        String ignored = quiet("Alex /dc accept", "Steve " + older.group());
        assertFalse(ignored.contains("[to ") || ignored.contains("Exception"), ignored);
        String linked = link();
        assertTrue(linked.contains(TO_STEVE + "Your Discord account has been linked to your minecraft account"));
        assertTrue(linked.contains("[embed] An account has been linked | Player **Steve** has connected to his discord account!\nDiscord: <@!"));
        assertTrue(linked.contains("> | https://minotar.net/avatar/Steve"), linked);
        // data.yml keeps the Discord id as a quoted string.
        assertTrue(file("data.yml").contains("Discord: '" + discordId(linked) + "'"));
        await("[discord #verify] deleted: Your Discord account has been linked");
        // A new request after linking is answered with the already-linked message.
        request("bob");
        type("Steve /dc accept");
        await(TO_STEVE + "You have already linked your account.");
    }

    @Test
    void declineRefusesThePendingRequest() throws Exception {
        start("decline", READY);
        type("join Steve", "join Alex");
        assertFalse(quiet("Steve /dc decline").contains("[to Steve]"));
        request("alice");
        type("Alex /dc decline", "Steve /dc decline");
        await(TO_STEVE + "Account failed to connect request denied.", "[discord #verify] DCVerifier: Account failed");
        // After declining, no request is left, so accept stays silent.
        assertFalse(quiet("Steve /dc accept").contains("[to Steve]"));
    }

    @Test
    void removeUnlinksTheAccount() throws Exception {
        start("remove", READY);
        type("join Steve", "Steve /dc remove");
        await(TO_STEVE + "Your account is not already linked.");
        String id = discordId(link());
        type("Steve /dc remove");
        await("[discord] alice loses the role registered", TO_STEVE + "Account removed.",
                "[embed] An account has been removed | Player **Steve** disconnected from his discord account!\nDiscord: <@!" + id + ">");
        assertFalse(file("data.yml").contains(id));
    }

    @Test
    void inquireShowsTheDiscordIdToPermittedPlayers() throws Exception {
        start("inquire", READY);
        type("join Steve");
        String denied = quiet("Steve /dc inquire Steve", "Steve /dc inquire");
        assertTrue(denied.endsWith("You do not have sufficient permissions to use this command!\n[console] Command use from console is not allowed.\n"), denied);
        // op Steve gives Steve every permission in the console server; inquiring about an offline
        // player and then an unlinked one answers each.
        type("op Steve", "Steve /dc inquire Bob", "Steve /dc inquire Steve");
        await(TO_STEVE + "Player not online.", "Player §eSteve§r has not linked her account");
        String id = discordId(link());
        type("Steve /dc inquire Steve");
        await("§e Steve§r's discord id is " + id);
    }

    @Test
    void unlinkedPlayerIsFrozenAndKickedUnlessLinkedInTime() throws Exception {
        start("kick", READY, "accountkick: true");
        type("join Steve");
        await(TO_STEVE + "Discord verification is required on this server.");
        type("Steve move", "Steve /help", "Steve /dc");
        await("[move Steve] cancelled", "[cancelled Steve] /help", "§6/dc accept: §eYou link your account.");
        // The console server runs 20 ticks a second, so 600 ticks are 30 seconds, enough for the
        // kick of an unlinked player.
        type("tick sprint 600");
        await("[kick Steve] §eYou need to connect your discord account to play on the server!\n§6Discord link: discord.gg/XXX");

        // Joining again restarts the wait: after two rejoins and 300 ticks, half of the 600 above,
        // no kick is printed.
        type("tick sprint 300", "join Steve");
        await("verification is required");
        type("join Steve");
        await("verification is required");
        assertFalse(quiet("tick sprint 300").contains("[kick"));
        type("join Alex");
        await("[to Alex]");
        link();
        // After linking, 2400 ticks and a rejoin pass: Steve moves freely and is never prompted or
        // kicked, while unlinked Alex stays frozen.
        String linked = quiet("Steve move", "Alex move", "tick sprint 1200", "join Steve", "tick sprint 1200");
        assertTrue(linked.contains("[move Steve] done") && linked.contains("[move Alex] cancelled"), linked);
        assertFalse(linked.contains("[kick Steve") || linked.contains(TO_STEVE + "Discord verification"), linked);
    }

    @Test
    void turkishTexts() throws Exception {
        assertTrue(start("turkish", READY, "lang: TR", "accountkick: true").contains("DCVerifier Aktif!"));
        type("join Steve", "Steve /dc", "discord alice !verify Steve");
        await("§6/dc kabul: §eHesabınızı bağlarsınız.", "§e§lalice §7adlı kullanıcı olarak",
                "[to Steve] §a§lEvet [click: /dc accept 9", "[to Steve] §c§lHayır [click: /dc decline]", "DCVerifier: Hesaba mesaj gönderildi");
        type("Steve /dc kabul");
        await("[embed] Bir hesap bağlandı | **Steve** adlı oyuncu", "Discord hesabınız minecraft hesabınıza bağlandı");
        type("Steve /dc kaldır", "join Bob", "tick sprint 600");
        await("[embed] Bir hesap kaldırıldı", "[kick Bob] §eSunucuda oynamak için discord hesabınızı bağlamanız gerekiyor!");
        assertTrue(quiet().contains("[console] Konsoldan komut kullanımına izin verilmez."));
        type("stop");
        await("DCVerifier Deaktif!");
    }

    @Test
    void randomCodeDrawsFromTheSymbols() {
        // All 200 characters must come from the digits, letters and six symbols; a length of 0
        // gives an empty string.
        String code = new DiscordVerifyCommand().generateRandomPassword(200);
        assertEquals(200, code.length());
        assertTrue(code.matches("[0-9A-Za-z!@#$%&]+"), code);
        assertEquals("", new DiscordVerifyCommand().generateRandomPassword(0));
    }
}
