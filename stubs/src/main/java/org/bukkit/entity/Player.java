// Stand-in for the server API's player: prints and keeps its chat and action-bar text, has permissions, a location and an open menu.
package org.bukkit.entity;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.stream.Collectors;

import net.md_5.bungee.api.ChatMessageType;
import net.md_5.bungee.api.chat.BaseComponent;

import org.bukkit.Location;
import org.bukkit.OfflinePlayer;
import org.bukkit.Server;
import org.bukkit.Sound;
import org.bukkit.command.CommandSender;
import org.bukkit.event.inventory.InventoryCloseEvent;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.InventoryView;
import org.bukkit.inventory.PlayerInventory;
import org.bukkit.permissions.PermissionAttachmentInfo;

public class Player implements HumanEntity, CommandSender, OfflinePlayer {
    private final Server server;
    private final String name;
    /**
     * The id is random for each instance, so a rebuilt player gets a new id, unlike the API's
     * lasting player ids.
     */
    private final UUID uniqueId = UUID.randomUUID();
    private final Map<String, Boolean> permissions = new LinkedHashMap<>();
    private final List<String> messages = new ArrayList<>();
    private final List<String> actionBars = new ArrayList<>();
    private final PlayerInventory inventory = new PlayerInventory(this);
    private final Spigot spigot = new Spigot();
    private Location location;
    private InventoryView openView;
    private boolean op;
    private boolean sneaking;

    public Player(Server server, String name, Location location) {
        this.server = server;
        this.name = name;
        this.location = location;
    }

    @Override
    public UUID getUniqueId() { return uniqueId; }

    @Override
    public String getName() { return name; }

    @Override
    public boolean isOp() { return op; }

    public void setOp(boolean op) { this.op = op; }

    public boolean isOnline() { return server.getOnlinePlayers().contains(this); }

    @Override
    public void sendMessage(String message) {
        messages.add(message);
        // Besides printing, each message is kept for getMessages, which the server API does not
        // offer.
        System.out.println("[" + name + "] " + message);
    }

    public List<String> getMessages() { return messages; }

    public List<String> getActionBars() { return actionBars; }

    public Spigot spigot() { return spigot; }

    public class Spigot {
        public void sendMessage(ChatMessageType type, BaseComponent... components) {
            if (type != ChatMessageType.ACTION_BAR) {
                Player.this.sendMessage(BaseComponent.toPlainText(components));
                return;
            }
            actionBars.add(BaseComponent.toPlainText(components));
            System.out.println("[" + name + " action bar] " + BaseComponent.toPlainText(components));
        }
    }

    /**
     * An explicit grant wins; otherwise the plugin.yml default, and ops alone have undeclared permissions.
     */
    @Override
    public boolean hasPermission(String permission) {
        Boolean granted = permissions.get(permission);
        if (granted != null) return granted;
        String declared = server.getPermissionDefault(permission);
        if (declared == null || declared.equals("op")) return op;
        return declared.equals("not op") ? !op : declared.equals("true");
    }

    public void setPermission(String permission, boolean value) { permissions.put(permission, value); }

    public Set<PermissionAttachmentInfo> getEffectivePermissions() {
        return permissions.keySet().stream().map(PermissionAttachmentInfo::new).collect(Collectors.toSet());
    }

    public Location getLocation() { return location; }

    public void teleport(Location to) { location = to; }

    public boolean isSneaking() { return sneaking; }

    public void setSneaking(boolean sneak) { sneaking = sneak; }

    /**
     * The body is empty, so nothing is played or recorded, whereas the server API sends the sound
     * to the client.
     */
    public void playSound(Location location, Sound sound, float volume, float pitch) {}

    public PlayerInventory getInventory() { return inventory; }

    /**
     * The other online players in the same world within the box.
     */
    public List<Entity> getNearbyEntities(double x, double y, double z) {
        // Only online players are returned here, while the server API returns every entity in the
        // box, mobs and items included.
        return server.getOnlinePlayers().stream().filter(other -> other != this
                && other.location.getWorld() == location.getWorld()
                && Math.abs(other.location.getX() - location.getX()) <= x
                && Math.abs(other.location.getY() - location.getY()) <= y
                && Math.abs(other.location.getZ() - location.getZ()) <= z).collect(Collectors.toList());
    }

    public InventoryView getOpenInventory() {
        return openView != null ? openView : new InventoryView(new Inventory(this, 5, "Crafting", null), this);
    }

    public InventoryView openInventory(Inventory inventory) {
        closeInventory();
        openView = new InventoryView(inventory, this);
        return openView;
    }

    public void closeInventory() {
        if (openView == null) return;
        InventoryView closing = openView;
        server.getPluginManager().callEvent(new InventoryCloseEvent(closing));
        if (openView == closing) openView = null;
    }
}
