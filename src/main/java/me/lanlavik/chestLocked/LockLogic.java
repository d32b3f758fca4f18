package me.lanlavik.chestLocked;

import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.sql.PreparedStatement;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.EnumSet;
import java.util.List;
import java.util.Scanner;
import java.util.Set;
import java.util.UUID;
import java.util.logging.Level;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import net.md_5.bungee.api.ChatMessageType;
import net.md_5.bungee.api.chat.TextComponent;

import org.bukkit.Bukkit;
import org.bukkit.ChatColor;
import org.bukkit.Material;
import org.bukkit.NamespacedKey;
import org.bukkit.Sound;
import org.bukkit.Tag;
import org.bukkit.block.Block;
import org.bukkit.block.BlockFace;
import org.bukkit.block.BlockState;
import org.bukkit.block.Chest;
import org.bukkit.block.Sign;
import org.bukkit.block.data.Bisected;
import org.bukkit.block.data.Directional;
import org.bukkit.block.data.type.Door;
import org.bukkit.block.sign.Side;
import org.bukkit.command.Command;
import org.bukkit.command.CommandExecutor;
import org.bukkit.command.CommandSender;
import org.bukkit.command.TabCompleter;
import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.EventPriority;
import org.bukkit.event.Listener;
import org.bukkit.event.block.Action;
import org.bukkit.event.block.BlockBreakEvent;
import org.bukkit.event.block.BlockExplodeEvent;
import org.bukkit.event.block.BlockPistonExtendEvent;
import org.bukkit.event.block.BlockPistonRetractEvent;
import org.bukkit.event.block.BlockPlaceEvent;
import org.bukkit.event.block.BlockRedstoneEvent;
import org.bukkit.event.block.SignChangeEvent;
import org.bukkit.event.entity.EntityExplodeEvent;
import org.bukkit.event.inventory.InventoryMoveItemEvent;
import org.bukkit.event.player.PlayerInteractEvent;
import org.bukkit.event.player.PlayerJoinEvent;
import org.bukkit.event.player.PlayerQuitEvent;
import org.bukkit.inventory.DoubleChestInventory;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.ItemStack;
import org.bukkit.permissions.PermissionAttachmentInfo;
import org.bukkit.persistence.PersistentDataType;
import org.checkerframework.checker.nullness.qual.NonNull;
import org.checkerframework.checker.nullness.qual.Nullable;

/**
 * One instance acts as listener, command executor and tab completer. Lock state lives on the sign
 * blocks in the world; this object keeps only the tag, the material set and the fetched version
 * string.
 */
public class LockLogic implements Listener, CommandExecutor, TabCompleter {

    private final ChestLocked plugin;
    private final TaxManager taxManager;
    private final MenuManager menuManager;
    private final PlayerDataManager dataManager;
    private final MessageManager messageManager;
    private final DatabaseManager databaseManager;

    private String LOCK_TAG;
    private String STRIPPED_LOCK_TAG;
    /**
     * Only blocks of these materials get break, interact, piston and explosion protection. The set
     * is cleared and refilled on every reload.
     */
    private final Set<Material> LOCKABLE = EnumSet.noneOf(Material.class);

    /**
     * Both keys are scoped to the plugin and are read from the sign's persistent data container,
     * not the protected block's. FRIENDS_KEY holds comma-separated UUID strings, and
     * OWNER_UUID_KEY holds a single UUID string.
     */
    private final NamespacedKey FRIENDS_KEY;
    private final NamespacedKey OWNER_UUID_KEY;
    /**
     * Written by the asynchronous update task and read on the main thread in onPlayerJoin. It
     * stays null until a check returns a token, and while it is null no join notice is sent.
     */
    private String latestVersion = null;

    public LockLogic(ChestLocked plugin, TaxManager taxManager, MenuManager menuManager, PlayerDataManager dataManager, MessageManager messageManager, DatabaseManager databaseManager) {
        this.plugin = plugin;
        this.taxManager = taxManager;
        this.menuManager = menuManager;
        this.dataManager = dataManager;
        this.messageManager = messageManager;
        this.databaseManager = databaseManager;
        this.FRIENDS_KEY = new NamespacedKey(plugin, "lock_friends");
        this.OWNER_UUID_KEY = new NamespacedKey(plugin, "lock_owner_uuid");
        // The config is loaded first, so checkUpdate reads its check-updates switch from the
        // freshly reloaded file.
        loadConfig();
        checkUpdate();
    }

