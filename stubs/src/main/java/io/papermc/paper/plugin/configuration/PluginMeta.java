// Stand-in for the Paper API's io.papermc.paper.plugin.configuration.PluginMeta, for the stand-in server in stubs/.
package io.papermc.paper.plugin.configuration;

/** What a plugin's descriptor says about it. */
public interface PluginMeta {

    String getName();

    String getVersion();
}
