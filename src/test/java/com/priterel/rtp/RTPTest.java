/*
 * Drives the RTP plug-in through the Server class in org.bukkit. Each test writes config.yml into
 * a fresh temporary plugins folder, builds a Server that enables the plug-in, and joins players.
 * It then runs /rtp and moves time forward only by calling tick, before checking the exact chat
 * lines and where the player ended up. The Server constructor sets the static server that
 * Bukkit.getScheduler reads, so start must run before tick or any player call.
 */
package com.priterel.rtp;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;

import org.bukkit.Bukkit;
import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.Server;
import org.bukkit.World;
import org.bukkit.entity.Player;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * Runs the plug-in in the stand-in server from stubs/, as players and the console use it.
 */
final class RTPTest {

    /**
     * Every chat line from the plug-in starts with this text, so the constants below and countdown
     * spell out whole lines and tests can compare full message lists.
     */
    private static final String PREFIX = "§c§lRTP §8» ";
    private static final String SUCCESS = PREFIX + "§aTeleported.";
    private static final String MOVED = PREFIX + "§cYou moved, so the teleport was cancelled.";
    private static final String FAILED = PREFIX + "§cNo safe spot was found. Try again.";
    /** With these the only candidates are the four columns round 0, 0, and the search starts at once. */
    private static final String[] RING = {"minimum-radius: 500", "minimum-radius: 0", "maximum-radius: 10000", "maximum-radius: 1", "countdown-seconds: 5", "countdown-seconds: 0"};

    /**
     * JUnit gives each test its own empty folder, so a config written by start or by enabling
     * never carries over to another test.
     */
    @TempDir
    private Path plugins;
    private Server server;
    private Player alice;

    /** Starts the server with the bundled config.yml, edited by the replacement pairs. */
    private void start(String... replacements) throws Exception {
        // Replacements are find-and-replace pairs applied in order to the whole text; for RING the
        // first pair turns "minimum-radius: 500" into "minimum-radius: 0", and a pair whose search
        // text is absent changes nothing.
        String config = new String(bundledConfig(), StandardCharsets.UTF_8);
        for (int i = 0; i < replacements.length; i += 2) {
            config = config.replace(replacements[i], replacements[i + 1]);
        }
        // The file must exist before the Server is built, because enabling copies the bundled
        // config only when none is there, as the first test shows, so these edits survive.
        Files.createDirectories(plugins.resolve("RTP"));
        Files.writeString(plugins.resolve("RTP/config.yml"), config);
        server = new Server(plugins);
        alice = server.join("Alice");
    }

    private byte[] bundledConfig() throws Exception {
        return getClass().getResourceAsStream("/config.yml").readAllBytes();
    }

    private static void tick(int ticks) {
        Bukkit.getScheduler().tick(ticks);
    }

    private static String countdown(int seconds) {
        return PREFIX + "§7Teleporting in §e" + seconds + " §7" + (seconds == 1 ? "second" : "seconds") + ". Do not move.";
    }

    private static String last(Player player) {
        return player.getMessages().get(player.getMessages().size() - 1);
    }

    /**
     * Sets one height in the 2 by 2 block of columns with x and z in -1..0, which are the four
     * columns round 0, 0 that RING leaves as candidates.
     */
    private static void setColumns(World world, int y, Material type) {
        for (int x = -1; x <= 0; x++) {
            for (int z = -1; z <= 0; z++) {
                world.getBlockAt(x, y, z).setType(type);
            }
        }
    }

    @Test
    void enablingWritesTheBundledConfigOnceAndUsesEdits() throws Exception {
        // The first Server writes the bundled file byte for byte; after an edit and a stop, a
        // second Server on the same folder must read the edited text instead of rewriting it.
        server = new Server(plugins);
        Path config = plugins.resolve("RTP/config.yml");
        assertArrayEquals(bundledConfig(), Files.readAllBytes(config));
        Files.writeString(config, Files.readString(config).replace("Teleporting in", "Edited"));
        server.stop();

        server = new Server(plugins);
        Player bob = server.join("Bob");
        server.run(bob, "rtp");
        assertEquals(List.of(PREFIX + "§7Edited §e5 §7seconds. Do not move."), bob.getMessages());
    }

    @Test
    void consoleIsRefused() throws Exception {
        start();
        List<String> replies = new ArrayList<>();
        server.run(replies::add, "rtp");
        assertEquals(List.of("This command can only be used by players."), replies);
    }

    @Test
    void playerWithoutPermissionIsRefused() throws Exception {
        start();
        alice.setPermission("rtp.use", false);
        server.run(alice, "rtp");
        tick(200);
        assertEquals(List.of(PREFIX + "§cYou do not have permission to do that."), alice.getMessages());
    }

    @Test
    void countdownThenTeleportIntoTheRing() throws Exception {
        start();
        server.run(alice, "rtp");
        List<String> expected = new ArrayList<>();
        // Each second's line must already be there before the next 20 ticks pass; after the last
        // one, 5 more ticks are enough for the search to finish.
        for (int seconds = 5; seconds >= 1; seconds--) {
            expected.add(countdown(seconds));
            assertEquals(expected, alice.getMessages());
            tick(20);
        }
        tick(5);
        expected.add(SUCCESS);
        assertEquals(expected, alice.getMessages());

        Location at = alice.getLocation();
        double distance = Math.hypot(at.getX(), at.getZ());
        // A delta of 4751 round 5250 accepts distances from 499 to 10001, which is the 500 to
        // 10000 radius range named by RING's search texts, with one block of slack.
        assertEquals(5250, distance, 4751);
        assertEquals(Material.GRASS_BLOCK, at.getWorld().getBlockAt(at.getBlockX(), at.getBlockY() - 1, at.getBlockZ()).getType());
        // World's terrain is flat with grass at y 63, so standing on it puts the feet at exactly
        // 64.
        assertEquals(64, at.getY());
    }

