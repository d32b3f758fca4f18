/*
 * Covers plugin start and stop, turning a sign into a lock and the reasons a lock is refused, the
 * per-player lock limit, and the messages file. A lock is made from a sign on a container's face.
 * The sign text is rewritten at once, while the owner data, the fee, the database row and the
 * count follow a tick later. Each refusal leaves no lock, row or count behind.
 */
package me.lanlavik.chestLocked;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;

import org.bukkit.Material;
import org.bukkit.block.Block;
import org.bukkit.block.BlockFace;
import org.bukkit.entity.Player;
import org.bukkit.persistence.PersistentDataType;
import org.junit.jupiter.api.Test;

/**
 * Jobs 1-3 and 13: start and stop, locking with its refusals, lock limits, messages.
 */
class LockTest extends PluginTest {

    @Test
    void enableWritesFilesOpensDatabaseAndLogsBannerDisableSavesAndCloses() throws Exception {
        // Enabling writes both YAML files to the data folder and creates the SQLite file, with all
        // three tables empty.
        for (String file : new String[]{"config.yml", "messages.yml", "database.db"}) assertTrue(new File(folder, "ChestLocked/" + file).exists());
        for (String table : new String[]{"player_locks", "locked_chests", "lockpick_log"}) assertEquals(0, rows(table));
        assertTrue(log.contains("Status: Protection, Economy & Anti-Lag Active"));
        // The info command is accepted from the console.
        assertTrue(server.dispatch(server.getConsole(), "lanlavik info"));

        lock(alice, block(0, 64, 3, Material.CHEST));
        DatabaseManager database = plugin.getDatabaseManager();
        // Disabling closes the database and saves counts, so after enabling again alice's single
        // lock is stored as 1.
        server.disable();
        assertFalse(database.isConnected());
        assertTrue(log.contains("ChestLocked Disabled."));
        enable();
        assertEquals(1, rows("player_locks WHERE uuid = ? AND lock_count = 1", alice.getUniqueId().toString()));
    }

    @Test
    void lockSignTagsSignStoresOwnerChargesFeeAndCounts() throws Exception {
        Block chest = block(0, 64, 3, Material.CHEST);
        Block sign = chest.getRelative(BlockFace.NORTH);
        // A coloured, upper-case tag is still recognised and rewritten to the standard tag, with
        // the owner's name on the second line.
        server.placeSign(alice, chest, BlockFace.NORTH, "§a[LOCKED]");
        assertEquals("§4[Locked]", line(sign, 0));
        assertEquals("Alice", line(sign, 1));
        // The owner UUID is not on the sign yet; it appears after one tick.
        assertNull(signData(chest, "lock_owner_uuid", PersistentDataType.STRING));

        server.tick(1);
        assertEquals(alice.getUniqueId().toString(), signData(chest, "lock_owner_uuid", PersistentDataType.STRING));
        // The $50.00 fee takes alice from 1000 to 950. Its message comes first and the success
        // message last.
        assertEquals(950, economy.getBalance(alice));
        assertEquals("§ePaid §6$50.00 §efor the lock.", alice.getMessages().get(0));
        assertEquals("§aContainer locked.", last(alice));
        assertEquals(1, rows("locked_chests WHERE owner_uuid = ? AND world = 'world' AND x = 0 AND y = 64 AND z = 3", alice.getUniqueId().toString()));
        assertEquals(1, count(alice));
    }

    @Test
    void refusalsLeaveNoLock() throws Exception {
        Block chest = lock(alice, block(0, 64, 3, Material.CHEST));
        // A second sign on an already locked chest is refused, and its first line is marked.
        server.placeSign(bob, chest, BlockFace.SOUTH, "[Locked]");
        assertEquals("§cThis container is already locked.", last(bob));
        assertEquals("§cAlready", line(chest.getRelative(BlockFace.SOUTH), 0));

        // Without the use permission the sign placement itself is cancelled.
        bob.setPermission("lanlavik.use", false);
        assertTrue(server.placeSign(bob, block(5, 64, 3, Material.CHEST), BlockFace.NORTH, "[Locked]").isCancelled());
        assertEquals("§cYou may not lock containers.", last(bob));

        bob.setPermission("lanlavik.use", true);
        Block poor = block(8, 64, 3, Material.BARREL);
        // Bob cannot pay the $50.00 fee. A tick later the sign text is blanked and nothing is
        // locked, stored or counted.
        server.placeSign(bob, poor, BlockFace.NORTH, "[Locked]");
        server.tick(1);
        assertEquals("§cYou need §6$50.00§c.", last(bob));
        assertEquals("", line(poor.getRelative(BlockFace.NORTH), 0));
        assertFalse(plugin.getLockLogic().isLockedGlobally(poor));
        assertEquals(0, rows("locked_chests WHERE owner_uuid = ?", bob.getUniqueId().toString()));
        assertEquals(0, count(bob));
    }