    /**
     * Reloads the config file and the messages, then rebuilds the tag and the lockable set.
     * Example: tag "[Locked]" with colour "&4" gives LOCK_TAG "§4[Locked]" and STRIPPED_LOCK_TAG
     * "[Locked]". The reload subcommand calls this too.
     */
    public void loadConfig() {
        plugin.reloadConfig();
        messageManager.loadMessages();
        String tag = plugin.getConfig().getString("settings.lock-tag", "[Locked]");
        String color = plugin.getConfig().getString("settings.lock-tag-color", "&4");
        this.LOCK_TAG = ChatColor.translateAlternateColorCodes('&', color + tag);
        this.STRIPPED_LOCK_TAG = ChatColor.stripColor(this.LOCK_TAG);
        LOCKABLE.clear();
        List<String> lockableMaterials = plugin.getConfig().getStringList("settings.lockable-blocks");
        for (String matName : lockableMaterials) {
            try {
                // Names are upper-cased, so "chest" in the config matches CHEST. An unknown name
                // is logged and skipped, and the remaining entries still load.
                LOCKABLE.add(Material.valueOf(matName.toUpperCase()));
            } catch (IllegalArgumentException e) {
                plugin.getLogger().warning("Invalid material in config 'lockable-blocks': " + matName);
            }
        }
    }
    
    /**
     * The network read runs off the main thread so the server does not stall. Only the first
     * whitespace-separated token of the response is used. Any case-insensitive mismatch with the
     * running version, newer or older, logs the warning. An I/O failure is logged and leaves
     * latestVersion unchanged.
     */
    private void checkUpdate() {
        if (!plugin.getConfig().getBoolean("settings.check-updates", true)) return;
        
        Bukkit.getScheduler().runTaskAsynchronously(plugin, () -> {
            try (InputStream inputStream = new URL("https://api.spigotmc.org/legacy/update.php?resource=131193").openStream();
                 Scanner scanner = new Scanner(inputStream)) {
                if (scanner.hasNext()) {
                    this.latestVersion = scanner.next();
                    if (!plugin.getDescription().getVersion().equalsIgnoreCase(latestVersion)) {
                        plugin.getLogger().warning("A new version (" + latestVersion + ") is available!");
                    }
                }
            } catch (IOException e) {
                plugin.getLogger().warning("Update check failed: " + e.getMessage());
            }
        });
    }

    /**
     * An item may leave a locked container only into another locked block inventory with the same
     * owner. Example: A's locked chest feeding an unlocked hopper is cancelled, while feeding A's
     * locked hopper is allowed. Moves out of an unlocked source are not checked here.
     */
    @EventHandler(priority = EventPriority.HIGHEST, ignoreCancelled = true)
    public void onHopperMove(InventoryMoveItemEvent e) {
        if (e.getSource().getHolder() instanceof BlockState) {
            Block sourceBlock = ((BlockState) e.getSource().getHolder()).getBlock();

            if (isLockedGlobally(sourceBlock)) {
                // A destination whose holder is not a block, such as an entity-held inventory, is
                // always refused.
                if (!(e.getDestination().getHolder() instanceof BlockState)) {
                    e.setCancelled(true);
                    return;
                }

                Block destBlock = ((BlockState) e.getDestination().getHolder()).getBlock();

                UUID sourceOwner = getOwnerUUID(sourceBlock);
                UUID destOwner = getOwnerUUID(destBlock);
                
                boolean sameOwner;
                if (sourceOwner != null && destOwner != null) {
                    sameOwner = sourceOwner.equals(destOwner);
                } else {
                    sameOwner = ChatColor.stripColor(getOwnerName(sourceBlock)).equalsIgnoreCase(ChatColor.stripColor(getOwnerName(destBlock)));
                }

                if (!isLockedGlobally(destBlock) || !sameOwner) {
                    e.setCancelled(true);
                }
            }
        }
    }

    @EventHandler(priority = EventPriority.HIGHEST, ignoreCancelled = true)
    public void onPistonExtend(BlockPistonExtendEvent e) { if (checkPiston(e.getBlocks())) e.setCancelled(true); }

    @EventHandler(priority = EventPriority.HIGHEST, ignoreCancelled = true)
    public void onPistonRetract(BlockPistonRetractEvent e) { if (checkPiston(e.getBlocks())) e.setCancelled(true); }

    /**
     * Returns true as soon as any moved block is a locked lockable block or a lock sign, and one
     * such block cancels the whole piston move. Checking the signs keeps a piston from pushing the
     * sign away and so unlocking the block.
     */
    private boolean checkPiston(List<Block> blocks) {
        for (Block b : blocks) {
            if (LOCKABLE.contains(b.getType()) && isLockedGlobally(b)) return true;
            if (Tag.SIGNS.isTagged(b.getType()) && b.getState() instanceof Sign) {
                if (isSignProtecting((Sign) b.getState())) return true;
            }
        }
        return false;
    }

    /**
     * Not ignoreCancelled. Instead of cancelling the blast, protected blocks are dropped from its
     * block list, so the rest of the explosion still breaks blocks.
     */
    @EventHandler(priority = EventPriority.HIGHEST)
    public void onExplode(EntityExplodeEvent e) {
        e.blockList().removeIf(b -> {
            if (LOCKABLE.contains(b.getType()) && isLockedGlobally(b)) return true;
            if (Tag.SIGNS.isTagged(b.getType())) {
                BlockState state = b.getState();
                if (state instanceof Sign) {
                    Sign s = (Sign) state;
                    if (isSignProtecting(s)) return true;
                }
            }
            return false;
        });
    }

