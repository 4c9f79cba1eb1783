// Stand-in for the Paper API's org.bukkit.plugin.PluginDescriptionFile, for the stand-in server in stubs/.
package org.bukkit.plugin;

import io.papermc.paper.plugin.configuration.PluginMeta;

import java.io.InputStream;
import java.util.List;
import java.util.Map;

import org.yaml.snakeyaml.Yaml;
import org.yaml.snakeyaml.error.YAMLException;

/** A plugin's plugin.yml: its name, version, main class and what it depends on. */
public final class PluginDescriptionFile implements PluginMeta {

    private final String name;
    private final String version;
    private final String main;
    private final List<String> depend;
    private final List<String> softDepend;

    public PluginDescriptionFile(String pluginName, String pluginVersion, String mainClass) {
        this.name = pluginName;
        this.version = pluginVersion;
        this.main = mainClass;
        this.depend = List.of();
        this.softDepend = List.of();
    }

    /** Reads a plugin.yml; name, version and main are required. */
    public PluginDescriptionFile(InputStream stream) throws InvalidDescriptionException {
        Map<?, ?> map;
        try {
            map = new Yaml().load(stream) instanceof Map<?, ?> loaded ? loaded : null;
        } catch (YAMLException e) {
            throw new InvalidDescriptionException(e, "plugin.yml isn't valid YAML");
        }
        if (map == null) throw new InvalidDescriptionException("plugin.yml isn't a map");
        // Only presence is checked here, while Bukkit also rejects names with characters other
        // than letters, digits, spaces, underscores, dots and hyphens.
        this.name = required(map, "name");
        this.version = required(map, "version");
        this.main = required(map, "main");
        this.depend = names(map.get("depend"));
        this.softDepend = names(map.get("softdepend"));
    }

    private static String required(Map<?, ?> map, String key) throws InvalidDescriptionException {
        Object value = map.get(key);
        if (value == null) throw new InvalidDescriptionException(key + " is not defined");
        return value.toString();
    }

    private static List<String> names(Object value) {
        // A depend or softdepend that is not a list gives an empty list here, where Bukkit throws
        // InvalidDescriptionException.
        return value instanceof List<?> list ? list.stream().map(String::valueOf).toList() : List.of();
    }

    @Override
    public String getName() {
        return name;
    }

    @Override
    public String getVersion() {
        return version;
    }

    public String getMain() {
        return main;
    }

    public List<String> getDepend() {
        return depend;
    }

    public List<String> getSoftDepend() {
        return softDepend;
    }
}
