// Stand-in for an economy plugin behind Vault: a balance per player, kept in memory; only the host's give() adds money.
package standin;

import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

import net.milkbowl.vault.economy.Economy;

import org.bukkit.OfflinePlayer;

public class MemoryEconomy implements Economy {
    private final Map<UUID, Double> balances = new HashMap<>();

    public double getBalance(OfflinePlayer player) { return balances.getOrDefault(player.getUniqueId(), 0.0); }

    public void give(OfflinePlayer player, double amount) { balances.merge(player.getUniqueId(), amount, Double::sum); }

    @Override
    public boolean has(OfflinePlayer player, double amount) { return getBalance(player) >= amount; }

    @Override
    public boolean withdrawPlayer(OfflinePlayer player, double amount) {
        if (!has(player, amount)) return false;
        give(player, -amount);
        return true;
    }
}
