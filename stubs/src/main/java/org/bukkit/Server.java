// Stand-in for a Minecraft server: loads a plugin from its plugin.yml, holds one world and the players, advances ticks, fires events and dispatches commands.
package org.bukkit;

import java.io.File;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.logging.Handler;
import java.util.logging.LogRecord;
import java.util.logging.Logger;

import net.milkbowl.vault.economy.Economy;

import org.bukkit.block.Block;
import org.bukkit.block.BlockFace;
import org.bukkit.block.Sign;
import org.bukkit.block.data.Directional;
import org.bukkit.block.sign.Side;
import org.bukkit.command.CommandSender;
import org.bukkit.command.PluginCommand;
import org.bukkit.entity.Player;
import org.bukkit.event.Event;
import org.bukkit.event.block.Action;
import org.bukkit.event.block.BlockBreakEvent;
import org.bukkit.event.block.BlockPlaceEvent;
import org.bukkit.event.block.SignChangeEvent;
import org.bukkit.event.inventory.InventoryClickEvent;
import org.bukkit.event.player.PlayerInteractEvent;
import org.bukkit.event.player.PlayerJoinEvent;
import org.bukkit.event.player.PlayerQuitEvent;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.ItemStack;
import org.bukkit.plugin.PluginDescriptionFile;
import org.bukkit.plugin.PluginManager;
import org.bukkit.plugin.ServicesManager;
import org.bukkit.plugin.java.JavaPlugin;
import org.bukkit.scheduler.BukkitScheduler;
import org.yaml.snakeyaml.Yaml;

import standin.MemoryEconomy;

public class Server {
    private final File pluginsFolder;
    private final PluginManager pluginManager = new PluginManager();
    private final ServicesManager servicesManager = new ServicesManager();
    private final BukkitScheduler scheduler = new BukkitScheduler();
    private final World world = new World("world");
    private final Map<UUID, Player> players = new LinkedHashMap<>();
    private final List<Player> onlinePlayers = new ArrayList<>();
    private final Map<String, PluginCommand> commands = new HashMap<>();
    private final Map<String, String> permissionDefaults = new HashMap<>();
    private final List<String> consoleMessages = new ArrayList<>();
    private final CommandSender console = new CommandSender() {
        @Override
        public void sendMessage(String message) {
            consoleMessages.add(message);
            System.out.println("[console] " + message);
        }

        @Override
        public boolean hasPermission(String permission) { return true; }
    };
    private JavaPlugin plugin;

    public Server(File pluginsFolder) {
        this.pluginsFolder = pluginsFolder;
        Bukkit.server = this;
        Logger root = Logger.getLogger("");
        for (Handler handler : root.getHandlers()) root.removeHandler(handler);
        root.addHandler(new Handler() {
            @Override
            public void publish(LogRecord r) {
                System.out.println("[" + r.getLevel() + "] [" + r.getLoggerName() + "] " + r.getMessage() + (r.getThrown() != null ? " " + r.getThrown() : ""));
            }

            @Override
            public void flush() {}

            @Override
            public void close() {}
        });
    }

    /**
     * Registers an in-memory economy under a plugin named Vault; call it before enabling, as softdepend orders.
     */
    public MemoryEconomy installEconomy() {
        MemoryEconomy economy = new MemoryEconomy();
        pluginManager.addPlugin(() -> "Vault");
        servicesManager.register(Economy.class, economy);
        return economy;
    }

    /**
     * Reads plugin.yml through the loader, creates the main class with its no-arg constructor and enables it.
     */
    @SuppressWarnings("unchecked")
    public JavaPlugin enable(ClassLoader loader) throws Exception {
        Map<String, Object> yaml;
        try (InputStream in = loader.getResourceAsStream("plugin.yml")) {
            yaml = new Yaml().load(in);
        }
        PluginDescriptionFile description = new PluginDescriptionFile(yaml);
        ((Map<String, Object>) yaml.getOrDefault("commands", Map.of())).keySet().forEach(name -> commands.put(name, new PluginCommand()));
        ((Map<String, Map<String, Object>>) yaml.getOrDefault("permissions", Map.of()))
                .forEach((name, permission) -> permissionDefaults.put(name, String.valueOf(permission.getOrDefault("default", "op"))));
        plugin = (JavaPlugin) loader.loadClass(description.getMain()).getDeclaredConstructor().newInstance();
        plugin.init(this, description, new File(pluginsFolder, description.getName()), loader);
        pluginManager.addPlugin(plugin);
        plugin.onEnable();
        return plugin;
    }

    public void disable() {
        plugin.onDisable();
        scheduler.cancelTasks();
        pluginManager.removePlugin(plugin);
        commands.clear();
        plugin = null;
    }

    /**
     * Ticks only when a test calls this, unlike a running server, which ticks by itself twenty
     * times a second.
     */
    public void tick(int ticks) {
        for (int i = 0; i < ticks; i++) scheduler.tick();
    }