    /**
     * Same filtering as onExplode, for explosions that a block starts rather than an entity.
     */
    @EventHandler(priority = EventPriority.HIGHEST)
    public void onBlockExplode(BlockExplodeEvent e) {
        e.blockList().removeIf(b -> {
            if (LOCKABLE.contains(b.getType()) && isLockedGlobally(b)) return true;
            if (Tag.SIGNS.isTagged(b.getType())) {
                BlockState state = b.getState();
                if (state instanceof Sign) {
                    Sign s = (Sign) state;
                    if (isSignProtecting(s)) return true;
                }
            }
            return false;
        });
    }

    @EventHandler(priority = EventPriority.HIGHEST, ignoreCancelled = true)
    public void onRedstone(BlockRedstoneEvent e) {
        Block b = e.getBlock();
        // Other locked lockable types, such as chests, receive their redstone current unchanged.
        if (LOCKABLE.contains(b.getType()) && isLockedGlobally(b)) {
            // Keep the old current so redstone cannot open locked doors, trapdoors or gates
            if (Tag.DOORS.isTagged(b.getType()) || Tag.TRAPDOORS.isTagged(b.getType()) || Tag.FENCE_GATES.isTagged(b.getType())) {
                e.setNewCurrent(e.getOldCurrent());
            }
        }
    }

    /**
     * Two paths. Breaking a lock sign is limited to the owner or an admin; breaking the locked
     * block itself gets the same limit with a different message. When the break goes ahead and the
     * sign stores a UUID, the owner's counter is decremented and the database row keyed by the
     * attached block is deleted. Name-only signs leave the counter and the table untouched.
     */
    @EventHandler(priority = EventPriority.HIGHEST, ignoreCancelled = true)
    public void onBlockBreak(BlockBreakEvent e) {
        Block b = e.getBlock();
        Player p = e.getPlayer();

        if (Tag.SIGNS.isTagged(b.getType()) && b.getState() instanceof Sign) {
            Sign sign = (Sign) b.getState();
            if (isSignProtecting(sign)) {
                Block attachedBlock = getAttachedBlock(b);
                if (!isOwner(attachedBlock, p) && !p.hasPermission("lanlavik.admin")) {
                    e.setCancelled(true);
                    p.sendMessage(messageManager.get("lock-removal-owner-only"));
                } else {
                    UUID ownerUUID = getOwnerUUID(attachedBlock);
                    if (ownerUUID != null) {
                        dataManager.decrementLock(ownerUUID);
                        removeLockFromDatabase(attachedBlock);
                    }
                }
                // The sign path ends here, so a lock sign on a lockable block is never judged
                // again by the block check below.
                return;
            }
        }
        if (LOCKABLE.contains(b.getType()) && isLockedGlobally(b)) {
            if (!isOwner(b, p) && !p.hasPermission("lanlavik.admin")) {
                e.setCancelled(true);
                p.sendMessage(messageManager.get("lock-removal-sign-first"));
            } else {
                UUID ownerUUID = getOwnerUUID(b);
                // The half of a double chest without the sign leaves the other half locked; the
                // row is kept at the block the sign hangs on, and door halves break together.
                Block signed = getAttachedBlock(findSign(b).getBlock());
                if (ownerUUID != null && (signed.equals(b) || b.getBlockData() instanceof Door)) {
                    dataManager.decrementLock(ownerUUID);
                    removeLockFromDatabase(signed);
                }
            }
        }
    }

    /**
     * Stops a chest from being placed next to a locked chest of the same type owned by someone
     * else, because the two would join into one double chest. Only the four horizontal neighbours
     * are checked. The owner may still merge, and the config switch turns the check off entirely.
     */
    @EventHandler(priority = EventPriority.HIGH, ignoreCancelled = true)
    public void onBlockPlace(BlockPlaceEvent e) {
        Block b = e.getBlock();
        if (!plugin.getConfig().getBoolean("protection.prevent-chest-merge", true)) return;

        if (b.getType() == Material.CHEST || b.getType() == Material.TRAPPED_CHEST) {
            for (BlockFace face : new BlockFace[]{BlockFace.NORTH, BlockFace.SOUTH, BlockFace.EAST, BlockFace.WEST}) {
                Block rel = b.getRelative(face);
                if (rel.getType() == b.getType() && isLockedGlobally(rel) && !isOwner(rel, e.getPlayer())) {
                    e.setCancelled(true);
                    e.getPlayer().sendMessage(messageManager.get("cannot-merge"));
                    return;
                }
            }
        }
    }

