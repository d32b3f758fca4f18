package me.lanlavik.chestLocked;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.logging.Level;

import org.bukkit.scheduler.BukkitRunnable;
import org.bukkit.scheduler.BukkitTask;

/**
 * Manages player-specific data, such as lock limits.
 * Uses a write-behind cache to save data periodically.
 */
public class PlayerDataManager {

    /**
     * Lock counts are cached in memory and written to the database later; the sets are concurrent
     * because both the main thread and async tasks touch them.
     */
    private final ChestLocked plugin;
    private final DatabaseManager databaseManager;
    private final Map<UUID, Integer> lockCounts = new ConcurrentHashMap<>();
    /**
     * UUIDs whose cached count changed since their last save.
     */
    private final Set<UUID> dirtyPlayers = ConcurrentHashMap.newKeySet();
    private BukkitTask saveTask;

    public PlayerDataManager(ChestLocked plugin, DatabaseManager databaseManager) {
        this.plugin = plugin;
        this.databaseManager = databaseManager;
        startPeriodicSave();
    }

    /**
     * Starts the periodic save task. Saves updates every 5 minutes (6000 ticks).
     */
    private void startPeriodicSave() {
        // 5 min * 60 s * 20 ticks = 6000 ticks; the first save also waits this long.
        long saveInterval = 6000L; // 5 minutes * 60 seconds * 20 ticks
        saveTask = new BukkitRunnable() {
            @Override
            public void run() {
                saveDirtyPlayers();
            }
        }.runTaskTimerAsynchronously(plugin, saveInterval, saveInterval);
    }

    /**
     * Stops the save task and ensures all data is saved.
     */
    public void stop() {
        if (saveTask != null) {
            saveTask.cancel();
            saveTask = null;
        }
        // Save any remaining data in the dirty set
        // Add all cached players to the dirty set to ensure the final save is complete.
        dirtyPlayers.addAll(lockCounts.keySet());

        plugin.getLogger().info("Saving all player lock data to database...");
        // This runs on the calling thread so the data is written before shutdown goes on.
        saveDirtyPlayers();
        lockCounts.clear();
        dirtyPlayers.clear();
    }

    /**
     * Saves all players that have been modified ("dirty") to the database in a single batch.
     */
    private void saveDirtyPlayers() {
        if (!databaseManager.isConnected() || dirtyPlayers.isEmpty()) {
            return;
        }

        // Grab a snapshot of dirty players to save and clear the original set.
        Set<UUID> playersToSave = new HashSet<>(dirtyPlayers);
        // Removes only the copied UUIDs, so anything marked dirty while this save runs stays
        // marked for the next one.
        dirtyPlayers.removeAll(playersToSave);

        if (playersToSave.isEmpty()) {
            return;
        }

        final String dbType = plugin.getConfig().getString("database.type", "sqlite");
        final String sql;
        // Both statements insert or overwrite the row for the uuid, so saving the same player
        // twice is harmless.
        if (dbType.equalsIgnoreCase("mysql")) {
            sql = "INSERT INTO player_locks (uuid, lock_count) VALUES (?, ?) ON DUPLICATE KEY UPDATE lock_count = VALUES(lock_count)";
        } else { // SQLite
            sql = "REPLACE INTO player_locks (uuid, lock_count) VALUES (?, ?)";
        }

        // Get one connection and reuse it for the entire batch.
        try (PreparedStatement ps = databaseManager.getConnection().prepareStatement(sql)) {
            int count = 0;
            for (UUID playerUUID : playersToSave) {
                // Fast lookup from the main cache.
                Integer lockCount = lockCounts.get(playerUUID);
                // Players no longer in the cache are skipped and are not marked dirty again.
                if (lockCount == null) continue; // Player might have disconnected and been removed.

                ps.setString(1, playerUUID.toString());
                ps.setInt(2, lockCount);
                ps.addBatch();
                count++;
            }

            if (count > 0) {
                ps.executeBatch();
                plugin.getLogger().info("Successfully saved data for " + count + " players.");
            }

        } catch (SQLException e) {
            plugin.getLogger().log(Level.SEVERE, "Could not batch update player data!", e);
            // If the batch fails, add the players back to the dirty set to try again later.
            dirtyPlayers.addAll(playersToSave);
        }
    }

