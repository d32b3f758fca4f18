/*
 * Checks that a lock holds against the world and that the lanlavik command answers each kind of
 * sender. Each test starts with Alice's chest at (0,64,3) locked by a sign at (0,64,2) and an
 * unlocked stone at (0,64,0). The tests fire events through the server and then read the cancel
 * flag, the trimmed block lists, the redstone current or the messages. Several tests change
 * config.yml or messages.yml and reload them, so a test leans on the exact text those files hold.
 */
package me.lanlavik.chestLocked;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.ArrayList;
import java.util.List;

import org.bukkit.Bukkit;
import org.bukkit.Material;
import org.bukkit.block.Block;
import org.bukkit.block.BlockFace;
import org.bukkit.block.Chest;
import org.bukkit.event.block.BlockExplodeEvent;
import org.bukkit.event.block.BlockPistonExtendEvent;
import org.bukkit.event.block.BlockPistonRetractEvent;
import org.bukkit.event.block.BlockRedstoneEvent;
import org.bukkit.event.block.SignChangeEvent;
import org.bukkit.event.entity.EntityExplodeEvent;
import org.bukkit.event.inventory.InventoryMoveItemEvent;
import org.bukkit.inventory.Inventory;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

/**
 * Jobs 8 and 9: what the world can't do to a lock, and the lanlavik command.
 */
class ProtectionCommandTest extends PluginTest {
    Block chest;
    Block sign;
    Block stone;

    @BeforeEach
    void lockChest() {
        chest = lock(alice, block(0, 64, 3, Material.CHEST));
        sign = chest.getRelative(BlockFace.NORTH);
        stone = block(0, 64, 0, Material.STONE);
    }

    /**
     * For a chest with a same-type chest beside it, this gives the double chest's inventory.
     */
    Inventory inventory(Block container) { return ((Chest) container.getState()).getInventory(); }

    @Test
    void explosionsSpareLocksAndPistonsCannotMoveThem() {
        // The lists are mutable ArrayLists because the plugin removes locked blocks from them;
        // both the chest and its sign must go, leaving only the stone.
        EntityExplodeEvent entity = server.fire(new EntityExplodeEvent(new ArrayList<>(List.of(chest, sign, stone))));
        assertEquals(List.of(stone), entity.blockList());
        BlockExplodeEvent bed = server.fire(new BlockExplodeEvent(stone, new ArrayList<>(List.of(sign, chest, stone))));
        assertEquals(List.of(stone), bed.blockList());

        // One locked block among the moved ones cancels the push; here the sign alone is enough
        // for a pull, and a list without locked blocks passes.
        assertTrue(server.fire(new BlockPistonExtendEvent(stone, List.of(stone, chest))).isCancelled());
        assertTrue(server.fire(new BlockPistonRetractEvent(stone, List.of(sign))).isCancelled());
        assertFalse(server.fire(new BlockPistonExtendEvent(stone, List.of(stone))).isCancelled());
    }

    @Test
    void hoppersPullOnlyIntoTheSameOwnersLock() {
        // Bob starts with no money; he gets 100 before locking, and the next assert checks that
        // his lock went through.
        economy.give(bob, 100);
        // The chests stand at x 0, 5, 8 and 11, at least three apart, so none touches another and
        // merges into a double chest.
        Block bobs = lock(bob, block(5, 64, 3, Material.CHEST));
        assertTrue(plugin.getLockLogic().isLockedGlobally(bobs));
        Block alices = lock(alice, block(8, 64, 3, Material.CHEST));
        Block open = block(11, 64, 3, Material.CHEST);
        // With Alice's chest as the first inventory, a move is allowed only into another lock of
        // hers. Bob's lock, an unlocked chest and an inventory with no holder all cancel, while
        // the unlocked chest as the first one may move into hers.
        assertTrue(server.fire(new InventoryMoveItemEvent(inventory(chest), inventory(bobs))).isCancelled());
        assertFalse(server.fire(new InventoryMoveItemEvent(inventory(chest), inventory(alices))).isCancelled());
        assertTrue(server.fire(new InventoryMoveItemEvent(inventory(chest), inventory(open))).isCancelled());
        assertTrue(server.fire(new InventoryMoveItemEvent(inventory(chest), Bukkit.createInventory(null, 5, "Hopper Minecart"))).isCancelled());
        assertFalse(server.fire(new InventoryMoveItemEvent(inventory(open), inventory(chest))).isCancelled());
    }

    @Test
    void redstoneKeepsTheCurrentOfLockedDoorsTrapdoorsAndGates() {
        for (Material type : new Material[]{Material.OAK_DOOR, Material.OAK_TRAPDOOR, Material.OAK_FENCE_GATE}) {
            // Distinct ordinals times 3 give each type its own x, so the three locked blocks never
            // share a spot.
            Block locked = lock(alice, block(type.ordinal() * 3, 70, 0, type));
            // The plugin sets the new current back to the old 0; the unlocked door at y 75 keeps
            // 15.
            assertEquals(0, server.fire(new BlockRedstoneEvent(locked, 0, 15)).getNewCurrent());
        }
        assertEquals(15, server.fire(new BlockRedstoneEvent(block(0, 75, 0, Material.OAK_DOOR), 0, 15)).getNewCurrent());
    }