    @EventHandler(priority = EventPriority.HIGHEST, ignoreCancelled = true)
    public void onSignChange(SignChangeEvent e) {
        if (e.getBlock().getState() instanceof Sign) {
            Sign sign = (Sign) e.getBlock().getState();
            if (isSignProtecting(sign)) {
                if (!e.getPlayer().hasPermission("lanlavik.admin")) {
                    e.setCancelled(true);
                    e.getPlayer().sendMessage(messageManager.get("sign-edit-denied"));
                }
                return;
            }
        }

        // For a wall sign the attached block is behind its facing; for any other sign it is the
        // block below.
        Block attached = getAttachedBlock(e.getBlock());
        if (LOCKABLE.contains(attached.getType())) {
            String line0 = e.getLine(0);
            String strippedLine0 = (line0 != null) ? ChatColor.stripColor(line0) : "";

            boolean isManual = strippedLine0.equalsIgnoreCase(STRIPPED_LOCK_TAG);
            boolean isAuto = plugin.getConfig().getBoolean("settings.auto-lock-enabled") && Arrays.stream(e.getLines()).allMatch(s -> s.trim().isEmpty());

            if (isManual || isAuto) {
                Player p = e.getPlayer();

                // The sign is kept but rewritten with text that does not match the tag, so it does
                // not become a second lock sign.
                if (isLockedGlobally(attached)) {
                    p.sendMessage(messageManager.get("already-locked"));
                    e.setLine(0, ChatColor.translateAlternateColorCodes('&', "&cAlready"));
                    e.setLine(1, ChatColor.translateAlternateColorCodes('&', "&cLocked"));
                    return;
                }

                if (!p.hasPermission("lanlavik.use")) {
                    p.sendMessage(messageManager.get("no-lock-permission"));
                    e.setCancelled(true);
                    return;
                }

                if (hasReachedLockLimit(p)) {
                    int limit = getLockLimit(p);
                    p.sendMessage(messageManager.get("limit-reached", "%limit%", String.valueOf(limit)));
                    e.setCancelled(true);
                    return;
                }
                
                // The lines are written before payment is known; the deferred task blanks them
                // again if applyLockData returns false.
                e.setLine(0, LOCK_TAG);
                e.setLine(1, p.getName());
                
                // The sign state is only written after this event, so store the lock data one tick later
                Bukkit.getScheduler().runTask(plugin, () -> {
                    // A failed payment clears the tag and name again, so the sign locks nothing.
                    Sign signToUpdate = (Sign) e.getBlock().getState();
                    if (!applyLockData(p, signToUpdate)) {
                        signToUpdate.getSide(Side.FRONT).setLine(0, "");
                        signToUpdate.getSide(Side.FRONT).setLine(1, "");
                        signToUpdate.update();
                    }
                });
            }
        }
    }

    /**
     * Loads the player's stored data, which includes the lock count that hasReachedLockLimit
     * reads. Operators see the update notice only after a successful check that found a differing
     * version.
     */
    @EventHandler
    public void onPlayerJoin(PlayerJoinEvent e) {
        dataManager.loadPlayerData(e.getPlayer().getUniqueId());
        if (e.getPlayer().isOp() && latestVersion != null && !plugin.getDescription().getVersion().equalsIgnoreCase(latestVersion)) {
            e.getPlayer().sendMessage(messageManager.get("update-notification", "%version%", latestVersion));
        }
    }

    @EventHandler
    public void onPlayerQuit(PlayerQuitEvent e) {
        // Paired with the load on join, so the data stays in memory only while the player is
        // online.
        dataManager.unloadPlayerData(e.getPlayer().getUniqueId());
    }

    @EventHandler(priority = EventPriority.HIGHEST)
    public void onSignInteract(PlayerInteractEvent e) {
        Block b = e.getClickedBlock();
        if (b == null || e.getAction() != Action.RIGHT_CLICK_BLOCK) return;
        if (!Tag.SIGNS.isTagged(b.getType())) return;
        
        if (!(b.getState() instanceof Sign)) return;
        Sign sign = (Sign) b.getState();
        
        Block attachedTo = getAttachedBlock(b);
        if (!LOCKABLE.contains(attachedTo.getType())) return;

        String line0 = sign.getSide(Side.FRONT).getLine(0);
        String strippedLine0 = ChatColor.stripColor(line0);

        if (strippedLine0.trim().isEmpty()) {
            if (isLockedGlobally(attachedTo)) { e.getPlayer().sendMessage(messageManager.get("already-locked")); return; }
            if (!e.getPlayer().hasPermission("lanlavik.use")) { e.getPlayer().sendMessage(messageManager.get("no-lock-permission")); e.setCancelled(true); return; }
            if (hasReachedLockLimit(e.getPlayer())) {
                int limit = getLockLimit(e.getPlayer());
                e.getPlayer().sendMessage(messageManager.get("limit-reached", "%limit%", String.valueOf(limit)));
                e.setCancelled(true);
                return;
            }
            // Unlike onSignChange, the tag and the name are written only after payment succeeds,
            // so nothing needs to be rolled back.
            if (applyLockData(e.getPlayer(), sign)) {
                sign.getSide(Side.FRONT).setLine(0, LOCK_TAG);
                sign.getSide(Side.FRONT).setLine(1, e.getPlayer().getName());
                sign.update();
            }
            e.setCancelled(true);
        } else if (isSignProtecting(sign)) {
            e.setCancelled(true);
            if (!e.getPlayer().isSneaking()) {
                // The balance defaults to 0.0 when the sign has none and is shown with two
                // decimals; for example, 12.5 shows as "12.50".
                double bal = sign.getPersistentDataContainer().getOrDefault(taxManager.BALANCE_KEY, PersistentDataType.DOUBLE, 0.0);
                e.getPlayer().spigot().sendMessage(ChatMessageType.ACTION_BAR, new TextComponent(messageManager.get("status-bar", "%balance%", String.format("%.2f", bal))));
            }
        }
    }
    
