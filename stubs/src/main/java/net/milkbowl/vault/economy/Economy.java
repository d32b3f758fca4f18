// Stand-in for Vault's economy API: the members the plugin calls.
package net.milkbowl.vault.economy;

import org.bukkit.OfflinePlayer;

public interface Economy {
    boolean has(OfflinePlayer player, double amount);

    /**
     * Vault returns an EconomyResponse here; this stub returns a boolean.
     */
    boolean withdrawPlayer(OfflinePlayer player, double amount);
}
