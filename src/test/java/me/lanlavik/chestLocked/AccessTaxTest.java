/*
 * Exercises opening a container that alice has locked. The owner, a friend and an op get in, while
 * a stranger is refused with the owner named in the action bar. One sign also covers the second
 * half of a double chest and the other half of a door. The owner's first open starts a tax clock;
 * later opens either pay the tax from the chest bank or keep the container shut. Each test starts
 * from the chest at (0, 64, 3), locked in lockChest().
 */
package me.lanlavik.chestLocked;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.bukkit.Material;
import org.bukkit.block.Block;
import org.bukkit.block.BlockFace;
import org.bukkit.block.data.Bisected;
import org.bukkit.block.data.type.Door;
import org.bukkit.entity.Player;
import org.bukkit.persistence.PersistentDataType;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

/**
 * Jobs 4 and 5: who opens a locked container, and the tax paid from the chest bank.
 */
class AccessTaxTest extends PluginTest {
    Block chest;

    @BeforeEach
    void lockChest() {
        chest = lock(alice, block(0, 64, 3, Material.CHEST));
    }

    @Test
    void strangerRefusedOwnerFriendAndAdminGetIn() {
        // A cancelled right-click means the container stayed shut.
        assertTrue(server.rightClick(bob, chest).isCancelled());
        assertEquals("§cLocked by Alice", lastBar(bob));

        assertFalse(server.rightClick(alice, chest).isCancelled());
        assertEquals("§7Chest bank: §a$0.00", lastBar(alice));

        plugin.getLockLogic().addFriendToSign(chest, bob.getUniqueId());
        assertFalse(server.rightClick(bob, chest).isCancelled());

        Player admin = server.join("Admin");
        admin.setOp(true);
        assertFalse(server.rightClick(admin, chest).isCancelled());
    }

    @Test
    void oneSignGuardsBothHalvesOfADoubleChestAndADoor() {
        // This unlocked chest beside the locked one at (0, 64, 3) forms the other half of its
        // double chest, so bob is refused here too.
        Block right = block(1, 64, 3, Material.CHEST);
        assertTrue(server.rightClick(bob, right).isCancelled());
        // Here the unsigned half is placed before its neighbour is locked, so the guard holds in
        // either order.
        Block left = block(-1, 64, 6, Material.TRAPPED_CHEST);
        lock(alice, block(0, 64, 6, Material.TRAPPED_CHEST));
        assertTrue(server.rightClick(bob, left).isCancelled());

        Block bottom = block(5, 64, 3, Material.OAK_DOOR);
        Block top = block(5, 65, 3, Material.OAK_DOOR);
        ((Door) top.getBlockData()).setHalf(Bisected.Half.TOP);
        // The sign goes on the top half, yet the bottom half is guarded by it as well.
        lock(alice, top);
        assertTrue(server.rightClick(bob, bottom).isCancelled());
        assertFalse(server.rightClick(alice, bottom).isCancelled());
    }

    @Test
    void firstOpenStartsTheClockAndNothingIsDueBeforeTheInterval() {
        assertNull(signData(chest, "last_tax_payment", PersistentDataType.LONG));
        server.rightClick(alice, chest);
        long started = signData(chest, "last_tax_payment", PersistentDataType.LONG);
        // The timestamp is taken at the first open, within the last minute. A second open right
        // after leaves it unchanged, as nothing is due yet.
        assertTrue(System.currentTimeMillis() - started < 60_000);
        assertFalse(server.rightClick(alice, chest).isCancelled());
        assertEquals(started, signData(chest, "last_tax_payment", PersistentDataType.LONG));
    }

    @Test
    void dueTaxIsPaidFromTheBankOrKeepsTheContainerShut() {
        setSignData(chest, "chest_balance", PersistentDataType.DOUBLE, 10.0);
        // 25 * 3_600_000 ms puts the last payment 25 hours back, so $7.00 is due. 10.0 - 7.0
        // leaves 3.0.
        setSignData(chest, "last_tax_payment", PersistentDataType.LONG, System.currentTimeMillis() - 25 * 3_600_000L);
        assertFalse(server.rightClick(alice, chest).isCancelled());
        assertEquals("§eTax of §6$7.00 §epaid from the chest bank.", last(alice));
        assertEquals(3.0, signData(chest, "chest_balance", PersistentDataType.DOUBLE));

        setSignData(chest, "last_tax_payment", PersistentDataType.LONG, System.currentTimeMillis() - 25 * 3_600_000L);
        // With 3.0 in the bank the $7.00 charge cannot be paid, so the open is cancelled and the
        // balance stays at 3.0.
        assertTrue(server.rightClick(alice, chest).isCancelled());
        assertEquals("§cTax of §6$7.00 §cis due and the chest bank is short. The container stays shut.", last(alice));
        assertEquals(3.0, signData(chest, "chest_balance", PersistentDataType.DOUBLE));

        // With the VIP tax permission the same overdue charge is $3.50, half of $7.00.
        alice.setPermission("lanlavik.tax.vip", true);
        setSignData(chest, "chest_balance", PersistentDataType.DOUBLE, 10.0);
        assertFalse(server.rightClick(alice, chest).isCancelled());
        assertEquals("§eTax of §6$3.50 §epaid from the chest bank.", last(alice));
    }

    @Test
    void bypassSkipsTheTax() {
        alice.setPermission("lanlavik.bypass.tax", true);
        assertFalse(server.rightClick(alice, chest).isCancelled());
        // The tax bypass skips payment and also never starts the clock.
        assertNull(signData(chest, "last_tax_payment", PersistentDataType.LONG));
    }
}