    /**
     * Charges the lock fee, stores the owner UUID on the sign, inserts the database row and
     * increments the owner's counter. It returns false only when the player cannot afford the fee,
     * and then nothing has been written. It never sets the sign's text lines: onSignInteract
     * writes them after a true result, and onSignChange's deferred task blanks them after a false
     * one.
     */
    private boolean applyLockData(Player p, Sign sign) {
        double cost = plugin.getConfig().getDouble("economy.lock-cost", 50.0);
        // The fee applies only when an economy is hooked and the player lacks
        // lanlavik.bypass.cost; without an economy locking is free.
        if (taxManager.getEconomy() != null && !p.hasPermission("lanlavik.bypass.cost")) {
            if (!taxManager.getEconomy().has(p, cost)) {
                 p.sendMessage(messageManager.get("insufficient-funds", "%cost%", String.format("%.2f", cost)));
                 return false;
            }
            taxManager.getEconomy().withdrawPlayer(p, cost);
            p.sendMessage(messageManager.get("lock-fee-paid", "%cost%", String.format("%.2f", cost)));
        }

        // The database row is keyed by the world and coordinates of the protected block, the same
        // key that removeLockFromDatabase deletes by.
        Block attachedBlock = getAttachedBlock(sign.getBlock());
        sign.getPersistentDataContainer().set(OWNER_UUID_KEY, PersistentDataType.STRING, p.getUniqueId().toString());
        // The sign is a state snapshot, so update() is what writes the stored UUID back to the
        // block in the world.
        sign.update();

        saveLockToDatabase(p.getUniqueId(), attachedBlock);

        dataManager.incrementLock(p.getUniqueId());
        p.playSound(p.getLocation(), Sound.ENTITY_EXPERIENCE_ORB_PICKUP, 1.0f, 1.0f);
        p.sendMessage(messageManager.get("locked-successfully"));
        return true;
    }

    /**
     * Does nothing when the database is not connected. It runs on the caller's thread. An SQL
     * error is logged and not rethrown, so the lock on the sign stands even without its row.
     */
    private void saveLockToDatabase(UUID ownerUUID, Block block) {
        if (!databaseManager.isConnected()) return;
        String sql = "INSERT INTO locked_chests (owner_uuid, world, x, y, z) VALUES (?, ?, ?, ?, ?)";
        try (PreparedStatement ps = databaseManager.getConnection().prepareStatement(sql)) {
            ps.setString(1, ownerUUID.toString());
            ps.setString(2, block.getWorld().getName());
            ps.setInt(3, block.getX());
            ps.setInt(4, block.getY());
            ps.setInt(5, block.getZ());
            ps.executeUpdate();
        } catch (SQLException e) {
            plugin.getLogger().log(Level.SEVERE, "Could not save lock to database!", e);
        }
    }
    
    /**
     * Deletes every row at these coordinates whatever the owner, which lets transferOwnership
     * delete and then re-insert under the new owner.
     */
    private void removeLockFromDatabase(Block block) {
        if (!databaseManager.isConnected()) return;
        String sql = "DELETE FROM locked_chests WHERE world = ? AND x = ? AND y = ? AND z = ?";
         try (PreparedStatement ps = databaseManager.getConnection().prepareStatement(sql)) {
            ps.setString(1, block.getWorld().getName());
            ps.setInt(2, block.getX());
            ps.setInt(3, block.getY());
            ps.setInt(4, block.getZ());
            ps.executeUpdate();
        } catch (SQLException e) {
            plugin.getLogger().log(Level.SEVERE, "Could not remove lock from database!", e);
        }
    }

