/*
 * Bukkit plugin entry point that wires the lock system together. On enable it writes the default
 * config, connects the database, builds the managers in dependency order, registers the three
 * listeners and the lanlavik command executor. On disable it stops the player data manager before
 * disconnecting the database. The getters let other classes, such as the lockpicking minigame,
 * reach the shared LockLogic and DatabaseManager through the plugin.
 */
package me.lanlavik.chestLocked;

import org.bukkit.plugin.java.JavaPlugin;

public class ChestLocked extends JavaPlugin {
    private LockLogic lockLogic;
    private PlayerDataManager playerDataManager;
    private DatabaseManager databaseManager;
    private LockPickingMinigame lockPickingMinigame;

    @Override
    public void onEnable() {
        // Writes the bundled config.yml only when none exists yet, so later getConfig reads such
        // as the lockpicking settings find a file.
        saveDefaultConfig();

        // 1. Initialize Database first
        this.databaseManager = new DatabaseManager(this);
        this.databaseManager.connect();

        // 2. Initialize Managers
        MessageManager messageManager = new MessageManager(this);
        this.playerDataManager = new PlayerDataManager(this, databaseManager);
        TaxManager taxManager = new TaxManager(this, playerDataManager, messageManager);
        MenuManager menuManager = new MenuManager(this, taxManager, playerDataManager, messageManager);
        
        // 3. Pass dependencies to LockLogic
        this.lockLogic = new LockLogic(this, taxManager, menuManager, playerDataManager, messageManager, databaseManager);
        // The minigame receives only the plugin and reaches LockLogic and the database through the
        // getters, so both fields must already be set before its events can fire.
        this.lockPickingMinigame = new LockPickingMinigame(this);
        
        // 4. Register Events
        getServer().getPluginManager().registerEvents(lockLogic, this);
        getServer().getPluginManager().registerEvents(menuManager, this);
        getServer().getPluginManager().registerEvents(lockPickingMinigame, this);

        // 5. Register Commands
        if (getCommand("lanlavik") != null) {
            getCommand("lanlavik").setExecutor(lockLogic);
            getCommand("lanlavik").setTabCompleter(lockLogic);
        }

        getLogger().info("========================================");
        getLogger().info("ChestLocked v" + getDescription().getVersion());
        getLogger().info("Status: Protection, Economy & Anti-Lag Active");
        getLogger().info("========================================");
    }

    @Override
    public void onDisable() {
        // Fields stay null if onEnable never reached their assignment, hence the checks; player
        // data is stopped before the database it was built with is disconnected.
        if (playerDataManager != null) {
            playerDataManager.stop();
            getLogger().info("Player lock data saved to disk.");
        }

        if (databaseManager != null) {
            databaseManager.disconnect();
            getLogger().info("Database connection closed.");
        }
        getLogger().info("ChestLocked Disabled.");
    }

    public LockLogic getLockLogic() {
        return lockLogic;
    }

    public LockPickingMinigame getLockPickingMinigame() {
        return lockPickingMinigame;
    }

    public DatabaseManager getDatabaseManager() {
        return databaseManager;
    }
}
