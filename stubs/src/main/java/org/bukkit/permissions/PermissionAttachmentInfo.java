// Stand-in for the server API's permission info: one permission granted to a player.
package org.bukkit.permissions;

public class PermissionAttachmentInfo {
    private final String permission;

    public PermissionAttachmentInfo(String permission) { this.permission = permission; }

    public String getPermission() { return permission; }
}
