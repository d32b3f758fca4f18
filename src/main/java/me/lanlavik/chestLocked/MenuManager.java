/*
 * Drives the lock management menus: a main menu with buttons and three head-picker menus (nearby
 * player to befriend, current friends to remove, nearby player to take ownership).
 * openManagementGUI records in openGUIs which block a player is managing, and the click handler
 * looks that block up to act on it. Menus are recognised only by their exact titles, and each head
 * carries its target's UUID under PLAYER_UUID_KEY. openGUI flags the player in playersOpeningGUI
 * before opening, so the close handler keeps the block entry when one menu replaces another and
 * drops it only on a real close.
 */
package me.lanlavik.chestLocked;

import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import org.bukkit.Bukkit;
import org.bukkit.ChatColor;
import org.bukkit.Material;
import org.bukkit.NamespacedKey;
import org.bukkit.OfflinePlayer;
import org.bukkit.Sound;
import org.bukkit.block.Block;
import org.bukkit.block.Sign;
import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.Listener;
import org.bukkit.event.inventory.InventoryClickEvent;
import org.bukkit.event.inventory.InventoryCloseEvent;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.meta.ItemMeta;
import org.bukkit.inventory.meta.SkullMeta;
import org.bukkit.persistence.PersistentDataType;

public class MenuManager implements Listener {

    private final ChestLocked plugin;
    private final TaxManager taxManager;
    private final PlayerDataManager playerDataManager;
    private final MessageManager messageManager;
    /**
     * Tags head items with the target player's UUID as a string; the click handler ignores any
     * item in a picker menu without this tag.
     */
    private final NamespacedKey PLAYER_UUID_KEY;

    /**
     * Player UUID to the block their menus act on; only openManagementGUI writes it, so the picker
     * menus always act on the block of the last management menu opened.
     */
    private final Map<UUID, Block> openGUIs = new HashMap<>();
    /**
     * Players whose current menu is being replaced by another from this class, so the close event
     * for the old menu does not drop their block entry.
     */
    private final Set<UUID> playersOpeningGUI = new HashSet<>();

    public MenuManager(ChestLocked plugin, TaxManager taxManager, PlayerDataManager playerDataManager, MessageManager messageManager) {
        this.plugin = plugin;
        this.taxManager = taxManager;
        this.playerDataManager = playerDataManager;
        this.messageManager = messageManager;
        this.PLAYER_UUID_KEY = new NamespacedKey(plugin, "menu_player_uuid");
    }

    /**
     * Without a lock sign the player gets an error and nothing is recorded or opened.
     */
    public void openManagementGUI(Player player, Block block, LockLogic logic) {
        Sign sign = logic.findSign(block);
        if (sign == null) { player.sendMessage(ChatColor.RED + "Error: Lock sign not found!"); return; }
        // Recorded before the menu opens, since the click handler has no other way to know which
        // block a button applies to.
        openGUIs.put(player.getUniqueId(), block);

        Inventory gui = Bukkit.createInventory(null, 18, "§8Chest Management");
        double bal = taxManager.getSignBalance(block, logic);

        long lastPaid = sign.getPersistentDataContainer().getOrDefault(taxManager.TAX_KEY, PersistentDataType.LONG, 0L);
        long intervalHours = plugin.getConfig().getLong("economy.tax-interval-hours", 24);
        // Converts the hour interval to milliseconds after the last payment, e.g. 24 hours gives
        // 86,400,000 ms; with no payment recorded lastPaid is 0, so the result lies far in the
        // past.
        long nextPayment = lastPaid + (intervalHours * 60L * 60L * 1000L);
        long remainingMillis = nextPayment - System.currentTimeMillis();

        int totalLocks = playerDataManager.getLockCount(player.getUniqueId());
        double finalTax = taxManager.calculateTax(player, totalLocks);

        // A due or overdue payment shows as pending; otherwise e.g. 5,400,000 ms remaining gives 1
        // hour and a remainder of 1,800,000 ms, shown as "1h 30m".
        String nextPayStr = (remainingMillis <= 0) ? "§6Pending Check..." : String.format("§f%dh %dm", (remainingMillis / (1000 * 60 * 60)), (remainingMillis % (1000 * 60 * 60)) / (1000 * 60));
        // Whole days the balance covers, truncated: a balance of 50 at a tax of 9 shows 5; a tax
        // of 0.001 or less shows 999.
        int daysCoverage = (finalTax > 0.001) ? (int)(bal / finalTax) : 999;

        double depositAmount = plugin.getConfig().getDouble("economy.deposit-amount", 100.0);

        // The click handler picks the action by material, not slot, so each material here must
        // stay unique within this menu.
        gui.setItem(0, createItem(Material.PAPER, "§b§lStatus & Info", "§7Bank Balance: §a$" + String.format("%.2f", bal), "§7Tax Rate: §e$" + String.format("%.2f", finalTax) + "/day", "§7Next Payment: " + nextPayStr, "§7Coverage: §f" + daysCoverage + " days"));
        gui.setItem(4, createItem(Material.GOLD_INGOT, "§6§lDeposit $" + depositAmount, "§7Add funds to chest bank", "§8(Priority for tax payments)"));
        gui.setItem(3, createItem(Material.PLAYER_HEAD, "§aAdd Friend", "§eNearby players only"));
        gui.setItem(5, createItem(Material.RED_DYE, "§cRemove Friends", "§7Manage access"));
        gui.setItem(8, createItem(Material.BARRIER, "§4Remove Lock", "§7Destroy protection"));
        gui.setItem(13, createItem(Material.WRITABLE_BOOK, "§eTransfer Ownership", "§7Give this lock to another player"));

        openGUI(player, gui);
        player.playSound(player.getLocation(), Sound.BLOCK_CHEST_OPEN, 0.5f, 1.2f);
    }

