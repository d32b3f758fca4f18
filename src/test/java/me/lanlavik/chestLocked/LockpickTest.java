/*
 * Exercises the lockpick minigame on alice's locked chest. Right-clicking the chest with a
 * lockpick cancels the open, warns the owner and opens a Lockpicking... view. In it a lime marker
 * moves one slot every three ticks, starting from slot 9. A hit on the target opens the chest a
 * tick later and logs the pick. A miss, closing the view or walking away ends the game. Several
 * cases refuse to start it at all.
 */
package me.lanlavik.chestLocked;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.block.Block;
import org.bukkit.block.Chest;
import org.bukkit.entity.Player;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

/**
 * Job 10: picking a lock in the minigame.
 */
class LockpickTest extends PluginTest {
    Block chest;

    @BeforeEach
    void lockChestAndGiveBobLockpicks() {
        chest = lock(alice, block(0, 64, 3, Material.CHEST));
        // The admin permission is granted only for the command that hands bob three lockpicks,
        // then taken back.
        bob.setPermission("lanlavik.admin", true);
        server.dispatch(bob, "lanlavik getlockpick 3");
        bob.setPermission("lanlavik.admin", false);
    }

    /**
     * Gives the material in one slot of the open top inventory, e.g. a glass pane colour.
     */
    Material slot(Player player, int index) { return player.getOpenInventory().getTopInventory().getItem(index).getType(); }

    @Test
    void clickOnTheTargetPicksTheLockOpensTheChestAndLogsIt() throws Exception {
        assertTrue(server.rightClick(bob, chest).isCancelled());
        assertEquals("§cBob is picking your lock at 0, 64, 3!", last(alice));
        assertEquals("Lockpicking...", bob.getOpenInventory().getTitle());
        assertEquals(Material.LIME_STAINED_GLASS_PANE, slot(bob, 9));
        server.tick(3);
        // After 3 ticks the marker is one slot on. 9 more ticks move it 3 further, to 9 + 4 = 13.
        assertEquals(Material.LIME_STAINED_GLASS_PANE, slot(bob, 10));
        assertEquals(Material.GRAY_STAINED_GLASS_PANE, slot(bob, 9));
        server.tick(9);
        assertEquals(Material.LIME_STAINED_GLASS_PANE, slot(bob, 13));

        // Clicking slot 13 while the marker is on it succeeds, and the chest opens for bob one
        // tick later.
        server.click(bob, 13);
        assertEquals("§aThe lock clicks open!", last(bob));
        assertEquals("§cBob picked your lock at 0, 64, 3!", last(alice));
        server.tick(1);
        Chest opened = assertInstanceOf(Chest.class, bob.getOpenInventory().getTopInventory().getHolder());
        assertSame(chest, opened.getBlock());
        assertEquals(1, rows("lockpick_log WHERE picker_uuid = ? AND owner_uuid = ? AND x = 0 AND y = 64 AND z = 3",
                bob.getUniqueId().toString(), alice.getUniqueId().toString()));
        // A success uses up none of the three lockpicks.
        assertEquals(3, bob.getInventory().getItemInMainHand().getAmount());
    }

    @Test
    void missUsesALockpickAndClosingOrWalkingAwayEndsIt() {
        server.rightClick(bob, chest);
        // Slot 9 is clicked before the marker reaches 13, so it misses. One of the three lockpicks
        // breaks, leaving 2, and a tick later the view closes back to the player's own Crafting
        // view.
        server.click(bob, 9);
        assertEquals("§cThe lockpick broke.", last(bob));
        server.tick(1);
        assertEquals("Crafting", bob.getOpenInventory().getTitle());
        assertEquals(2, bob.getInventory().getItemInMainHand().getAmount());

        server.rightClick(bob, chest);
        bob.closeInventory();
        assertEquals("§7Lockpicking aborted.", last(bob));

        server.rightClick(bob, chest);
        // Teleporting to z = 10, seven blocks from the chest, ends the game within three ticks.
        bob.teleport(new Location(server.getWorld(), 0.5, 64, 10));
        server.tick(3);
        assertEquals("§cYou moved too far from the lock.", last(bob));
        server.tick(1);
        assertEquals("Crafting", bob.getOpenInventory().getTitle());
    }

    @Test
    void refusals() {
        bob.setPermission("lanlavik.lockpick", false);
        assertRefused(bob, "§cYou may not pick locks.");
        assertRefused(alice, "§cThis is your own chest.");
        bob.setPermission("lanlavik.lockpick", true);
        plugin.getLockLogic().addFriendToSign(chest, bob.getUniqueId());
        assertRefused(bob, "§cYou have access to this chest already.");
        plugin.getLockLogic().removeFriendFromSign(chest, bob.getUniqueId());
        alice.setPermission("lanlavik.vip", true);
        // While alice is online, her VIP permission protects her chest. Once she is offline, being
        // an op does.
        assertRefused(bob, "§cThis owner is protected while online.");
        server.quit(alice);
        alice.setOp(true);
        assertRefused(bob, "§cThis chest belongs to an admin and cannot be picked.");
        // A fresh trapped chest at (5, 64, 3) has no sign, so it is not locked.
        chest = block(5, 64, 3, Material.TRAPPED_CHEST);
        assertRefused(bob, "§7This chest is not locked.");
    }

    void assertRefused(Player player, String message) {
        // Puts bob's lockpick stack in slot 0 so that alice can attempt a pick too. A refusal
        // cancels the click and leaves the minigame unopened.
        player.getInventory().setItem(0, bob.getInventory().getItemInMainHand());
        assertTrue(server.rightClick(player, chest).isCancelled());
        assertEquals(message, last(player));
        assertEquals("Crafting", player.getOpenInventory().getTitle());
    }
}