    /**
     * Joins a new player, or the one who joined before under that name.
     */
    public Player join(String name) {
        // Reuses the Player object from an earlier join under the same name, so its messages and
        // inventory carry over; a real server builds a new player object on each login.
        Player player = players.values().stream().filter(p -> p.getName().equals(name)).findFirst()
                .orElseGet(() -> new Player(this, name, new Location(world, 0.5, 64, 0.5)));
        players.put(player.getUniqueId(), player);
        onlinePlayers.add(player);
        pluginManager.callEvent(new PlayerJoinEvent(player));
        return player;
    }

    public void quit(Player player) {
        player.closeInventory();
        pluginManager.callEvent(new PlayerQuitEvent(player));
        onlinePlayers.remove(player);
    }

    public <T extends Event> T fire(T event) {
        pluginManager.callEvent(event);
        return event;
    }

    /**
     * A player hangs a wall sign on a side of a block (UP stands it on top) and writes the lines, kept unless cancelled.
     */
    public SignChangeEvent placeSign(Player player, Block on, BlockFace face, String... lines) {
        Block block = on.getRelative(face);
        block.setType(face == BlockFace.UP ? Material.OAK_SIGN : Material.OAK_WALL_SIGN);
        if (block.getBlockData() instanceof Directional directional) directional.setFacing(face);
        String[] text = {"", "", "", ""};
        System.arraycopy(lines, 0, text, 0, lines.length);
        SignChangeEvent event = fire(new SignChangeEvent(block, player, text));
        if (!event.isCancelled()) {
            Sign sign = (Sign) block.getState();
            for (int i = 0; i < 4; i++) sign.getSide(Side.FRONT).setLine(i, event.getLine(i));
            sign.update();
        }
        return event;
    }

    public PlayerInteractEvent rightClick(Player player, Block block) {
        ItemStack hand = player.getInventory().getItemInMainHand();
        return fire(new PlayerInteractEvent(player, Action.RIGHT_CLICK_BLOCK, hand.getType() == Material.AIR ? null : hand, block));
    }

    public BlockBreakEvent breakBlock(Player player, Block block) {
        BlockBreakEvent event = fire(new BlockBreakEvent(block, player));
        if (!event.isCancelled()) block.setType(Material.AIR);
        return event;
    }

    public BlockPlaceEvent placeBlock(Player player, Block block, Material type) {
        // The block is set before the event fires, but a cancel turns it into air rather than back
        // into whatever stood there before.
        block.setType(type);
        BlockPlaceEvent event = fire(new BlockPlaceEvent(block, player));
        if (event.isCancelled()) block.setType(Material.AIR);
        return event;
    }

    public InventoryClickEvent click(Player player, int slot) {
        return click(player, player.getOpenInventory().getTopInventory(), slot);
    }

    /**
     * A click on a slot of the given inventory: the open menu, or the player's own below it.
     */
    public InventoryClickEvent click(Player player, Inventory clicked, int slot) {
        return fire(new InventoryClickEvent(player.getOpenInventory(), clicked, slot));
    }

    public boolean dispatch(CommandSender sender, String line) {
        String[] words = line.split(" ");
        PluginCommand command = commands.get(words[0]);
        // Calls the executor directly, without the check Bukkit makes against the permission named
        // for the command in plugin.yml.
        return command != null && command.getExecutor().onCommand(sender, command, words[0], Arrays.copyOfRange(words, 1, words.length));
    }

    public List<String> tabComplete(CommandSender sender, String line) {
        String[] words = line.split(" ", -1);
        PluginCommand command = commands.get(words[0]);
        return command.getTabCompleter().onTabComplete(sender, command, words[0], Arrays.copyOfRange(words, 1, words.length));
    }

    public PluginCommand getPluginCommand(String name) { return commands.get(name); }

    public String getPermissionDefault(String permission) { return permissionDefaults.get(permission); }

    public PluginManager getPluginManager() { return pluginManager; }

    public ServicesManager getServicesManager() { return servicesManager; }

    public BukkitScheduler getScheduler() { return scheduler; }

    public World getWorld() { return world; }

    public CommandSender getConsole() { return console; }

    public List<String> getConsoleMessages() { return consoleMessages; }

    /**
     * Hands out the live list, where Bukkit returns a read-only view.
     */
    public List<Player> getOnlinePlayers() { return onlinePlayers; }

    public Player getPlayer(UUID id) {
        Player player = players.get(id);
        return onlinePlayers.contains(player) ? player : null;
    }

    public OfflinePlayer getOfflinePlayer(UUID id) {
        Player known = players.get(id);
        return known != null ? known : new OfflinePlayer() {
            @Override
            public UUID getUniqueId() { return id; }

            @Override
            public String getName() { return null; }

            @Override
            public boolean isOp() { return false; }
        };
    }
}