    @EventHandler(priority = EventPriority.HIGHEST, ignoreCancelled = true)
    public void onInteract(PlayerInteractEvent e) {
        Block b = e.getClickedBlock();
        if (b == null || e.getAction() != Action.RIGHT_CLICK_BLOCK) return;
        if (!LOCKABLE.contains(b.getType())) return;
        Player p = e.getPlayer();

        if (isLockedGlobally(b)) {
            boolean owner = isOwner(b, p);
            boolean admin = p.hasPermission("lanlavik.admin");
            boolean friend = isFriend(b, p);

            if (!owner && !friend && !admin) {
                e.setCancelled(true);
                p.playSound(p.getLocation(), Sound.BLOCK_CHEST_LOCKED, 1f, 1f);
                p.spigot().sendMessage(ChatMessageType.ACTION_BAR, new TextComponent(messageManager.get("access-denied-action-bar", "%owner%", getOwnerName(b))));
            } else {
                // Only the owner's access runs the tax; friends and admins skip it. Passing this
                // lets the tax manager call back into the lock methods.
                if (owner && !taxManager.processTax(b, p, this)) {
                    e.setCancelled(true);
                    return;
                }

                if (p.isSneaking()) {
                    // Sneak-clicking opens the menu for owners and admins with lanlavik.manage;
                    // friends only get a message and the container opens normally.
                    if (owner || admin) {
                        if (p.hasPermission("lanlavik.manage")) {
                            e.setCancelled(true);
                            menuManager.openManagementGUI(p, b, this);
                        } else {
                            p.spigot().sendMessage(ChatMessageType.ACTION_BAR, new TextComponent(messageManager.get("manage-no-permission")));
                        }
                    } else {
                        p.spigot().sendMessage(ChatMessageType.ACTION_BAR, new TextComponent(messageManager.get("manage-owner-only")));
                    }
                } else {
                    // The event is not cancelled on this path, so the container or door still
                    // opens after the balance is shown.
                    Sign s = findSign(b);
                    if (s != null) {
                        double bal = s.getPersistentDataContainer().getOrDefault(taxManager.BALANCE_KEY, PersistentDataType.DOUBLE, 0.0);
                        p.spigot().sendMessage(ChatMessageType.ACTION_BAR, new TextComponent(messageManager.get("status-bar", "%balance%", String.format("%.2f", bal))));
                    }
                }
            }
        }
    }

    /**
     * Looks for the lock sign in three places in order: signs on the block itself, signs on the
     * other half of a door, and signs on the partner of a double chest. Example: with the sign on
     * the left half of a double chest, a click on the right half finds nothing on the first scan,
     * then scans the left half and returns its sign. A null result is what every caller treats as
     * unlocked.
     */
    public Sign findSign(Block block) {
        Sign s = scanAttachedSignsOnly(block);
        if (s != null) return s;

        if (block.getBlockData() instanceof Door) {
            Door door = (Door) block.getBlockData();
            Block otherHalf = (door.getHalf() == Bisected.Half.TOP) ? block.getRelative(BlockFace.DOWN) : block.getRelative(BlockFace.UP);
            s = scanAttachedSignsOnly(otherHalf);
            if (s != null) return s;
        }

        if (block.getState() instanceof Chest) {
            Chest c = (Chest) block.getState();
            Inventory inv = c.getInventory();

            if (inv instanceof DoubleChestInventory) {
                DoubleChestInventory dci = (DoubleChestInventory) inv;
                // A side whose inventory has no location is left out of the partner search.
                Block left = (dci.getLeftSide().getLocation() != null) ? dci.getLeftSide().getLocation().getBlock() : null;
                Block right = (dci.getRightSide().getLocation() != null) ? dci.getRightSide().getLocation().getBlock() : null;

                // The partner is whichever side this block is not; if the block matches neither
                // side, the left side is used.
                Block other = block.equals(left) ? right : left;

                if (other != null) return scanAttachedSignsOnly(other);
            }
        }
        return null;
    }

    /**
     * Checks the four horizontal neighbours and the block above, but not the one below. A sign
     * counts only if it is a lock sign and its own attached block is exactly this block, so a wall
     * sign hanging on a neighbouring block does not lock this one.
     */
    private Sign scanAttachedSignsOnly(Block block) {
        for (BlockFace f : new BlockFace[]{BlockFace.NORTH, BlockFace.SOUTH, BlockFace.EAST, BlockFace.WEST, BlockFace.UP}) {
            Block relative = block.getRelative(f);
            if (Tag.SIGNS.isTagged(relative.getType()) && relative.getState() instanceof Sign) {
                Sign s = (Sign) relative.getState();
                if (isSignProtecting(s) && getAttachedBlock(relative).equals(block)) return s;
            }
        }
        return null;
    }

    private boolean isSignProtecting(Sign s) {
        return ChatColor.stripColor(s.getSide(Side.FRONT).getLine(0)).equalsIgnoreCase(STRIPPED_LOCK_TAG);
    }

    /**
     * A wall sign facing north hangs on the block to its south. Sign data that is not Directional
     * falls back to the block below.
     */
    private Block getAttachedBlock(Block b) {
        if (b.getBlockData() instanceof Directional) return b.getRelative(((Directional) b.getBlockData()).getFacing().getOppositeFace());
        return b.getRelative(BlockFace.DOWN);
    }

    /**
     * Reads the friends list from the sign that findSign locates, so both door halves and both
     * chest halves share one list. It returns a fresh mutable list when a sign exists, and an
     * immutable empty list when there is none. The add and remove methods return before mutating
     * in that case, because they check findSign first.
     */
    public List<String> getFriends(Block b) {
        Sign s = findSign(b);
        if (s == null) return Collections.emptyList();
        String friendsString = s.getPersistentDataContainer().get(FRIENDS_KEY, PersistentDataType.STRING);
        if (friendsString == null || friendsString.isEmpty()) return new ArrayList<>();
        return new ArrayList<>(Arrays.asList(friendsString.split(",")));
    }

