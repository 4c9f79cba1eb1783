// Stand-in for the Paper API's org.bukkit.plugin.Plugin, for the stand-in server in stubs/.
package org.bukkit.plugin;

import io.papermc.paper.plugin.configuration.PluginMeta;

import java.io.File;
import java.util.logging.Logger;

import org.bukkit.Server;

public interface Plugin {

    String getName();

    File getDataFolder();

    Logger getLogger();

    Server getServer();

    boolean isEnabled();

    PluginMeta getPluginMeta();

    PluginDescriptionFile getDescription();

    void onLoad();

    void onEnable();

    void onDisable();
}
