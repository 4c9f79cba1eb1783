// Stand-in for Vault's net.milkbowl.vault.economy.Economy, for the stand-in server in stubs/.
package net.milkbowl.vault.economy;

import org.bukkit.OfflinePlayer;

/** An economy plugin, as Vault presents it through the services manager. */
public interface Economy {

    boolean isEnabled();

    String getName();

    /** The amount as the economy shows money, such as {@code $5.00}. */
    String format(double amount);

    boolean has(OfflinePlayer player, double amount);

    double getBalance(OfflinePlayer player);

    EconomyResponse withdrawPlayer(OfflinePlayer player, double amount);

    EconomyResponse depositPlayer(OfflinePlayer player, double amount);
}
