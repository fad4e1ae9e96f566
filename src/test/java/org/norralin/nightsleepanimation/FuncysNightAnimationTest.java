/*
 * Checks the FuncysNightAnimation plug-in through StandInServer by feeding it console lines and
 * comparing what it prints, the world clocks and the config.yml it saves. start sets up the worlds
 * world and nether in a new temporary folder and has alice join world as an operator. Every step
 * goes through run, which empties the shared output buffer first, so each call returns only what
 * its own lines printed. time and config read the state that the assertions compare.
 */
package org.norralin.nightsleepanimation;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.PrintStream;
import java.nio.file.Files;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import standin.StandInServer;

// Each test drives a fresh stand-in server with the plug-in of target/classes.
class FuncysNightAnimationTest {

    private static final String AS_ALICE = "as alice /funcysnightanimation ";
    /**
     * The trailing space leaves the completer one empty argument, so TAB alone lists the
     * first-argument choices.
     */
    private static final String TAB = "tab alice /funcysnightanimation ";

    @TempDir
    File folder;
    /**
     * Collects the console output and each player's messages; a player's messages are prefixed
     * with that player's name in brackets.
     */
    private final ByteArrayOutputStream out = new ByteArrayOutputStream();
    private StandInServer server;

    @BeforeEach
    void start() throws Exception {
        server = new StandInServer(folder, new PrintStream(out, true, "UTF-8"), "world", "nether");
        server.load(new File("target/classes"));
        // A player's permission is the op flag, so alice must be an operator for AS_ALICE commands
        // to pass.
        run("join alice world", "op alice");
    }

    private String run(String... lines) throws Exception {
        out.reset();
        for (String line : lines) {
            server.handle(line);
        }
        return out.toString("UTF-8");
    }

    private long time() throws Exception {
        // 'time world' prints a line such as 'world time 13501', whose third word is the clock.
        return Long.parseLong(run("time world").trim().split(" ")[2]);
    }

    private String config() throws Exception {
        return Files.readString(new File(folder, "plugins/FuncysNightAnimation/config.yml").toPath());
    }

    @Test
    void enableWritesTheConfigAndStartsBStats() throws Exception {
        assertTrue(config().contains("TickTransitionSpeed: 100"));
        assertTrue(new File(folder, "plugins/bStats/config.yml").exists());
    }

    @Test
    void nightPassesToTheMorning() throws Exception {
        run(AS_ALICE + "addworld world 100", "time world 13000", "sleep alice", "join bob nether",
                AS_ALICE + "addworld nether 100", "time nether 13000", "sleep bob", "tick 200");
        // After 200 ticks at 100%, with each world's only player asleep, world is expected at a
        // morning below 13000.
        long morning = time();
        // nether is expected to end at the same morning; tick prints nothing, so only nether's
        // time line comes back.
        assertEquals("nether time " + morning + "\n", run("time nether", "tick 100"));
        assertTrue(morning < 13000);
        // A rise of exactly 100 over 100 ticks means the transition has stopped and only the
        // one-per-tick clock runs.
        assertEquals(morning + 100, time());
    }

    @Test
    void gettingIntoBedStartsTheTransition() throws Exception {
        run("join bob world", AS_ALICE + "addworld world 50", "tick 2", "time world 13000", "sleep alice", "sleep bob", "tick 5");
        // The clock is expected at 501 past 13000 after five ticks, where the clock alone would
        // reach 13005.
        assertEquals(13501, time());
    }

    @Test
    void gettingUpStopsTheTransition() throws Exception {
        run(AS_ALICE + "addworld world 100", "time world 13000", "sleep alice", "tick 20", "wake alice", "tick 10");
        long night = time();
        run("tick 10");
        // Once alice is up, ten ticks move the clock by ten only.
        assertEquals(night + 10, time());
        run("join bob nether", AS_ALICE + "addworld nether 100", "time nether 13000", "sleep bob", "tick",
                "sleep alice", "join carol world", "wake alice", "tick");
        // alice leaving her bed in world is expected not to stop the nether transition that bob's
        // sleep started.
        assertEquals("nether time 13101\n", run("time nether"));
    }