    /**
     * Joins the entries with commas. An empty list is stored as an empty string, which getFriends
     * reads back as having no friends.
     */
    private void saveFriends(Sign s, List<String> friends) {
        if (s == null) return;
        String friendsString = String.join(",", friends);
        s.getPersistentDataContainer().set(FRIENDS_KEY, PersistentDataType.STRING, friendsString);
        s.update();
    }

    /**
     * Clears the lock from the management side by turning the sign into air, which ends protection
     * because findSign no longer finds it.
     */
    public void removeLock(Block b) {
        Sign s = findSign(b);
        // As when the sign is broken, the owner's lock count and the database row go with it.
        UUID ownerUUID = getOwnerUUID(b);
        if (ownerUUID != null) {
            dataManager.decrementLock(ownerUUID);
            removeLockFromDatabase(getAttachedBlock(s.getBlock()));
        }
        if (s != null) s.getBlock().setType(Material.AIR);
    }

    /**
     * Duplicates are skipped, and the sign is rewritten only when a new UUID is actually added.
     */
    public void addFriendToSign(Block b, UUID friendUUID) {
        Sign s = findSign(b);
        if (s == null) return;
        List<String> friends = getFriends(b);
        if (!friends.contains(friendUUID.toString())) {
            friends.add(friendUUID.toString());
            saveFriends(s, friends);
        }
    }

    public void removeFriendFromSign(Block b, UUID friendUUID) {
        Sign s = findSign(b);
        if (s == null) return;
        List<String> friends = getFriends(b);
        // List.remove drops the first matching entry and returns false when there is none, so an
        // unknown friend causes no write.
        if (friends.remove(friendUUID.toString())) {
            saveFriends(s, friends);
        }
    }

    /**
     * "Globally" means for every player: a block is locked exactly when some lock sign is found
     * for it.
     */
    public boolean isLockedGlobally(Block b) { return findSign(b) != null; }

    public boolean isOwner(Block b, Player p) {
        Sign s = findSign(b);
        if (s == null) return false;
        String ownerUUID = s.getPersistentDataContainer().get(OWNER_UUID_KEY, PersistentDataType.STRING);
        if (ownerUUID == null) return ChatColor.stripColor(s.getSide(Side.FRONT).getLine(1)).equalsIgnoreCase(p.getName());
        return p.getUniqueId().toString().equals(ownerUUID);
    }

    /**
     * Returns null when there is no sign, no stored UUID or a string that is not a valid UUID.
     * Callers skip their counter and database updates when they get null.
     */
    public UUID getOwnerUUID(Block b) {
        Sign s = findSign(b);
        if (s == null) return null;
        String uuidStr = s.getPersistentDataContainer().get(OWNER_UUID_KEY, PersistentDataType.STRING);
        if (uuidStr != null) {
            try { return UUID.fromString(uuidStr); } catch (IllegalArgumentException e) { return null; }
        }
        return null;
    }

    public boolean isFriend(Block b, Player p) {
        return getFriends(b).contains(p.getUniqueId().toString());
    }

    public String getOwnerName(Block b) {
        Sign s = findSign(b);
        return s != null ? s.getSide(Side.FRONT).getLine(1) : "Unknown";
    }

    /**
     * Subcommands are matched ignoring case. reload and getlockpick need the admin permission;
     * without it they fall through to the usage message. The method always returns true, so Bukkit
     * never prints its own usage text.
     */
    @Override
    public boolean onCommand(@NonNull CommandSender sender, @NonNull Command command, @NonNull String label, String[] args) {
        if (args.length > 0) {
            if (args[0].equalsIgnoreCase("reload") && sender.hasPermission("lanlavik.admin")) { loadConfig(); sender.sendMessage(messageManager.get("reload-message")); return true; }
            if (args[0].equalsIgnoreCase("info")) {
                sender.sendMessage(messageManager.get("info-header"));
                sender.sendMessage(messageManager.get("info-title", "%version%", plugin.getDescription().getVersion()));
                sender.sendMessage(messageManager.get("info-author"));
                sender.sendMessage(messageManager.get("info-footer"));
                return true;
            }
            if (args[0].equalsIgnoreCase("menu")) { sender.sendMessage(messageManager.get("menu-command-instruct")); return true; }
            
            // The amount argument is optional, defaults to 1 and must parse as a positive integer.
            // "getlockpick 16" gives sixteen, while "0" or "abc" sends an error and gives nothing.
            if (args[0].equalsIgnoreCase("getlockpick") && sender.hasPermission("lanlavik.admin")) {
                if (!(sender instanceof Player)) {
                    sender.sendMessage("Only players can use this command.");
                    return true;
                }
                Player p = (Player) sender;
                
                int amount = 1; // Default amount
                if (args.length > 1) {
                    try {
                        amount = Integer.parseInt(args[1]);
                        if (amount <= 0) {
                            p.sendMessage("§cAmount must be a positive number.");
                            return true;
                        }
                    } catch (NumberFormatException e) {
                        p.sendMessage("§cInvalid number: " + args[1]);
                        return true;
                    }
                }

                ItemStack lockpick = plugin.getLockPickingMinigame().getLockpickItem();
                lockpick.setAmount(amount);
                p.getInventory().addItem(lockpick);
                
                p.sendMessage(messageManager.get("lockpick-received", "%amount%", String.valueOf(amount)));
                return true;
            }
        }
        sender.sendMessage(messageManager.get("menu-command-instruct"));
        return true;
    }
    
