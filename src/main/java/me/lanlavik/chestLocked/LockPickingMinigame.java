/*
 * Runs a timing minigame for picking locked chests. Right-clicking a locked chest with a tagged
 * tripwire hook opens a 27-slot menu whose middle row holds a lime indicator that bounces between
 * slots 9 and 17. Clicking while it sits on slot 13 opens the chest, logs the pick and alerts the
 * owner; any other click fails and takes one hook. Per-player state lives in maps keyed by UUID:
 * the repeating task, indicator position and direction, and the target block. Control runs
 * onInteract, openLockpickingGUI, startMinigameTask, updateIndicator on each tick; a click calls
 * safeCloseInventory, and onInventoryClose clears all state.
 */
package me.lanlavik.chestLocked;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.UUID;

import org.bukkit.Bukkit;
import org.bukkit.Material;
import org.bukkit.NamespacedKey;
import org.bukkit.OfflinePlayer;
import org.bukkit.Particle;
import org.bukkit.Sound;
import org.bukkit.block.Block;
import org.bukkit.block.Chest;
import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.Listener;
import org.bukkit.event.inventory.InventoryClickEvent;
import org.bukkit.event.inventory.InventoryCloseEvent;
import org.bukkit.event.player.PlayerInteractEvent;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.meta.ItemMeta;
import org.bukkit.persistence.PersistentDataType;
import org.bukkit.scheduler.BukkitRunnable;
import org.bukkit.scheduler.BukkitTask;

public class LockPickingMinigame implements Listener {

    private final ChestLocked plugin;
    /**
     * Key "item_type" in the plugin's namespace; the string value "lockpick" marks items built by
     * getLockpickItem and is what onInteract checks.
     */
    private final NamespacedKey lockpickKey;
    /**
     * One repeating task per player; cancelled and removed in onInventoryClose.
     */
    private final HashMap<UUID, BukkitTask> activeTasks = new HashMap<>();
    private final HashMap<UUID, Integer> indicatorPositions = new HashMap<>(); // Current slot index
    private final HashMap<UUID, Boolean> indicatorDirections = new HashMap<>(); // True = Right, False = Left
    private final HashMap<UUID, Block> pickingBlock = new HashMap<>(); // Track which block the player is picking
    private final MessageManager messageManager;
    /**
     * Players whose menu close was scheduled by safeCloseInventory; used to ignore extra clicks
     * and to keep the aborted message from being sent.
     */
    private final Set<UUID> closingInventories = new HashSet<>();

    public LockPickingMinigame(ChestLocked plugin) {
        this.plugin = plugin;
        this.lockpickKey = new NamespacedKey(plugin, "item_type");
        // Builds its own MessageManager rather than sharing the one created in
        // ChestLocked.onEnable.
        this.messageManager = new MessageManager(plugin);
    }

    /**
     * Recognition depends on the material plus the persistent tag, not on the display name or
     * lore, so a renamed plain hook is not treated as a lockpick.
     */
    public ItemStack getLockpickItem() {
        ItemStack item = new ItemStack(Material.TRIPWIRE_HOOK);
        ItemMeta meta = item.getItemMeta();
        if (meta != null) {
            meta.setDisplayName("§eLockpick");
            List<String> lore = new ArrayList<>();
            lore.add("§7Use this on a locked chest to start lockpicking.");
            meta.setLore(lore);
            meta.getPersistentDataContainer().set(lockpickKey, PersistentDataType.STRING, "lockpick");
            item.setItemMeta(meta);
        }
        return item;
    }