    @EventHandler
    public void onInventoryClose(InventoryCloseEvent event) {
        if (event.getPlayer() instanceof Player player) {
            // Runs on the next tick; a player flagged as opening another menu keeps the block
            // entry, and the flag is cleared either way.
            Bukkit.getScheduler().runTask(plugin, () -> {
                if (!playersOpeningGUI.contains(player.getUniqueId())) openGUIs.remove(player.getUniqueId());
                playersOpeningGUI.remove(player.getUniqueId());
            });
        }
    }

    @EventHandler
    public void onInventoryClick(InventoryClickEvent event) {
        String title = event.getView().getTitle();
        // Any inventory view with one of these titles is treated as one of these menus, and every
        // click in it is cancelled so no item can be taken or moved.
        if (!title.equals("§8Chest Management") && !title.equals("Select Nearby Player") && !title.equals("Current Friends") && !title.equals("Select New Owner")) return;
        event.setCancelled(true);
        // Clicks in the player's own inventory below the menu are no buttons.
        if (event.getClickedInventory() != event.getView().getTopInventory()) return;
        if (!(event.getWhoClicked() instanceof Player player)) return;

        Block block = openGUIs.get(player.getUniqueId());
        // No recorded block, e.g. after the entry was dropped on close, means no action is
        // possible, so the menu is closed.
        if (block == null || event.getCurrentItem() == null) { player.closeInventory(); return; }

        LockLogic logic = plugin.getLockLogic();
        if (title.equals("§8Chest Management")) {
            Material type = event.getCurrentItem().getType();
            if (type == Material.GOLD_INGOT) {
                double amount = plugin.getConfig().getDouble("economy.deposit-amount", 100.0);
                // The menu is reopened only after a successful deposit, which redraws the balance,
                // tax and coverage; a failed deposit leaves the old menu open.
                if (taxManager.depositToSign(player, block, logic, amount)) openManagementGUI(player, block, logic);
            } else if (type == Material.PLAYER_HEAD) {
                openFriendSelector(player);
            } else if (type == Material.RED_DYE) {
                openFriendRemover(player, block, logic);
            } else if (type == Material.BARRIER) {
                // Closing afterwards makes the close handler drop this player's block entry.
                logic.removeLock(block);
                player.playSound(player.getLocation(), Sound.BLOCK_ANVIL_BREAK, 1, 1);
                player.closeInventory();
                player.sendMessage(messageManager.get("lock-removed"));
            } else if (type == Material.WRITABLE_BOOK) {
                openOwnerSelector(player);
            }
        } else {
            ItemMeta meta = event.getCurrentItem().getItemMeta();
            if (meta == null) return;
            // Untagged items, such as the "No Friends" barrier, carry no UUID and are ignored
            // here.
            String uuidStr = meta.getPersistentDataContainer().get(PLAYER_UUID_KEY, PersistentDataType.STRING);
            if (uuidStr == null) return;

            UUID targetUUID = UUID.fromString(uuidStr);
            // The name shown in messages comes from the head's display name with colour codes
            // stripped.
            String targetName = ChatColor.stripColor(meta.getDisplayName());

            switch (title) {
                case "Select Nearby Player" -> {
                    logic.addFriendToSign(block, targetUUID);
                    player.sendMessage(messageManager.get("friend-added", "%player%", targetName));
                    player.playSound(player.getLocation(), Sound.ENTITY_PLAYER_LEVELUP, 1, 1);
                    // Reopening the main menu records the same block again and returns the player
                    // to it with refreshed info.
                    openManagementGUI(player, block, logic);
                }
                case "Current Friends" -> {
                    logic.removeFriendFromSign(block, targetUUID);
                    player.sendMessage(messageManager.get("friend-removed", "%player%", targetName));
                    player.playSound(player.getLocation(), Sound.ENTITY_PLAYER_LEVELUP, 1, 1);
                    openManagementGUI(player, block, logic);
                }
                case "Select New Owner" -> {
                    // The menu is closed instead of reopened once ownership has been handed to
                    // transferOwnership.
                    logic.transferOwnership(block, player, targetUUID, targetName);
                    player.closeInventory();
                }
            }
        }
    }

