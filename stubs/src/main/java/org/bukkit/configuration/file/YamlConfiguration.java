// Stand-in for the Paper API's org.bukkit.configuration.file.YamlConfiguration, for the stand-in server in stubs/.
package org.bukkit.configuration.file;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.bukkit.configuration.InvalidConfigurationException;
import org.yaml.snakeyaml.DumperOptions;
import org.yaml.snakeyaml.LoaderOptions;
import org.yaml.snakeyaml.Yaml;
import org.yaml.snakeyaml.constructor.SafeConstructor;
import org.yaml.snakeyaml.error.YAMLException;
import org.yaml.snakeyaml.representer.Representer;

/** A configuration in YAML, parsed and written with SnakeYAML. */
public class YamlConfiguration extends FileConfiguration {

    private final YamlConfigurationOptions options = new YamlConfigurationOptions();

    public YamlConfigurationOptions options() {
        return options;
    }

    @Override
    protected boolean copyDefaults() {
        return options.copyDefaults();
    }

    private static Yaml yaml() {
        DumperOptions dumper = new DumperOptions();
        dumper.setDefaultFlowStyle(DumperOptions.FlowStyle.BLOCK);
        dumper.setIndent(2);
        // With SnakeYAML's SafeConstructor, a map carrying a "==" type key stays a plain map,
        // unlike Bukkit, whose loader rebuilds a ConfigurationSerializable object from it.
        return new Yaml(new SafeConstructor(new LoaderOptions()), new Representer(dumper), dumper);
    }

    @Override
    public String saveToString() {
        StringBuilder out = new StringBuilder();
        if (options.header() != null && !options.header().isEmpty()) {
            options.header().lines().forEach(line -> out.append(line.isEmpty() ? "#" : "# " + line).append('\n'));
            out.append('\n');
        }
        Map<String, Object> values = values();
        return values.isEmpty() ? out.toString() : out.append(yaml().dump(values)).toString();
    }

    @Override
    public void loadFromString(String contents) throws InvalidConfigurationException {
        Object loaded;
        try {
            loaded = yaml().load(contents);
        } catch (YAMLException e) {
            throw new InvalidConfigurationException(e.getMessage(), e);
        }
        if (loaded != null && !(loaded instanceof Map)) {
            throw new InvalidConfigurationException("Top level is not a Map.");
        }
        map.clear();
        if (loaded != null) load((Map<?, ?>) loaded);
    }

    /** Reads the file; a missing one gives an empty configuration, and an unreadable one is logged. */
    public static YamlConfiguration loadConfiguration(File file) {
        YamlConfiguration config = new YamlConfiguration();
        try {
            config.load(file);
        } catch (FileNotFoundException ignored) {
            // A file not written yet is an empty configuration.
        } catch (IOException | InvalidConfigurationException e) {
            Logger.getLogger("Minecraft").log(Level.SEVERE, "Cannot load " + file, e);
        }
        return config;
    }
}
