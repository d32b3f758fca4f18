/*
 * Checks that lock counts and locked_chests rows reach the database and come back, on both SQLite
 * and MySQL. It also checks that a failed save or lookup does not lose a count, and that an update
 * notice is logged and shown only to ops. Counts are saved when a player quits and by a periodic
 * save, and read back a tick after joining. rows() reads the tables; count() reads the in-memory
 * count.
 */
package me.lanlavik.chestLocked;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.sql.Statement;

import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.block.Block;
import org.bukkit.block.BlockFace;
import org.bukkit.entity.Player;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.params.ParameterizedTest;
import org.junit.jupiter.params.provider.ValueSource;

import com.sun.net.httpserver.HttpsServer;

import standin.UpdateServer;

/**
 * Jobs 11 and 12: lock counts kept in the database, on SQLite and MariaDB, and the update notice.
 */
class CountsUpdateTest extends PluginTest {

    /**
     * Finds the stored count by probing lock_count = 0 to 9 one at a time and returning the first
     * match. -1 means no row, or a count of 10 or more.
     */
    int storedCount(Player player) throws Exception {
        for (int n = 0; n < 10; n++) if (rows("player_locks WHERE uuid = ? AND lock_count = ?", player.getUniqueId().toString(), n) == 1) return n;
        return -1;
    }

    @ParameterizedTest
    @ValueSource(strings = {"sqlite", "mysql"})
    void countsAndRowsAreSavedAndReadBack(String type) throws Exception {
        // Rewrites the type line of config.yml so the restart connects to the chosen database.
        edit("config.yml", "type: sqlite", "type: " + type);
        restart();
        assertTrue(log.contains("Connected to the " + type + " database."));
        String uuid = alice.getUniqueId().toString();

        lock(alice, block(0, 64, 3, Material.CHEST));
        assertEquals(1, rows("locked_chests WHERE owner_uuid = ? AND x = 0 AND y = 64 AND z = 3", uuid));
        // Quitting saves the count; one tick lets the save run.
        server.quit(alice);
        server.tick(1);
        assertEquals(1, storedCount(alice));
        alice = server.join("Alice");
        server.tick(1);
        assertEquals(1, count(alice));

        lock(alice, block(0, 64, 6, Material.CHEST));
        // 6000 ticks, five minutes at 20 ticks per second, lets the periodic save write the second
        // lock while alice stays online.
        server.tick(6000);
        assertEquals(2, storedCount(alice));

        // Breaking the sign on the chest's north face unlocks it and deletes its row. After a
        // restart both the stored and the loaded count are back to 1.
        server.breakBlock(alice, block(0, 64, 6, Material.CHEST).getRelative(BlockFace.NORTH));
        assertEquals(0, rows("locked_chests WHERE owner_uuid = ? AND z = 6", uuid));
        restart();
        assertEquals(1, storedCount(alice));
        assertEquals(1, count(alice));

        plugin.getDatabaseManager().logSuccessfulLockpick(bob, new Location(server.getWorld(), 0, 64, 3), null);
        assertEquals(1, rows("lockpick_log WHERE picker_uuid = ? AND owner_uuid IS NULL", bob.getUniqueId().toString()));
    }

    @Test
    void aFailedSaveOnQuitIsKeptForTheNextSave() throws Exception {
        lock(alice, block(0, 64, 3, Material.CHEST));
        try (Statement statement = plugin.getDatabaseManager().getConnection().createStatement()) {
            // Dropping the table makes the save on quit fail. After the table is recreated, the
            // next periodic save still writes 1, so the count was kept.
            statement.executeUpdate("DROP TABLE player_locks");
            server.quit(alice);
            server.tick(1);
            assertTrue(log.contains("Could not update lock count for " + alice.getUniqueId()));
            statement.executeUpdate("CREATE TABLE player_locks (uuid VARCHAR(36) PRIMARY KEY, lock_count INT NOT NULL)");
        }
        server.tick(6000);
        assertEquals(1, storedCount(alice));
    }

    @Test
    void aCountNotYetLoadedOrWhoseLookupFailedGoesOnFromTheStoredOne() throws Exception {
        lock(alice, block(0, 64, 3, Material.CHEST));
        server.quit(alice);
        server.tick(1);
        // Alice locks again before a tick has passed, so her stored count has not been loaded yet.
        // The result of 2 shows the new lock was added to the stored 1, not to zero.
        alice = server.join("Alice");
        alice.setPermission("lanlavik.limit.bypass", true);
        Block chest = block(0, 64, 6, Material.CHEST);
        server.placeSign(alice, chest, BlockFace.NORTH);
        server.rightClick(alice, chest.getRelative(BlockFace.NORTH));
        assertEquals(2, count(alice));

        server.quit(alice);
        server.tick(1);
        try (Statement statement = plugin.getDatabaseManager().getConnection().createStatement()) {
            // With the table renamed, the lookup on join fails and is logged. count() still reads
            // 2 afterwards, so the failure does not reset her count.
            statement.executeUpdate("ALTER TABLE player_locks RENAME TO saved_locks");
            alice = server.join("Alice");
            server.tick(1);
            assertTrue(log.contains("Could not get lock count for " + alice.getUniqueId()));
            statement.executeUpdate("ALTER TABLE saved_locks RENAME TO player_locks");
        }
        assertEquals(2, count(alice));
    }

    @Test
    void newerVersionIsLoggedAndShownToOpsOnly() throws Exception {
        // At the first start no update source answers, so the check fails and is logged.
        assertTrue(log.stream().anyMatch(line -> line.startsWith("Update check failed")));
        // Serves version 2.0 over HTTPS during this restart only; finally stops it even if the
        // restart throws.
        HttpsServer updates = UpdateServer.start("2.0");
        try {
            restart();
        } finally {
            updates.stop(0);
        }
        assertTrue(log.contains("A new version (2.0) is available!"));
        Player admin = server.join("Admin");
        // A non-op joins with no messages. After rejoining as an op, the notice is the last
        // message.
        assertEquals(0, admin.getMessages().size());
        server.quit(admin);
        admin.setOp(true);
        server.join("Admin");
        assertEquals("§eA new version of ChestLocked (2.0) is available.", last(admin));
    }
}