    @Test
    void joiningStartsTheTransition() throws Exception {
        // A 0% requirement needs no sleeper, so bob joining is expected to start the transition on
        // its own.
        run(AS_ALICE + "addworld world 0", "tick 2", "time world 13000", "join bob world", "tick 5");
        assertEquals(13501, time());
    }

    @Test
    void worldlistShowsEachWorld() throws Exception {
        // §c is ChatColor.RED's code, so a disabled world is listed in red, with 50.0% expected as
        // its default.
        assertTrue(run(AS_ALICE + "worldlist").contains("\u00a7cworld - Disabled | Sleep Percentage: 50.0%"));
    }

    @Test
    void addworldEnablesALoadedWorld() throws Exception {
        assertTrue(run(AS_ALICE + "addworld world 75").contains("World 'world' added with 75.0% sleep requirement."));
        assertTrue(config().contains("enabled: true") && config().contains("sleepPercentage: 75.0"));
        assertTrue(run(AS_ALICE + "addworld end 75").contains("World 'end' does not exist."));
        assertTrue(run(AS_ALICE + "addworld world").contains("Usage: /funcysnightanimation addworld <world_name> <percent>"));
        // A percent that is not a number throws inside the command; the server catches it and
        // sends alice the internal-error message.
        assertTrue(run(AS_ALICE + "addworld world many").contains("[alice] An internal error occurred"));
    }

    @Test
    void removeWorldTakesTheEntryOut() throws Exception {
        run(AS_ALICE + "addworld world 50");
        assertTrue(run(AS_ALICE + "removeWorld world").contains("World called 'world' has been disabled."));
        // The world key must be gone from the file, and removeWorld then has no names to complete.
        assertTrue(!config().contains("world:") && run(TAB + "removeWorld ").equals("[]\n"));
        assertTrue(run(AS_ALICE + "removeWorld nether").contains("World 'nether' is not in the config."));
        assertTrue(run(AS_ALICE + "removeWorld").contains("Usage: /funcysnightanimation removeWorld <world_name>"));
    }

    @Test
    void setPercentKeepsTheEnabledFlag() throws Exception {
        run(AS_ALICE + "addworld world 50");
        assertTrue(run(AS_ALICE + "setPercent world 30").contains("Set sleep percentage for 'world' to 30.0%."));
        assertTrue(run(AS_ALICE + "worldlist").contains("\u00a7aworld - Enabled | Sleep Percentage: 30.0%"));
        assertTrue(run(AS_ALICE + "setPercent nether 30").contains("World 'nether' is not in the config."));
        assertTrue(run(AS_ALICE + "setPercent world").contains("Usage: /funcysnightanimation setPercent <world_name> <percent>"));
    }

    @Test
    void reloadReadsTheEditedConfig() throws Exception {
        Files.writeString(new File(folder, "plugins/FuncysNightAnimation/config.yml").toPath(),
                "worlds:\n  world:\n    enabled: true\n    sleepPercentage: 20\n");
        assertTrue(run(AS_ALICE + "reload").contains("Config reloaded successfully."));
        assertTrue(run(AS_ALICE + "worldlist").contains("world - Enabled | Sleep Percentage: 20.0%"));
    }

    @Test
    void onlyPlayersWithThePermissionMayRunIt() throws Exception {
        String usage = "/funcysnightanimation <worldlist|addworld|removeWorld|setPercent|reload>";
        // A console line has no Player sender; the bare usage after the message matches what the
        // server sends when onCommand returns false.
        assertTrue(run("/funcysnightanimation worldlist").endsWith("Only players can use this command.\n" + usage + "\n"));
        assertTrue(run("join bob world", "as bob /funcysnightanimation worldlist").contains("You do not have permission"));
        // Trimming drops the trailing space, so the command gets no arguments.
        assertTrue(run(AS_ALICE.trim()).contains("Usage: " + usage));
        assertTrue(run(AS_ALICE + "fly").contains("Unknown command. Usage: " + usage));
    }

    @Test
    void tabCompletesEachArgument() throws Exception {
        assertEquals("[worldlist, addworld, removeWorld, setPercent, reload]\n", run(TAB));
        assertEquals("[world]\n", run(TAB + "addworld "));
        run(AS_ALICE + "addworld world 50");
        assertEquals("[world]\n", run(TAB + "setPercent "));
        assertEquals("[10, 25, 50, 75, 100]\n", run(TAB + "addworld world "));
    }
}