    @Test
    void chestsMergeOnlyWithOwnLocksUnlessMergingIsAllowed() throws Exception {
        // (1,64,3) is just east of the locked chest, so Bob's chest there would merge with it;
        // once cancelled, placeBlock turns the spot back to air.
        assertTrue(server.placeBlock(bob, block(1, 64, 3, Material.AIR), Material.CHEST).isCancelled());
        assertEquals("§cYou cannot place a chest next to a locked chest of another player.", last(bob));
        assertEquals(Material.AIR, chest.getRelative(BlockFace.EAST).getType());
        // Alice may merge with her own lock at the same spot.
        assertFalse(server.placeBlock(alice, block(1, 64, 3, Material.AIR), Material.CHEST).isCancelled());

        edit("config.yml", "prevent-chest-merge: true", "prevent-chest-merge: false");
        // Rereads the edited config without a restart; if the searched text is missing, edit
        // changes nothing and the last assert fails.
        plugin.getLockLogic().loadConfig();
        // (-1,64,3) is on the west side of the locked chest.
        assertFalse(server.placeBlock(bob, block(-1, 64, 3, Material.AIR), Material.CHEST).isCancelled());
    }

    @Test
    void onlyAdminsEditALockSign() {
        // Bob neither owns the lock nor is an op; as an op, the same change goes through.
        assertTrue(server.fire(new SignChangeEvent(sign, bob, new String[]{"", "Bob", "", ""})).isCancelled());
        assertEquals("§cYou cannot edit a lock sign.", last(bob));
        bob.setOp(true);
        assertFalse(server.fire(new SignChangeEvent(sign, bob, new String[]{"[Locked]", "Bob", "", ""})).isCancelled());
    }

    @Test
    void commandAnswersInfoMenuAndInstruction() {
        server.dispatch(server.getConsole(), "lanlavik info");
        // The whole console list is compared, so any extra console line breaks this.
        assertEquals(List.of("§8---------- §6ChestLocked §8----------", "§6ChestLocked §7v1.0", "§7Author: §flanlavik", "§8-------------------------------"),
                server.getConsoleMessages());
        // A non-op gets the same instruction for every subcommand, the admin ones and the bare
        // command included.
        for (String line : new String[]{"lanlavik menu", "lanlavik", "lanlavik open", "lanlavik reload", "lanlavik getlockpick"}) {
            server.dispatch(bob, line);
            assertEquals("§7Sneak and right-click your locked container to manage it.", last(bob));
        }
        assertEquals(List.of("info", "menu"), server.tabComplete(bob, "lanlavik "));
        // After getlockpick and a space, a non-op gets no suggestions.
        assertEquals(List.of(), server.tabComplete(bob, "lanlavik getlockpick "));
    }

    @Test
    void adminReloadsAndGetsLockpicks() throws Exception {
        bob.setOp(true);
        assertEquals(List.of("info", "menu", "reload", "getlockpick"), server.tabComplete(bob, "lanlavik "));
        // The typed 1 gives the amounts 1 and 16.
        assertEquals(List.of("1", "16"), server.tabComplete(bob, "lanlavik getlockpick 1"));

        edit("config.yml", "lock-tag: '[Locked]'", "lock-tag: '[Private]'");
        edit("messages.yml", "Configuration and messages reloaded.", "Reloaded!");
        server.dispatch(bob, "lanlavik reload");
        assertEquals("§aReloaded!", last(bob));
        // The old [Locked] tag no longer locks once the tag is [Private].
        lock(alice, block(5, 64, 3, Material.BARREL));
        assertFalse(plugin.getLockLogic().isLockedGlobally(block(5, 64, 3, Material.BARREL)));
        // The lowercase [private] is still taken as a lock tag, and the line is rewritten in the
        // config's case with a dark red colour code.
        server.placeSign(alice, block(8, 64, 3, Material.BARREL), BlockFace.NORTH, "[private]");
        assertEquals("§4[Private]", line(block(8, 64, 3, Material.BARREL).getRelative(BlockFace.NORTH), 0));

        server.dispatch(bob, "lanlavik getlockpick");
        assertEquals(1, bob.getInventory().getItemInMainHand().getAmount());
        // This batch of 5 lands in slot 1, next to the single lockpick already in the hand.
        server.dispatch(bob, "lanlavik getlockpick 5");
        assertEquals(5, bob.getInventory().getItem(1).getAmount());
        assertEquals("§aYou received 5 lockpick(s).", last(bob));
        server.dispatch(bob, "lanlavik getlockpick abc");
        assertEquals("§cInvalid number: abc", last(bob));
        // Text that is not a number and 0 are both refused, each with its own message.
        server.dispatch(bob, "lanlavik getlockpick 0");
        assertEquals("§cAmount must be a positive number.", last(bob));
        server.dispatch(server.getConsole(), "lanlavik getlockpick");
        // The console list holds only this line, since nothing else in this test wrote to it.
        assertEquals(List.of("Only players can use this command."), server.getConsoleMessages());
    }
}