    @Test
    void zeroCountdownSearchesAtOnce() throws Exception {
        start("countdown-seconds: 5", "countdown-seconds: 0");
        server.run(alice, "rtp");
        tick(5);
        assertEquals(List.of(SUCCESS), alice.getMessages());
    }

    @Test
    void cooldownFollowsSuccessUnlessBypassed() throws Exception {
        start("countdown-seconds: 5", "countdown-seconds: 0");
        server.run(alice, "rtp");
        tick(5);
        server.run(alice, "rtp");
        assertEquals(PREFIX + "§cYou can use /rtp again in 30s.", last(alice));

        alice.setPermission("rtp.bypasscooldown", true);
        server.run(alice, "rtp");
        tick(5);
        assertEquals(List.of(SUCCESS, PREFIX + "§cYou can use /rtp again in 30s.", SUCCESS), alice.getMessages());
    }

    @Test
    void secondRequestWhilePendingIsRefused() throws Exception {
        start();
        server.run(alice, "rtp");
        server.run(alice, "rtp");
        assertEquals(List.of(countdown(5), PREFIX + "§cYou are already teleporting."), alice.getMessages());
    }

    @Test
    void movingBeyondToleranceCancels() throws Exception {
        start();
        server.run(alice, "rtp");
        // After this step the player is about 0.28 blocks from the start and the countdown goes
        // on; the next step makes that about 0.45 and cancels it.
        server.move(alice, 0.2, 0, 0.2);
        assertEquals(List.of(countdown(5)), alice.getMessages());
        server.move(alice, 0.2, 0, 0);
        assertEquals(List.of(countdown(5), MOVED), alice.getMessages());

        server.run(alice, "rtp");
        server.move(alice, 0, 0.5, 0);
        tick(200);
        assertEquals(List.of(countdown(5), MOVED, countdown(5), MOVED), alice.getMessages());
    }

    @Test
    void movingIsAllowedWhenCancelOnMoveIsOff() throws Exception {
        start("cancel-on-move: true", "cancel-on-move: false");
        server.run(alice, "rtp");
        server.move(alice, 5, 0, 0);
        tick(105);
        assertEquals(SUCCESS, last(alice));
    }

    @Test
    void quittingDyingOrChangingWorldCancelsSilently() throws Exception {
        start();
        Player bob = server.join("Bob");
        Player carol = server.join("Carol");
        for (Player player : List.of(alice, bob, carol)) {
            server.run(player, "rtp");
        }
        server.die(alice);
        server.changeWorld(bob, "world_nether");
        server.quit(carol);
        tick(200);
        carol = server.join("Carol");
        assertEquals(List.of(), carol.getMessages());
        // A fresh countdown instead of the already-teleporting refusal shows that each pending
        // request was dropped; the full lists for the first two players also show that their first
        // requests sent nothing more.
        for (Player player : List.of(alice, bob, carol)) {
            server.run(player, "rtp");
            assertEquals(countdown(5), last(player));
        }
        assertEquals(List.of(countdown(5), countdown(5)), alice.getMessages());
        assertEquals(List.of(countdown(5), countdown(5)), bob.getMessages());
    }

    @Test
    void stoppingTheServerStopsTheCountdown() throws Exception {
        start();
        server.run(alice, "rtp");
        // By tick 40 the lines for 4 and 3 seconds have been sent; the countdown must end at stop,
        // because disablePlugin in this PluginManager cancels no tasks and the scheduler keeps
        // ticking.
        tick(40);
        server.stop();
        tick(200);
        assertEquals(List.of(countdown(5), countdown(4), countdown(3)), alice.getMessages());
    }

    @Test
    void searchTakesTheHighestGroundWithFreeFeetAndHead() throws Exception {
        start(RING);
        World world = server.getWorld("world");
        // Traced from the top: magma at 110 is refused as ground, and leaves at 102 are refused
        // too, since 103 was not chosen. Stone at 100 has leaves where the head would go, so the
        // stone at 90, with air at 91 and 92, puts the feet at 91.
        setColumns(world, 110, Material.MAGMA_BLOCK);
        setColumns(world, 102, Material.OAK_LEAVES);
        setColumns(world, 100, Material.STONE);
        setColumns(world, 90, Material.STONE);
        server.run(alice, "rtp");
        tick(5);
        assertEquals(SUCCESS, last(alice));
        assertEquals(91, alice.getLocation().getY());
    }

    @Test
    void searchFailsWithoutSafeGroundOrInsideTheBorder() throws Exception {
        start(RING);
        World world = server.getWorld("world");
        setColumns(world, 64, Material.LAVA);
        server.run(alice, "rtp");
        tick(60);
        assertEquals(List.of(FAILED), alice.getMessages());

        setColumns(world, 64, Material.AIR);
        // A 10-block border centred on 1000, 1000 spans 995 to 1005 on both axes, so every column
        // round 0, 0 lies outside it.
        world.getWorldBorder().setCenter(1000, 1000);
        world.getWorldBorder().setSize(10);
        server.run(alice, "rtp");
        tick(5);
        assertEquals(List.of(FAILED, FAILED), alice.getMessages());
    }

    @Test
    void netherSearchStaysUnderTheRoof() throws Exception {
        start(RING);
        // Nether terrain has netherrack up to y 40, air above it and a bedrock roof from 123 to
        // 127; landing at 41 rather than at 128 shows that the search stays under the roof.
        server.changeWorld(alice, "world_nether");
        server.run(alice, "rtp");
        tick(5);
        assertEquals(SUCCESS, last(alice));
        assertEquals(41, alice.getLocation().getY());
    }
}
