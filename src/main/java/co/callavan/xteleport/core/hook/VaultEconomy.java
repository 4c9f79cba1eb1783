package co.callavan.xteleport.core.hook;

import net.milkbowl.vault.economy.Economy;

import org.bukkit.Bukkit;
import org.bukkit.entity.Player;
import org.bukkit.plugin.RegisteredServiceProvider;

/**
 * Money through Vault. The economy is looked up each time, as an economy plugin may register after
 * this one; Vault's classes are only touched once Vault is there.
 */
public final class VaultEconomy {

    /** Whether Vault is on the server. */
    public boolean installed() {
        return Bukkit.getPluginManager().getPlugin("Vault") != null;
    }

    /** Whether an economy is registered with Vault. */
    public boolean ready() {
        return economy() != null;
    }

    public boolean has(Player player, double amount) {
        Economy economy = economy();
        return economy != null && economy.has(player, amount);
    }

    /** Takes the money; true when it was taken. */
    public boolean take(Player player, double amount) {
        Economy economy = economy();
        return economy != null && economy.withdrawPlayer(player, amount).transactionSuccess();
    }

    /** Gives the money; true when it was given. */
    public boolean give(Player player, double amount) {
        Economy economy = economy();
        return economy != null && economy.depositPlayer(player, amount).transactionSuccess();
    }

    /** The amount as the economy writes it, or null when it can't. */
    public String format(double amount) {
        Economy economy = economy();
        try {
            return economy == null ? null : economy.format(amount);
        } catch (RuntimeException failure) {
            return null;
        }
    }

    private Economy economy() {
        if (!installed()) {
            return null;
        }
        RegisteredServiceProvider<Economy> registration = Bukkit.getServicesManager().getRegistration(Economy.class);
        return registration == null ? null : registration.getProvider();
    }
}
