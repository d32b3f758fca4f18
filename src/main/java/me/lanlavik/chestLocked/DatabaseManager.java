/*
 * Keeps one JDBC connection. connect() opens it from the plugin config: to MySQL when
 * database.type is mysql, and otherwise to a SQLite file. It then creates the three tables if they
 * are absent. Any SQLException while connecting or creating tables ends in disconnect(), so the
 * field is null and isConnected() is false. Callers take the raw connection from getConnection()
 * and test isConnected() first. logSuccessfulLockpick adds one lockpick_log row per call and does
 * nothing while disconnected.
 */
package me.lanlavik.chestLocked;

import java.io.File;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.UUID;
import java.util.logging.Level;

import org.bukkit.Location;
import org.bukkit.entity.Player;

/**
 * Holds the connection to the SQLite file in the data folder, or to MySQL/MariaDB with
 * database.type: mysql, and creates the tables. The JDBC drivers are the server's.
 */
public class DatabaseManager {

    private final ChestLocked plugin;
    /**
     * Null until connect() succeeds, and null again after disconnect().
     */
    private Connection connection;

    public DatabaseManager(ChestLocked plugin) {
        this.plugin = plugin;
    }

    /**
     * A failure is logged and leaves the manager disconnected; callers check isConnected().
     */
    public void connect() {
        // Defaults to sqlite when the key is missing. Any value other than mysql, in any letter
        // case, opens the SQLite file.
        String type = plugin.getConfig().getString("database.type", "sqlite");
        try {
            if (type.equalsIgnoreCase("mysql")) {
                String url = "jdbc:mysql://" + plugin.getConfig().getString("database.host", "localhost") + ":"
                        + plugin.getConfig().getInt("database.port", 3306) + "/" + plugin.getConfig().getString("database.name", "chestlocked");
                connection = DriverManager.getConnection(url, plugin.getConfig().getString("database.user", "chestlocked"), plugin.getConfig().getString("database.password", ""));
            } else {
                // Resolves to database.db inside the plugin's data folder. SQLite creates the file
                // on first open.
                connection = DriverManager.getConnection("jdbc:sqlite:" + new File(plugin.getDataFolder(), "database.db").getPath());
            }
            try (Statement statement = connection.createStatement()) {
                // The primary key allows one stored lock count per player UUID. 36 characters hold
                // a UUID in its hyphenated text form.
                statement.executeUpdate("CREATE TABLE IF NOT EXISTS player_locks (uuid VARCHAR(36) PRIMARY KEY, lock_count INT NOT NULL)");
                statement.executeUpdate("CREATE TABLE IF NOT EXISTS locked_chests (owner_uuid VARCHAR(36) NOT NULL, world VARCHAR(64) NOT NULL, x INT NOT NULL, y INT NOT NULL, z INT NOT NULL)");
                // owner_uuid may be NULL for picks whose owner is unknown. picked_at holds epoch
                // milliseconds.
                statement.executeUpdate("CREATE TABLE IF NOT EXISTS lockpick_log (picker_uuid VARCHAR(36) NOT NULL, owner_uuid VARCHAR(36), world VARCHAR(64) NOT NULL, x INT NOT NULL, y INT NOT NULL, z INT NOT NULL, picked_at BIGINT NOT NULL)");
            }
            plugin.getLogger().info("Connected to the " + type + " database.");
        } catch (SQLException e) {
            plugin.getLogger().log(Level.SEVERE, "Could not connect to the " + type + " database!", e);
            // Also closes a connection that opened but then failed during table creation.
            disconnect();
        }
    }

    public boolean isConnected() {
        try {
            return connection != null && !connection.isClosed();
        } catch (SQLException e) {
            return false;
        }
    }

    public Connection getConnection() {
        return connection;
    }

    public void disconnect() {
        try {
            if (connection != null) connection.close();
        } catch (SQLException e) {
            plugin.getLogger().log(Level.WARNING, "Could not close the database connection.", e);
        }
        // Cleared even when close() throws, so isConnected() turns false and disconnect() can run
        // again.
        connection = null;
    }

    /**
     * Records who picked which lock, where and when; the owner may be unknown (null).
     */
    public void logSuccessfulLockpick(Player picker, Location location, UUID owner) {
        if (!isConnected()) return;
        String sql = "INSERT INTO lockpick_log (picker_uuid, owner_uuid, world, x, y, z, picked_at) VALUES (?, ?, ?, ?, ?, ?, ?)";
        try (PreparedStatement ps = connection.prepareStatement(sql)) {
            ps.setString(1, picker.getUniqueId().toString());
            // A null owner is stored as SQL NULL, which CountsUpdateTest looks up with owner_uuid
            // IS NULL.
            ps.setString(2, owner != null ? owner.toString() : null);
            ps.setString(3, location.getWorld().getName());
            // Block coordinates are the floored location values, e.g. x = -0.5 is stored as -1.
            ps.setInt(4, location.getBlockX());
            ps.setInt(5, location.getBlockY());
            ps.setInt(6, location.getBlockZ());
            ps.setLong(7, System.currentTimeMillis());
            ps.executeUpdate();
        } catch (SQLException e) {
            plugin.getLogger().log(Level.SEVERE, "Could not log the lockpick!", e);
        }
    }
}