    @EventHandler
    public void onInteract(PlayerInteractEvent event) {
        // The action string matches both right-click kinds; the non-null clicked block limits this
        // to clicks on a block.
        if (event.getAction().toString().contains("RIGHT_CLICK") && event.getClickedBlock() != null) {
            if (event.getClickedBlock().getType() == Material.CHEST || event.getClickedBlock().getType() == Material.TRAPPED_CHEST) {
                ItemStack item = event.getItem();
                if (item != null && item.getType() == Material.TRIPWIRE_HOOK && item.hasItemMeta()) {
                    if ("lockpick".equals(Objects.requireNonNull(item.getItemMeta()).getPersistentDataContainer().get(lockpickKey, PersistentDataType.STRING))) {
                        // Cancelled before the permission and ownership checks, so a tagged hook
                        // never opens the chest normally, even when the pick is refused.
                        event.setCancelled(true);
                        Player player = event.getPlayer();
                        
                        if (!player.hasPermission("lanlavik.lockpick")) {
                            player.sendMessage(messageManager.get("lockpick-no-permission"));
                            return;
                        }

                        Block block = event.getClickedBlock();
                        // Refusals are checked in order: not locked, own chest, friend, owner is
                        // op, owner is online with the VIP permission.
                        if (plugin.getLockLogic().isLockedGlobally(block)) {
                            if (plugin.getLockLogic().isOwner(block, player)) {
                                player.sendMessage(messageManager.get("lockpick-own-chest"));
                                return;
                            }
                            if (plugin.getLockLogic().isFriend(block, player)) {
                                player.sendMessage(messageManager.get("lockpick-friend-chest"));
                                return;
                            }

                            UUID ownerUUID = plugin.getLockLogic().getOwnerUUID(block);
                            // With no owner UUID the op, VIP and alert steps are skipped and the
                            // minigame still starts.
                            if (ownerUUID != null) {
                                // Check if owner is OP
                                OfflinePlayer ownerOffline = Bukkit.getOfflinePlayer(ownerUUID);
                                // Op status is read from the offline player, so it protects the
                                // chest whether or not the owner is online.
                                if (ownerOffline.isOp()) {
                                    player.sendMessage(messageManager.get("lockpick-admin-chest-protected"));
                                    return;
                                }

                                Player ownerOnline = Bukkit.getPlayer(ownerUUID);
                                // The VIP permission is checked only for an online owner; a VIP
                                // owner who is offline does not block the pick.
                                if (ownerOnline != null && ownerOnline.hasPermission("lanlavik.vip")) {
                                    player.sendMessage(messageManager.get("lockpick-vip-protected"));
                                    return;
                                }

                                if (ownerOnline != null) {
                                    Map<String, String> params = new HashMap<>();
                                    params.put("%player%", player.getName());
                                    params.put("%x%", String.valueOf(block.getX()));
                                    params.put("%y%", String.valueOf(block.getY()));
                                    params.put("%z%", String.valueOf(block.getZ()));
                                    ownerOnline.sendMessage(messageManager.get("lockpick-started-alert", params));
                                }
                            }
                            
                            // Store the block being picked
                            pickingBlock.put(player.getUniqueId(), block);
                            // The block is stored first because the repeating task reads it for
                            // the distance check and particles.
                            openLockpickingGUI(player);
                        } else {
                            player.sendMessage(messageManager.get("lockpick-not-locked"));
                        }
                    }
                }
            }
        }
    }

    private void openLockpickingGUI(Player player) {
        // The title "Lockpicking..." is how the task, click and close handlers recognize this
        // menu, so all four places must use the same text.
        Inventory gui = Bukkit.createInventory(player, 27, "Lockpicking...");
        
        // Fill with glass panes
        ItemStack blackPane = new ItemStack(Material.BLACK_STAINED_GLASS_PANE);
        ItemMeta blackMeta = blackPane.getItemMeta();
        if (blackMeta != null) {
            blackMeta.setDisplayName(" ");
            blackPane.setItemMeta(blackMeta);
        }
        
        ItemStack grayPane = new ItemStack(Material.GRAY_STAINED_GLASS_PANE);
        ItemMeta grayMeta = grayPane.getItemMeta();
        if (grayMeta != null) {
            grayMeta.setDisplayName(" ");
            grayPane.setItemMeta(grayMeta);
        }
        
        ItemStack goldBlock = new ItemStack(Material.GOLD_BLOCK);
        ItemMeta goldMeta = goldBlock.getItemMeta();
        if (goldMeta != null) {
            goldMeta.setDisplayName("§6Target");
            goldBlock.setItemMeta(goldMeta);
        }

        // Layout: slots 0-8 and 18-26 are black borders, 9-17 are the gray track, slot 13 is the
        // gold target and the indicator starts at 9.
        for (int i = 0; i < 9; i++) gui.setItem(i, blackPane);
        for (int i = 18; i < 27; i++) gui.setItem(i, blackPane);
        
        // Line from 9 to 17
        for (int i = 9; i < 18; i++) gui.setItem(i, grayPane);
        
        // Target is slot 13
        gui.setItem(13, goldBlock);
        
        // Initial indicator position: slot 9
        ItemStack limePane = new ItemStack(Material.LIME_STAINED_GLASS_PANE);
        ItemMeta limeMeta = limePane.getItemMeta();
        if (limeMeta != null) {
            limeMeta.setDisplayName("§aClick Now!");
            limePane.setItemMeta(limeMeta);
        }
        gui.setItem(9, limePane);
        
        player.openInventory(gui);
        // Started after the menu is opened, since each task run first checks that the open view
        // carries the minigame title.
        startMinigameTask(player, gui);
    }

