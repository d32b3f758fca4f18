/*
 * Base class for the plugin's tests. Before each test, start() builds a fresh Server over the
 * JUnit temp folder and installs the in-memory economy ahead of enabling, so the plugin can find
 * it. It also records every root log message into log, enables the plugin and runs one tick; then
 * Alice and Bob join and Alice gets 1000. After each test the plugin is disabled if it is still
 * registered. The helpers build blocks, hang lock signs, read sign lines and sign data, peek at
 * the last message a player got, count database rows and edit data-folder files for reload tests.
 */
package me.lanlavik.chestLocked;

import java.io.File;
import java.io.IOException;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.nio.file.Path;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;
import java.util.logging.Handler;
import java.util.logging.LogRecord;
import java.util.logging.Logger;

import org.bukkit.Material;
import org.bukkit.NamespacedKey;
import org.bukkit.Server;
import org.bukkit.block.Block;
import org.bukkit.block.BlockFace;
import org.bukkit.block.Sign;
import org.bukkit.block.sign.Side;
import org.bukkit.entity.Player;
import org.bukkit.persistence.PersistentDataType;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.io.TempDir;

import standin.MemoryEconomy;

/**
 * Runs the plugin in the stand-in server as a server loads it, with Alice (1000 money) and Bob online.
 */
abstract class PluginTest {
    @TempDir
    File folder;
    Server server;
    MemoryEconomy economy;
    ChestLocked plugin;
    Player alice;
    Player bob;
    final List<String> log = new ArrayList<>();

    @BeforeEach
    void start() throws Exception {
        start(true);
        alice = server.join("Alice");
        bob = server.join("Bob");
        economy.give(alice, 1000);
    }

    void start(boolean withEconomy) throws Exception {
        server = new Server(folder);
        // With false the economy field stays null, so nothing may call economy.give afterwards.
        economy = withEconomy ? server.installEconomy() : null;
        // Must come after new Server, whose constructor strips every root handler; added earlier,
        // this one would be removed and log would stay empty.
        Logger.getLogger("").addHandler(new Handler() {
            @Override
            public void publish(LogRecord record) { log.add(record.getMessage()); }

            @Override
            public void flush() {}

            @Override
            public void close() {}
        });
        enable();
    }

    void enable() throws Exception {
        plugin = (ChestLocked) server.enable(getClass().getClassLoader());
        // Lets any task the plugin scheduled while enabling run once before the test acts.
        server.tick(1);
    }

    /**
     * Reuses the same Server, so the world, the players and the files in the data folder survive,
     * while plugin now points at a new instance.
     */
    void restart() throws Exception {
        server.disable();
        enable();
    }

    @AfterEach
    void stop() {
        // A test may already have disabled the plugin, and Server.disable would then call
        // onDisable on a null plugin.
        if (server.getPluginManager().getPlugin("ChestLocked") != null) server.disable();
    }

    Block block(int x, int y, int z, Material type) {
        Block block = server.getWorld().getBlockAt(x, y, z);
        block.setType(type);
        return block;
    }

    /**
     * The player hangs a [Locked] sign on the north side of the block; the lock data follows a tick later.
     */
    Block lock(Player player, Block block) {
        // The sign goes on the block's north neighbour, z-1, so a chest at (0,64,3) gets its sign
        // at (0,64,2).
        server.placeSign(player, block, BlockFace.NORTH, "[Locked]");
        server.tick(1);
        return block;
    }

    Sign sign(Block container) { return plugin.getLockLogic().findSign(container); }

    String line(Block sign, int index) { return ((Sign) sign.getState()).getSide(Side.FRONT).getLine(index); }

    <T> void setSignData(Block container, String key, PersistentDataType<T, T> type, T value) {
        Sign sign = sign(container);
        sign.getPersistentDataContainer().set(new NamespacedKey(plugin, key), type, value);
        // The state is a copy, so without update() the new value stays on the copy and never
        // reaches the block.
        sign.update();
    }

    <T> T signData(Block container, String key, PersistentDataType<T, T> type) {
        return sign(container).getPersistentDataContainer().get(new NamespacedKey(plugin, key), type);
    }

    /**
     * With no messages the index is -1 and get fails.
     */
    String last(Player player) { return player.getMessages().get(player.getMessages().size() - 1); }

    String lastBar(Player player) { return player.getActionBars().get(player.getActionBars().size() - 1); }

    int count(Player player) throws ReflectiveOperationException {
        // Reads the private playerDataManager field by reflection; renaming that field makes this
        // throw NoSuchFieldException.
        Field field = ChestLocked.class.getDeclaredField("playerDataManager");
        field.setAccessible(true);
        return ((PlayerDataManager) field.get(plugin)).getLockCount(player.getUniqueId());
    }

    /**
     * sql is appended to SELECT COUNT(*) FROM, so callers pass a table plus any WHERE clause with
     * ? marks, and args fill those marks in order from index 1.
     */
    int rows(String sql, Object... args) throws SQLException {
        try (PreparedStatement ps = plugin.getDatabaseManager().getConnection().prepareStatement("SELECT COUNT(*) FROM " + sql)) {
            for (int i = 0; i < args.length; i++) ps.setObject(i + 1, args[i]);
            ResultSet rs = ps.executeQuery();
            // The cursor starts before the first row, and COUNT(*) always yields exactly one.
            rs.next();
            return rs.getInt(1);
        }
    }

    /**
     * Edits a file in the data folder, as an admin would before a reload.
     */
    void edit(String file, String from, String to) throws IOException {
        // The plugin's data folder is the temp folder plus the plugin's name; if from is not in
        // the file, the file is written back unchanged without any error.
        Path path = new File(folder, "ChestLocked/" + file).toPath();
        Files.writeString(path, Files.readString(path).replace(from, to));
    }
}
