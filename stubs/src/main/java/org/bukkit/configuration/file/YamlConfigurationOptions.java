// Stand-in for the Paper API's org.bukkit.configuration.file.YamlConfigurationOptions, for the stand-in server in stubs/.
package org.bukkit.configuration.file;

/** How a YamlConfiguration treats its defaults, and the header it saves. */
public class YamlConfigurationOptions {

    private boolean copyDefaults;
    private String header;

    YamlConfigurationOptions() {
    }

    public boolean copyDefaults() {
        return copyDefaults;
    }

    /** When true, defaults count as set and are written on save. */
    public YamlConfigurationOptions copyDefaults(boolean value) {
        this.copyDefaults = value;
        return this;
    }

    public String header() {
        return header;
    }

    /** Text saved as {@code #} comment lines at the top of the file. */
    public YamlConfigurationOptions header(String value) {
        this.header = value;
        return this;
    }
}