    @Test
    void feeOnlyWithEconomyAndWithoutBypass() throws Exception {
        // With the cost bypass no fee is taken, so the success message is the only message.
        bob.setPermission("lanlavik.bypass.cost", true);
        lock(bob, block(0, 64, 3, Material.CHEST));
        assertEquals("§aContainer locked.", last(bob));
        assertEquals(1, bob.getMessages().size());

        server.disable();
        // After start(false), Carol, who is given no money here, still gets her lock.
        start(false);
        Player carol = server.join("Carol");
        lock(carol, block(0, 64, 6, Material.CHEST));
        assertEquals(1, count(carol));
    }

    @Test
    void blankSignLocksOnlyWithAutoLockOrARightClick() throws Exception {
        Block chest = block(0, 64, 3, Material.CHEST);
        Block sign = chest.getRelative(BlockFace.NORTH);
        // A blank sign does not lock while auto-lock is off, as in the shipped config.
        server.placeSign(alice, chest, BlockFace.NORTH);
        server.tick(1);
        assertFalse(plugin.getLockLogic().isLockedGlobally(chest));

        // Right-clicking the blank sign locks it, and the click is cancelled.
        assertTrue(server.rightClick(alice, sign).isCancelled());
        assertEquals("§4[Locked]", line(sign, 0));
        assertEquals(1, count(alice));

        // Turning auto-lock on and reloading makes a blank sign lock by itself, here one on top of
        // a barrel.
        edit("config.yml", "auto-lock-enabled: false", "auto-lock-enabled: true");
        plugin.getLockLogic().loadConfig();
        Block barrel = block(4, 64, 3, Material.BARREL);
        server.placeSign(alice, barrel, BlockFace.UP);
        server.tick(1);
        assertEquals("§4[Locked]", line(barrel.getRelative(BlockFace.UP), 0));
        assertEquals(2, count(alice));
    }

    @Test
    void limitIsHighestGrantedBypassOrDefault() throws Exception {
        // 1000 covers three $50.00 fees. With limit.1 and limit.2 both granted, the higher limit
        // of 2 applies, so the third lock is refused.
        economy.give(bob, 1000);
        bob.setPermission("lanlavik.limit.1", true);
        bob.setPermission("lanlavik.limit.2", true);
        for (int z = 0; z < 3; z++) lock(bob, block(0, 64, z * 3, Material.CHEST));
        assertEquals("§cYou have reached your limit of 2 locks.", last(bob));
        assertEquals(2, count(bob));

        // The limit bypass lets a third lock through.
        bob.setPermission("lanlavik.limit.bypass", true);
        lock(bob, block(0, 64, 9, Material.CHEST));
        assertEquals(3, count(bob));

        // Alice has no limit permission, so the default applies. Set to 1, it refuses her second
        // lock.
        edit("config.yml", "default-lock-limit: 20", "default-lock-limit: 1");
        plugin.getLockLogic().loadConfig();
        lock(alice, block(3, 64, 0, Material.CHEST));
        lock(alice, block(3, 64, 3, Material.CHEST));
        assertEquals("§cYou have reached your limit of 1 locks.", last(alice));
    }

    @Test
    void messagesAreReadFromTheDataFolderAndMissingKeysNamed() throws Exception {
        // Deleting one key and rewording another, then reloading (which needs op), shows the texts
        // come from the data folder. The missing key is named, and & codes and %owner% are filled
        // in.
        edit("messages.yml", "locked-successfully: '&aContainer locked.'\n", "");
        edit("messages.yml", "'&cLocked by %owner%'", "'&cThis belongs to &e%owner%'");
        alice.setOp(true);
        server.dispatch(alice, "lanlavik reload");
        Block chest = lock(alice, block(0, 64, 3, Material.CHEST));
        assertEquals("Missing message: locked-successfully", last(alice));
        server.rightClick(bob, chest);
        assertEquals("§cThis belongs to §eAlice", lastBar(bob));
    }
}
