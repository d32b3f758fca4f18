/*
 * Drives the management menu that the owner opens by sneaking and right-clicking a locked chest,
 * and the rules on breaking a lock. Menu slots do the work: slot 0 carries the status lore, 3
 * picks a nearby friend, 4 deposits $100.00 into the chest bank, 5 lists friends to remove, 8
 * removes the lock and 13 transfers it. Each action is checked through messages, view titles, sign
 * data and counts. Breaking is checked for owner, stranger and op, and the lock count and
 * locked_chests row follow each removal.
 */
package me.lanlavik.chestLocked;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;

import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.block.Block;
import org.bukkit.block.BlockFace;
import org.bukkit.entity.Player;
import org.bukkit.inventory.ItemStack;
import org.bukkit.persistence.PersistentDataType;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

/**
 * Jobs 6 and 7: the management menu and its buttons, and who may break a lock.
 */
class MenuBreakTest extends PluginTest {
    Block chest;

    @BeforeEach
    void lockChest() {
        chest = lock(alice, block(0, 64, 3, Material.CHEST));
    }

    void openMenu(Player player) {
        player.setSneaking(true);
        assertTrue(server.rightClick(player, chest).isCancelled());
        assertEquals("§8Chest Management", player.getOpenInventory().getTitle());
    }

    String title(Player player) { return player.getOpenInventory().getTitle(); }

    @Test
    void menuShowsStatusDepositsAddsAndRemovesFriends() {
        // 5_370_000 ms is 1h 29m 30s since the last payment. 86_400_000 - 5_370_000 = 81_030_000
        // ms, or 22h 30m 30s, which the lore shows as 22h 30m, matching a one-day interval.
        // Coverage is 0 days because the bank is empty.
        setSignData(chest, "last_tax_payment", PersistentDataType.LONG, System.currentTimeMillis() - 5_370_000L);
        openMenu(alice);
        assertEquals(List.of("§7Bank Balance: §a$0.00", "§7Tax Rate: §e$7.00/day", "§7Next Payment: §f22h 30m", "§7Coverage: §f0 days"),
                alice.getOpenInventory().getTopInventory().getItem(0).getItemMeta().getLore());

        // Slot 4 moves $100.00 from alice, who has 950 after her lock fee, into the chest bank:
        // 950 - 100 = 850.
        server.click(alice, 4);
        assertEquals(850, economy.getBalance(alice));
        assertEquals(100.0, signData(chest, "chest_balance", PersistentDataType.DOUBLE));
        assertEquals("§aDeposited §6$100.00 §ainto the chest bank.", last(alice));

        // Picking bob from the nearby-player list makes him a friend and returns to the main menu.
        server.click(alice, 3);
        assertEquals("Select Nearby Player", title(alice));
        server.click(alice, 0);
        assertEquals("§aBob can now open this container.", last(alice));
        assertEquals("§8Chest Management", title(alice));
        assertFalse(server.rightClick(bob, chest).isCancelled());

        // Clicking bob in the friend list removes him, and he is refused again.
        server.click(alice, 5);
        assertEquals("Current Friends", title(alice));
        server.click(alice, 0);
        assertEquals("§eBob can no longer open this container.", last(alice));
        assertTrue(server.rightClick(bob, chest).isCancelled());
    }

    @Test
    void menuRefusalsAndEmptyChoices() {
        plugin.getLockLogic().addFriendToSign(chest, bob.getUniqueId());
        bob.setSneaking(true);
        // A friend's sneaking click still opens the container, but shows that only the owner can
        // manage it.
        assertFalse(server.rightClick(bob, chest).isCancelled());
        assertEquals("§cOnly the owner can manage this lock.", lastBar(bob));

        alice.setPermission("lanlavik.manage", false);
        openMenuRefused();
        alice.setPermission("lanlavik.manage", true);

        plugin.getLockLogic().removeFriendFromSign(chest, bob.getUniqueId());
        openMenu(alice);
        // After the withdrawal alice has 0, so the $100.00 deposit is refused and no balance key
        // is written.
        economy.withdrawPlayer(alice, 950);
        server.click(alice, 4);
        assertEquals("§cYou need §6$100.00§c.", last(alice));
        assertNull(signData(chest, "chest_balance", PersistentDataType.DOUBLE));

        server.click(alice, 5);
        // With no friends, slot 4 holds a No Friends item, and clicking it stays in the friends
        // view.
        assertEquals("§cNo Friends", alice.getOpenInventory().getTopInventory().getItem(4).getItemMeta().getDisplayName());
        server.click(alice, 4);
        assertEquals("Current Friends", title(alice));

        openMenu(alice);
        // Bob is moved far out of range, so the friend picker reports no one nearby and stays on
        // the main menu.
        bob.teleport(new Location(server.getWorld(), 100, 64, 100));
        server.click(alice, 3);
        assertEquals("§cNo players nearby.", last(alice));
        assertEquals("§8Chest Management", title(alice));
    }