    private void startMinigameTask(Player player, Inventory gui) {
        // Seeded to match the lime pane placed at slot 9, moving right.
        indicatorPositions.put(player.getUniqueId(), 9);
        indicatorDirections.put(player.getUniqueId(), true);
        
        // Used as both the initial delay and the period; with the default 3 ticks the indicator
        // moves one slot every 0.15 seconds, about 6.7 slots per second.
        long speed = plugin.getConfig().getLong("lockpicking.speed-ticks", 3);
        
        BukkitTask task = new BukkitRunnable() {
            @Override
            public void run() {
                // Only cancels the task; the map entries are cleared by onInventoryClose.
                if (!player.isOnline() || !player.getOpenInventory().getTitle().equals("Lockpicking...")) {
                    cancel();
                    return;
                }
                
                // Distance check
                Block target = pickingBlock.get(player.getUniqueId());
                if (target != null) {
                    // Default 5.0 blocks, measured from the player to the block's corner location.
                    double maxDist = plugin.getConfig().getDouble("lockpicking.max-distance", 5.0);
                    if (player.getLocation().distance(target.getLocation()) > maxDist) {
                        safeCloseInventory(player);
                        player.sendMessage(messageManager.get("lockpick-too-far"));
                        cancel();
                        return;
                    }
                    
                    // Lockpick particles at the target chest
                    target.getWorld().spawnParticle(Particle.CRIT, target.getLocation().add(0.5, 1, 0.5), 5, 0.2, 0.2, 0.2, 0);
                }

                updateIndicator(player, gui);
            }
        }.runTaskTimer(plugin, speed, speed);
        
        // Kept so onInventoryClose can cancel the task.
        activeTasks.put(player.getUniqueId(), task);
    }

    private void updateIndicator(Player player, Inventory gui) {
        // Returns once onInventoryClose has cleared this player's state.
        if (!indicatorPositions.containsKey(player.getUniqueId())) return;
        
        int pos = indicatorPositions.get(player.getUniqueId());
        boolean movingRight = indicatorDirections.get(player.getUniqueId());
        
        // Remove old pane
        if (pos == 13) {
            ItemStack goldBlock = new ItemStack(Material.GOLD_BLOCK);
            ItemMeta meta = goldBlock.getItemMeta(); if (meta != null) { meta.setDisplayName("§6Target"); goldBlock.setItemMeta(meta); }
            gui.setItem(pos, goldBlock);
        } else {
            ItemStack grayPane = new ItemStack(Material.GRAY_STAINED_GLASS_PANE);
            ItemMeta meta = grayPane.getItemMeta(); if (meta != null) { meta.setDisplayName(" "); grayPane.setItemMeta(meta); }
            gui.setItem(pos, grayPane);
        }

        // Direction flips on reaching an end. Moving right from 16 gives 17 and flips, so the next
        // call gives 16; the round trip is 16 steps, and slot 13 is visited twice in it.
        if (movingRight) {
            pos++;
            if (pos >= 17) movingRight = false;
        } else {
            pos--;
            if (pos <= 9) movingRight = true;
        }

        indicatorPositions.put(player.getUniqueId(), pos);
        indicatorDirections.put(player.getUniqueId(), movingRight);

        // Add indicator at new pos
        ItemStack limePane = new ItemStack(Material.LIME_STAINED_GLASS_PANE);
        ItemMeta meta = limePane.getItemMeta(); if (meta != null) { meta.setDisplayName("§aClick Now!"); limePane.setItemMeta(meta); }
        gui.setItem(pos, limePane);
        
        // A short sound on every step gives an audible beat for timing the click.
        player.playSound(player.getLocation(), Sound.BLOCK_NOTE_BLOCK_HAT, 0.5f, 1.0f);
    }

