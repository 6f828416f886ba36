package org.zalnovel.clanAscend.managers;

import net.milkbowl.vault.economy.Economy;

import org.bukkit.Bukkit;
import org.bukkit.OfflinePlayer;
import org.bukkit.plugin.RegisteredServiceProvider;
import org.zalnovel.clanAscend.ClanAscend;

/**
 * Thin wrapper over Vault's Economy. Without Vault, or without an economy plugin registered behind
 * it, the manager stays disabled and every money operation fails, which keeps the auction house off.
 */
public class EconomyManager {

    private Economy economy;

    public EconomyManager(ClanAscend plugin) {
        // Vault is only a soft dependency: its classes are not touched unless the plugin is there.
        if (Bukkit.getPluginManager().getPlugin("Vault") == null) {
            plugin.getLogger().warning("Vault not found: auction house disabled.");
            return;
        }
        RegisteredServiceProvider<Economy> rsp = Bukkit.getServicesManager().getRegistration(Economy.class);
        economy = rsp == null ? null : rsp.getProvider();
        if (economy == null) {
            plugin.getLogger().warning("No Vault economy provider found: auction house disabled.");
        } else {
            plugin.getLogger().info("Hooked into Vault economy.");
        }
    }

    public boolean isEnabled() {
        return economy != null;
    }

    public boolean has(OfflinePlayer player, double amount) {
        return economy != null && economy.has(player, amount);
    }

    public boolean withdraw(OfflinePlayer player, double amount) {
        return economy != null && economy.withdrawPlayer(player, amount).transactionSuccess();
    }

    public boolean deposit(OfflinePlayer player, double amount) {
        return economy != null && economy.depositPlayer(player, amount).transactionSuccess();
    }

    public String format(double amount) {
        // Messages still need a readable amount when no economy is hooked.
        return economy != null ? economy.format(amount) : String.format("%.2f", amount);
    }
}