    /**
     * Lists every other player inside a box reaching radius blocks from p in each axis; addItem's
     * leftovers are discarded, so beyond 27 players the extra heads are not shown.
     */
    private void openFriendSelector(Player p) {
        Inventory gui = Bukkit.createInventory(null, 27, "Select Nearby Player");
        double radius = plugin.getConfig().getDouble("settings.proximity-radius", 20.0);
        boolean found = false;
        for (org.bukkit.entity.Entity entity : p.getNearbyEntities(radius, radius, radius)) {
            if (entity instanceof Player nearby && !nearby.equals(p)) {
                ItemStack head = new ItemStack(Material.PLAYER_HEAD);
                SkullMeta meta = (SkullMeta) head.getItemMeta();
                if (meta != null) {
                    meta.setOwningPlayer(nearby);
                    meta.setDisplayName("§e" + nearby.getName());
                    meta.getPersistentDataContainer().set(PLAYER_UUID_KEY, PersistentDataType.STRING, nearby.getUniqueId().toString());
                    head.setItemMeta(meta);
                }
                gui.addItem(head);
                found = true;
            }
        }
        // With nobody nearby the picker is never opened, so the main menu stays up and the block
        // entry is kept.
        if (!found) { p.sendMessage(messageManager.get("no-nearby-players")); return; }
        openGUI(p, gui);
    }

    private void openFriendRemover(Player p, Block b, LockLogic logic) {
        Inventory gui = Bukkit.createInventory(null, 9, "Current Friends");
        List<String> friends = logic.getFriends(b);
        // An empty list still opens the menu, showing an untagged barrier that clicks ignore.
        if (friends.isEmpty()) { gui.setItem(4, createItem(Material.BARRIER, "§cNo Friends", "§7Add friends from the main menu.")); }
        else {
            // Only 9 slots exist, so heads beyond the ninth friend are not added.
            for (String friendUUIDString : friends) {
                try {
                    // A stored entry that is not a valid UUID is logged and skipped, and the
                    // remaining friends are still listed.
                    UUID friendUUID = UUID.fromString(friendUUIDString);
                    OfflinePlayer friendPlayer = Bukkit.getOfflinePlayer(friendUUID);
                    ItemStack head = new ItemStack(Material.PLAYER_HEAD);
                    SkullMeta meta = (SkullMeta) head.getItemMeta();
                    if (meta != null) {
                        meta.setOwningPlayer(friendPlayer);
                        meta.setDisplayName("§e" + friendPlayer.getName());
                        meta.setLore(Collections.singletonList("§cClick to remove"));
                        meta.getPersistentDataContainer().set(PLAYER_UUID_KEY, PersistentDataType.STRING, friendUUID.toString());
                        head.setItemMeta(meta);
                    }
                    gui.addItem(head);
                } catch (IllegalArgumentException e) { plugin.getLogger().warning("Found an invalid UUID in a friends list: " + friendUUIDString); }
            }
        }
        openGUI(p, gui);
    }

    /**
     * Builds the same nearby-player list as openFriendSelector, with this title routing clicks to
     * an ownership transfer instead of a friend add.
     */
    private void openOwnerSelector(Player p) {
        Inventory gui = Bukkit.createInventory(null, 27, "Select New Owner");
        double radius = plugin.getConfig().getDouble("settings.proximity-radius", 20.0);
        boolean found = false;
        for (org.bukkit.entity.Entity entity : p.getNearbyEntities(radius, radius, radius)) {
            if (entity instanceof Player nearby && !nearby.equals(p)) {
                ItemStack head = new ItemStack(Material.PLAYER_HEAD);
                SkullMeta meta = (SkullMeta) head.getItemMeta();
                if (meta != null) {
                    meta.setOwningPlayer(nearby);
                    meta.setDisplayName("§e" + nearby.getName());
                    meta.setLore(Collections.singletonList("§cClick to transfer ownership"));
                    meta.getPersistentDataContainer().set(PLAYER_UUID_KEY, PersistentDataType.STRING, nearby.getUniqueId().toString());
                    head.setItemMeta(meta);
                }
                gui.addItem(head);
                found = true;
            }
        }
        if (!found) { p.sendMessage(messageManager.get("no-nearby-players")); return; }
        openGUI(p, gui);
    }

    /**
     * The flag is set before openInventory, so the close of the menu being replaced already sees
     * it when the deferred close task runs.
     */
    private void openGUI(Player player, Inventory gui) {
        playersOpeningGUI.add(player.getUniqueId());
        player.openInventory(gui);
    }

    /**
     * Builds a menu item with the given name and lore lines, in the order given.
     */
    private ItemStack createItem(Material material, String name, String... lore) {
        // If the item has no meta, it is returned plain, without name or lore.
        ItemStack item = new ItemStack(material); ItemMeta meta = item.getItemMeta(); if (meta != null) { meta.setDisplayName(name); meta.setLore(Arrays.asList(lore)); item.setItemMeta(meta); } return item;
    }
}
