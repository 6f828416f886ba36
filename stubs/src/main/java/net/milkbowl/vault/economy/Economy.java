// Stand-in of Vault's economy API: the members the plugin calls (implemented by standin.StandInEconomy).
package net.milkbowl.vault.economy;

import org.bukkit.OfflinePlayer;

public interface Economy {
    String format(double amount);
    double getBalance(OfflinePlayer player);
    boolean has(OfflinePlayer player, double amount);
    EconomyResponse withdrawPlayer(OfflinePlayer player, double amount);
    EconomyResponse depositPlayer(OfflinePlayer player, double amount);
}