    /**
     * The first argument is filtered by prefix, ignoring case; admins also see reload and
     * getlockpick. Example: "re" gives ["reload"] for an admin and an empty list for anyone else.
     */
    @Override
    public @Nullable List<String> onTabComplete(@NonNull CommandSender sender, @NonNull Command command, @NonNull String alias, @NonNull String[] args) {
        if (args.length == 1) {
            List<String> completions = new ArrayList<>(Arrays.asList("info", "menu"));
            if (sender.hasPermission("lanlavik.admin")) {
                completions.add("reload");
                completions.add("getlockpick");
            }
            return completions.stream()
                .filter(comp -> comp.toLowerCase().startsWith(args[0].toLowerCase()))
                .collect(Collectors.toList());
        }
        // Add tab completion for the amount argument
        if (args.length == 2 && args[0].equalsIgnoreCase("getlockpick") && sender.hasPermission("lanlavik.admin")) {
            // The prefix match is case-sensitive on digits: "1" offers "1" and "16".
            return Stream.of("1", "16", "32", "64")
                .filter(num -> num.startsWith(args[1]))
                .collect(Collectors.toList());
        }
        return Collections.emptyList();
    }

    public void transferOwnership(Block b, Player oldOwner, UUID newOwnerUUID, String newOwnerName) {
        Sign sign = findSign(b);
        if (sign == null) return;

        Player newOwner = Bukkit.getPlayer(newOwnerUUID);
        if (newOwner != null && hasReachedLockLimit(newOwner)) {
            oldOwner.sendMessage(messageManager.get("transfer-fail-limit"));
            return;
        }

        sign.getPersistentDataContainer().set(OWNER_UUID_KEY, PersistentDataType.STRING, newOwnerUUID.toString());
        sign.getSide(Side.FRONT).setLine(1, newOwnerName);
        sign.update();

        // Counters and the stored row move only after the sign is rewritten, so a blocked
        // transfer leaves them unchanged.
        dataManager.decrementLock(oldOwner.getUniqueId());
        dataManager.incrementLock(newOwnerUUID);
        Block signed = getAttachedBlock(sign.getBlock());
        removeLockFromDatabase(signed);
        saveLockToDatabase(newOwnerUUID, signed);

        oldOwner.sendMessage(messageManager.get("ownership-transferred", "%player%", newOwnerName));
        oldOwner.playSound(oldOwner.getLocation(), Sound.ENTITY_EXPERIENCE_ORB_PICKUP, 1f, 1f);
    }
    
    /**
     * The bypass permission means never limited, and so does a negative limit from getLockLimit.
     * Otherwise it compares the stored count with the limit: with a limit of 10, a count of 9
     * still allows one more lock and a count of 10 refuses it.
     */
    public boolean hasReachedLockLimit(Player p) {
        if (p.hasPermission("lanlavik.limit.bypass")) {
            return false;
        }

        int limit = getLockLimit(p);
        if (limit < 0) {
            return false;
        }

        return dataManager.getLockCount(p.getUniqueId()) >= limit;
    }

    /**
     * Returns -1 at once if the bypass node is among the effective permissions. Nodes with a
     * suffix that is not a number are ignored.
     */
    public int getLockLimit(Player p) {
        int maxLimit = -1;

        // The highest numeric lanlavik.limit.N node wins: with limit.5 and limit.10 the limit is
        // 10; without any, default-lock-limit applies, 20 if unset.
        for (PermissionAttachmentInfo info : p.getEffectivePermissions()) {
            String perm = info.getPermission();

            if (perm.startsWith("lanlavik.limit.")) {
                if (perm.equals("lanlavik.limit.bypass")) {
                     return -1;
                }

                try {
                    // The number after the prefix becomes the candidate limit; for example, a node
                    // ending in ".25" gives 25.
                    int limit = Integer.parseInt(perm.substring("lanlavik.limit.".length()));
                    if (limit > maxLimit) {
                        maxLimit = limit;
                    }
                } catch (NumberFormatException ignored) {
                    // Ignore invalid permission formats
                }
            }
        }

        // An explicit lanlavik.limit.-1 node also lands on -1 and so falls back to the config
        // default.
        return maxLimit != -1 ? maxLimit : plugin.getConfig().getInt("settings.default-lock-limit", 20);
    }
}