    void openMenuRefused() {
        alice.setSneaking(true);
        assertFalse(server.rightClick(alice, chest).isCancelled());
        assertEquals("§cYou may not manage locks.", lastBar(alice));
    }

    @Test
    void transferHandsTheLockOverUnlessTheNewOwnerIsAtTheLimit() throws Exception {
        // The 100 lets bob pay for his own lock. With limit 1 and one lock he is full, so the
        // transfer is refused and the sign still names Alice.
        economy.give(bob, 100);
        bob.setPermission("lanlavik.limit.1", true);
        lock(bob, block(5, 64, 3, Material.CHEST));
        openMenu(alice);
        server.click(alice, 13);
        server.click(alice, 0);
        assertEquals("§cThat player has reached their lock limit.", last(alice));
        assertEquals("Alice", line(chest.getRelative(BlockFace.NORTH), 1));

        // With limit 2 the transfer goes through. Sign, owner data and counts move: alice goes
        // from 1 to 0 and bob from 1 to 2, and alice is now refused.
        bob.setPermission("lanlavik.limit.2", true);
        openMenu(alice);
        server.click(alice, 13);
        assertEquals("Select New Owner", title(alice));
        server.click(alice, 0);
        assertEquals("§aThis lock now belongs to Bob.", last(alice));
        assertEquals("Bob", line(chest.getRelative(BlockFace.NORTH), 1));
        assertEquals(bob.getUniqueId().toString(), signData(chest, "lock_owner_uuid", PersistentDataType.STRING));
        assertEquals(0, count(alice));
        assertEquals(2, count(bob));
        assertTrue(server.rightClick(alice, chest).isCancelled());
    }

    @Test
    void removeLockFromTheMenuFreesTheCountAndTheRow() throws Exception {
        alice.setPermission("lanlavik.limit.1", true);
        alice.getInventory().setItem(1, new ItemStack(Material.BARRIER));
        openMenu(alice);
        // Clicking a barrier in alice's own inventory, below the menu, leaves the lock in place;
        // menu slot 8 is what removes it.
        server.click(alice, alice.getInventory(), 1);
        assertTrue(plugin.getLockLogic().isLockedGlobally(chest));
        // Removal takes the sign away and frees the count and the row, so relocking under limit 1
        // succeeds.
        server.click(alice, 8);
        assertEquals("§eLock removed.", last(alice));
        assertEquals(Material.AIR, chest.getRelative(BlockFace.NORTH).getType());
        assertEquals(0, count(alice));
        assertEquals(0, rows("locked_chests"));
        lock(alice, chest);
        assertEquals("§aContainer locked.", last(alice));
    }

    @Test
    void onlyOwnerOrAdminBreaksALockAndTheCountAndRowFollow() throws Exception {
        Block sign = chest.getRelative(BlockFace.NORTH);
        // Alice may break the unsigned other half of her double chest, and the lock's count and
        // row stay.
        assertFalse(server.breakBlock(alice, block(1, 64, 3, Material.CHEST)).isCancelled());
        assertEquals(1, count(alice));
        assertEquals(1, rows("locked_chests"));
        // Bob may break neither the sign nor the locked container.
        assertTrue(server.breakBlock(bob, sign).isCancelled());
        assertEquals("§cOnly the owner can remove this lock.", last(bob));
        assertTrue(server.breakBlock(bob, chest).isCancelled());
        assertEquals("§cThis container is locked. The owner must remove the sign first.", last(bob));

        // The owner breaking her own sign removes the lock along with its count and row.
        assertFalse(server.breakBlock(alice, sign).isCancelled());
        assertEquals(0, count(alice));
        assertEquals(0, rows("locked_chests"));

        lock(alice, chest);
        lock(alice, block(0, 64, 6, Material.CHEST));
        server.quit(alice);
        server.tick(1);
        Player admin = server.join("Admin");
        admin.setOp(true);
        // With alice offline, an op breaks one of her two locked chests. Her count drops from 2 to
        // 1 and one row is left.
        assertFalse(server.breakBlock(admin, chest).isCancelled());
        assertEquals(1, count(alice));
        assertEquals(1, rows("locked_chests"));
    }
}