    /**
     * Gets the number of locks a player has. Reads from cache first, if not found, from the database.
     * @param playerUUID The player's UUID.
     * @return The number of locks.
     */
    public int getLockCount(UUID playerUUID) {
        // Always fast lookup in cache first.
        if (lockCounts.containsKey(playerUUID)) {
            // Counts found in the cache are returned without touching the database.
            return lockCounts.getOrDefault(playerUUID, 0);
        }

        // If not in cache, fetch from DB.
        if (!databaseManager.isConnected()) return 0;

        try (PreparedStatement ps = databaseManager.getConnection().prepareStatement("SELECT lock_count FROM player_locks WHERE uuid = ?")) {
            ps.setString(1, playerUUID.toString());
            ResultSet rs = ps.executeQuery();
            if (rs.next()) {
                int count = rs.getInt("lock_count");
                // A count cached while the query ran, by a lock made meanwhile, is newer and stays.
                return lockCounts.computeIfAbsent(playerUUID, uuid -> count); // Save to cache for future lookups.
            }
        } catch (SQLException e) {
            plugin.getLogger().log(Level.SEVERE, "Could not get lock count for " + playerUUID, e);
            // A failed query caches nothing, so the next call asks the database again.
            return 0;
        }

        // A missing row caches 0, and later calls trust that 0 without asking the database again.
        return lockCounts.computeIfAbsent(playerUUID, uuid -> 0); // Cache 0 for players with no data.
    }

    /**
     * Increments a player's lock count in the cache and marks them as dirty for saving.
     * @param playerUUID The player's UUID.
     */
    public void incrementLock(UUID playerUUID) {
        // A player not in the cache is loaded first, so the count goes on from the stored value.
        getLockCount(playerUUID);
        lockCounts.compute(playerUUID, (uuid, currentCount) -> (currentCount == null ? 0 : currentCount) + 1);
        dirtyPlayers.add(playerUUID);
    }

    /**
     * Decrements a player's lock count in the cache and marks them as dirty for saving.
     * @param playerUUID The player's UUID.
     */
    public void decrementLock(UUID playerUUID) {
        getLockCount(playerUUID);
        lockCounts.compute(playerUUID, (uuid, currentCount) -> {
            int newCount = (currentCount == null ? 0 : currentCount) - 1;
            // Never goes below 0, so an extra decrement can't make a count negative.
            return Math.max(0, newCount); // Clamp at 0.
        });
        dirtyPlayers.add(playerUUID);
    }

    /**
     * Loads a player's data from the database into the cache.
     * @param playerUUID The player's UUID.
     */
    public void loadPlayerData(UUID playerUUID) {
        // This is async and fetches from DB if not in cache, then immediately saves to cache.
        // getLockCount already does this.
        new BukkitRunnable() {
            @Override
            public void run() {
                // Called only for its side effect of filling the cache off the main thread.
                getLockCount(playerUUID);
            }
        }.runTaskAsynchronously(plugin);
    }

    /**
     * Unloads a player's data from the cache. Will save to DB if dirty.
     * @param playerUUID The player's UUID.
     */
    public void unloadPlayerData(UUID playerUUID) {
        // A dirty player is saved before being removed from the cache; a clean one is simply
        // dropped.
        if (dirtyPlayers.contains(playerUUID)) {
            new BukkitRunnable() {
                @Override
                public void run() {
                    saveSinglePlayer(playerUUID);
                    // A failed save, or a change made while it ran, leaves the player cached and
                    // dirty for the next save.
                    if (!dirtyPlayers.contains(playerUUID)) lockCounts.remove(playerUUID);
                }
            }.runTaskAsynchronously(plugin);
        } else {
            lockCounts.remove(playerUUID);
        }
    }

    /**
     * Saves a single player's data to the database.
     * @param playerUUID The player's UUID.
     */
    private void saveSinglePlayer(UUID playerUUID) {
        if (!databaseManager.isConnected()) return;

        // The flag goes before the count is read, so a change made meanwhile marks it again.
        dirtyPlayers.remove(playerUUID);
        // Nothing is written for a player who is no longer cached.
        Integer count = lockCounts.get(playerUUID);
        if (count == null) return;

        final String dbType = plugin.getConfig().getString("database.type", "sqlite");
        final String sql;
        if (dbType.equalsIgnoreCase("mysql")) {
            sql = "INSERT INTO player_locks (uuid, lock_count) VALUES (?, ?) ON DUPLICATE KEY UPDATE lock_count = VALUES(lock_count)";
        } else { // SQLite
            sql = "REPLACE INTO player_locks (uuid, lock_count) VALUES (?, ?)";
        }

        try (PreparedStatement ps = databaseManager.getConnection().prepareStatement(sql)) {
            ps.setString(1, playerUUID.toString());
            ps.setInt(2, count);
            ps.executeUpdate();
        } catch (SQLException e) {
            plugin.getLogger().log(Level.SEVERE, "Could not update lock count for " + playerUUID, e);
            dirtyPlayers.add(playerUUID); // Mark as dirty again on failure
        }
    }
}