    @EventHandler
    public void onInventoryClick(InventoryClickEvent event) {
        if (event.getView().getTitle().equals("Lockpicking...")) {
            // Every click in this view is cancelled, including in the player's own inventory, so
            // no items can be moved.
            event.setCancelled(true);
            
            // Only allow clicks in the top inventory
            if (event.getClickedInventory() != event.getView().getTopInventory()) return;

            Player player = (Player) event.getWhoClicked();
            // The menu closes a tick after a click; further clicks until then do nothing.
            if (closingInventories.contains(player.getUniqueId())) return;
            // -1 stands for no running state and always counts as a failed pick.
            int currentPos = indicatorPositions.getOrDefault(player.getUniqueId(), -1);
            Block target = pickingBlock.get(player.getUniqueId());

            // Success depends only on where the indicator is when the click lands, not on which
            // slot was clicked.
            if (currentPos == 13) {
                // Success!
                player.playSound(player.getLocation(), Sound.ENTITY_EXPERIENCE_ORB_PICKUP, 1.0f, 1.0f);
                safeCloseInventory(player);
                player.sendMessage(messageManager.get("lockpick-success"));
                
                // The block type is checked again at click time before logging or opening
                // anything.
                if (target != null && (target.getType() == Material.CHEST || target.getType() == Material.TRAPPED_CHEST)) {
                    // Owner UUID is read on the main thread, before the database write is moved
                    // off it.
                    UUID ownerUUID = plugin.getLockLogic().getOwnerUUID(target);
                    
                    // Log successful lockpick to DB
                    new BukkitRunnable() {
                        @Override
                        public void run() {
                            plugin.getDatabaseManager().logSuccessfulLockpick(player, target.getLocation(), ownerUUID);
                        }
                    }.runTaskAsynchronously(plugin);

                    if (ownerUUID != null) {
                        Player owner = Bukkit.getPlayer(ownerUUID);
                        if (owner != null) {
                            Map<String, String> params = new HashMap<>();
                            params.put("%x%", String.valueOf(target.getX()));
                            params.put("%y%", String.valueOf(target.getY()));
                            params.put("%z%", String.valueOf(target.getZ()));
                            params.put("%player%", player.getName());
                            owner.sendMessage(messageManager.get("lockpick-alert", params));
                        }
                    }

                    // Open the chest on the next tick
                    if (target.getState() instanceof Chest chest) {
                        new BukkitRunnable() {
                            @Override
                            public void run() {
                                player.openInventory(chest.getInventory());
                            }
                        }.runTask(plugin);
                    }
                }
            } else {
                // Failed!
                player.playSound(player.getLocation(), Sound.BLOCK_ANVIL_BREAK, 1.0f, 1.0f);
                safeCloseInventory(player);
                player.sendMessage(messageManager.get("lockpick-failed"));
                
                // Consume one tripwire hook from the main hand
                ItemStack hand = player.getInventory().getItemInMainHand();
                if (hand.getType() == Material.TRIPWIRE_HOOK) {
                    hand.setAmount(hand.getAmount() - 1);
                }
            }
        }
    }

    @EventHandler
    public void onInventoryClose(InventoryCloseEvent event) {
        if (event.getView().getTitle().equals("Lockpicking...")) {
            UUID uuid = event.getPlayer().getUniqueId();
            
            // Closed by the player while the minigame was still running
            if (!closingInventories.contains(uuid) && activeTasks.containsKey(uuid)) {
                Player player = (Player) event.getPlayer();
                player.sendMessage(messageManager.get("lockpick-aborted"));
            }
            
            // All per-player state is cleared here, and the closing mark last, so the next pick
            // starts clean.
            if (activeTasks.containsKey(uuid)) {
                activeTasks.get(uuid).cancel();
                activeTasks.remove(uuid);
            }
            indicatorPositions.remove(uuid);
            indicatorDirections.remove(uuid);
            pickingBlock.remove(uuid);
            closingInventories.remove(uuid);
        }
    }

    private void safeCloseInventory(Player player) {
        // Marked before scheduling so clicks in the tick before the close are ignored and the
        // close handler knows the plugin closed the menu.
        closingInventories.add(player.getUniqueId());
        // Closed on the next tick, as closing a menu inside its click event is unsafe.
        Bukkit.getScheduler().runTask(plugin, player::closeInventory);
    }
}
