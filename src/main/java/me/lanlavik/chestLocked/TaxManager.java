package me.lanlavik.chestLocked;

import net.milkbowl.vault.economy.Economy;

import org.bukkit.NamespacedKey;
import org.bukkit.Sound;
import org.bukkit.block.Block;
import org.bukkit.block.Sign;
import org.bukkit.entity.Player;
import org.bukkit.persistence.PersistentDataType;
import org.bukkit.plugin.RegisteredServiceProvider;

/**
 * Manages the economy features of the plugin, including taxes and chest banks.
 */
public class TaxManager {

    /**
     * Chest banks and the tax date are stored on the lock sign's persistent data, not in the
     * database.
     */
    private final ChestLocked plugin;
    private final PlayerDataManager playerDataManager;
    private final MessageManager messageManager;
    /**
     * Stays null when Vault or an economy provider is missing; deposits then always fail.
     */
    private Economy econ = null;

    public final NamespacedKey BALANCE_KEY;
    public final NamespacedKey TAX_KEY;

    public TaxManager(ChestLocked plugin, PlayerDataManager playerDataManager, MessageManager messageManager) {
        this.plugin = plugin;
        this.playerDataManager = playerDataManager;
        this.messageManager = messageManager;
        this.BALANCE_KEY = new NamespacedKey(plugin, "chest_balance");
        this.TAX_KEY = new NamespacedKey(plugin, "last_tax_payment");
        setupEconomy();
    }

    private void setupEconomy() {
        if (plugin.getServer().getPluginManager().getPlugin("Vault") == null) {
            return;
        }
        RegisteredServiceProvider<Economy> rsp = plugin.getServer().getServicesManager().getRegistration(Economy.class);
        if (rsp != null) {
            econ = rsp.getProvider();
        }
    }

    public Economy getEconomy() { return econ; }

    /**
     * Deposits a specified amount of money from a player's balance into the sign's balance.
     */
    public boolean depositToSign(Player player, Block block, LockLogic logic, double amount) {
        if (econ == null) return false;

        // Funds are checked before the sign lookup, but money is withdrawn only once the sign has
        // been found.
        if (!econ.has(player, amount)) {
            player.sendMessage(messageManager.get("insufficient-funds", "%cost%", formatMoney(amount)));
            player.playSound(player.getLocation(), Sound.BLOCK_NOTE_BLOCK_BASS, 1.0f, 0.5f);
            return false;
        }

        Sign sign = logic.findSign(block);
        if (sign == null) return false;

        econ.withdrawPlayer(player, amount);

        // A sign with no balance stored counts as 0.
        double currentBalance = sign.getPersistentDataContainer().getOrDefault(BALANCE_KEY, PersistentDataType.DOUBLE, 0.0);
        double newBalance = currentBalance + amount;

        sign.getPersistentDataContainer().set(BALANCE_KEY, PersistentDataType.DOUBLE, newBalance);
        // Without update() the new data on the sign state would not be written back to the block.
        sign.update();

        player.sendMessage(messageManager.get("deposit-success", "%amount%", formatMoney(amount)));
        player.playSound(player.getLocation(), Sound.ENTITY_EXPERIENCE_ORB_PICKUP, 1.0f, 1.0f);
        return true;
    }

    public double getSignBalance(Block block, LockLogic logic) {
        Sign sign = logic.findSign(block);
        if (sign == null) return 0.0;
        return sign.getPersistentDataContainer().getOrDefault(BALANCE_KEY, PersistentDataType.DOUBLE, 0.0);
    }

    /**
     * Calculates the tax for a player from a base tax plus a penalty per owned lock.
     * @param player The player to calculate tax for.
     * @param totalLocks The total number of locks the player owns.
     * @return The calculated tax amount.
     */
    public double calculateTax(Player player, int totalLocks) {
        double baseTax = plugin.getConfig().getDouble("economy.daily-tax", 5.0);
        double penalty = plugin.getConfig().getDouble("economy.scaling-penalty", 2.0);
        // Default example: 5 + 3 locks * 2 = 11, halved to 5.5 for players with the vip
        // permission.
        double totalTax = baseTax + (totalLocks * penalty);

        if (player.hasPermission("lanlavik.tax.vip")) totalTax *= 0.5;
        return totalTax;
    }

    /**
     * Processes taxes for a single lock block. This is the core of the tax system.
     * It checks:
     * 1. If the player has permission to bypass taxes.
     * 2. If the tax payment interval has passed since the last payment.
     * 3. If the sign's bank has enough money to cover the calculated tax.
     *
     * If funds are insufficient, it warns the player but does NOT auto-withdraw from their pocket.
     *
     * @param block The block with the lock.
     * @param player The owner of the lock.
     * @param logic The lock logic instance.
     * @return true if the tax was paid successfully or no payment was due, false if payment failed.
     */
    public boolean processTax(Block block, Player player, LockLogic logic) {
        // 1. Check for permission to bypass all tax logic.
        if (player.hasPermission("lanlavik.bypass.tax")) {
            // Bypass returns before the first-use date is set, so no tax date is ever recorded
            // while the owner has this permission.
            return true;
        }

        Sign sign = logic.findSign(block);
        if (sign == null) {
            // Can't process tax on a lock without a sign.
            return true; 
        }

        long now = System.currentTimeMillis();
        long lastPaid = sign.getPersistentDataContainer().getOrDefault(TAX_KEY, PersistentDataType.LONG, 0L);

        // If no payment date has been recorded yet, initialize the tax date.
        if (lastPaid == 0) {
            // The first check only starts the clock; nothing is charged until a full interval has
            // gone by.
            sign.getPersistentDataContainer().set(TAX_KEY, PersistentDataType.LONG, now);
            sign.update();
            return true; // First payment period starts now, so it's always current.
        }

        // 2. Check if the tax interval has passed.
        long intervalMillis = plugin.getConfig().getLong("economy.tax-interval-hours", 24) * 60 * 60 * 1000L;

        // If not enough time has passed, the payment is not due yet.
        if (now - lastPaid < intervalMillis) {
            // A failed payment leaves the date unchanged, so every later check charges or warns
            // again at once.
            return true;
        }

        // Tax is due. Calculate the total tax for the player based on the number of locks they own.
        int totalLocks = playerDataManager.getLockCount(player.getUniqueId());
        double totalTax = calculateTax(player, totalLocks);
        double currentBalance = getSignBalance(block, logic);

        // 3. Check if the sign has enough balance to pay the tax.
        if (currentBalance >= totalTax) {
            // Payment successful. Deduct from balance and update the payment date.
            double newBalance = currentBalance - totalTax;
            sign.getPersistentDataContainer().set(BALANCE_KEY, PersistentDataType.DOUBLE, newBalance);
            sign.getPersistentDataContainer().set(TAX_KEY, PersistentDataType.LONG, now);
            sign.update();
            player.sendMessage(messageManager.get("tax-autopay", "%tax%", formatMoney(totalTax)));
            return true;
        }

        // If we reach here, the player owes tax but cannot afford it from the bank.
        player.sendMessage(messageManager.get("tax-warning", "%tax%", formatMoney(totalTax)));
        player.playSound(player.getLocation(), Sound.BLOCK_CHEST_LOCKED, 1.0f, 0.5f);
        return false;
    }

    private String formatMoney(double amount) { return String.format("%.2f", amount); }
}
