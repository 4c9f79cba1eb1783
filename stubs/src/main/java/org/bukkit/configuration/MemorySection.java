// Stand-in for the Paper API's org.bukkit.configuration.MemorySection, for the stand-in server in stubs/.
package org.bukkit.configuration;

import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Set;

/** A section held in memory, nested sections as MemorySections; defaults are kept by the root. */
public class MemorySection implements ConfigurationSection {

    protected final Map<String, Object> map = new LinkedHashMap<>();
    private final MemorySection root;
    private final String fullPath;
    /** The root's defaults; a section of its own so that paths resolve the same way. */
    private MemorySection defaults;

    /** A root section. */
    protected MemorySection() {
        this.root = this;
        this.fullPath = "";
    }

    protected MemorySection(MemorySection parent, String key) {
        this.root = parent.root;
        this.fullPath = parent.fullPath.isEmpty() ? key : parent.fullPath + "." + key;
    }

    /** Whether defaults count as set and are saved; the root decides. */
    protected boolean copyDefaults() {
        return false;
    }

    private Object getDefault(String path) {
        MemorySection defs = root.defaults;
        return defs == null ? null : defs.get(fullPath.isEmpty() ? path : fullPath + "." + path, null);
    }

    @Override
    public Set<String> getKeys(boolean deep) {
        Set<String> keys = new LinkedHashSet<>();
        collect(keys, "", deep);
        return keys;
    }

    private void collect(Set<String> keys, String prefix, boolean deep) {
        map.forEach((key, value) -> {
            keys.add(prefix + key);
            if (deep && value instanceof MemorySection section) section.collect(keys, prefix + key + ".", true);
        });
    }

    @Override
    public boolean contains(String path) {
        return get(path) != null;
    }

    @Override
    public boolean isSet(String path) {
        return root.copyDefaults() ? contains(path) : get(path, null) != null;
    }

    @Override
    public Object get(String path) {
        return get(path, getDefault(path));
    }

    @Override
    public Object get(String path, Object def) {
        if (path.isEmpty()) return this;
        MemorySection section = this;
        String[] keys = path.split("\\.", -1);
        for (int i = 0; i < keys.length - 1; i++) {
            if (!(section.map.get(keys[i]) instanceof MemorySection next)) return def;
            section = next;
        }
        Object value = section.map.get(keys[keys.length - 1]);
        return value == null ? def : value;
    }

    @Override
    public void set(String path, Object value) {
        MemorySection section = this;
        String[] keys = path.split("\\.", -1);
        for (int i = 0; i < keys.length - 1; i++) {
            Object next = section.map.get(keys[i]);
            if (!(next instanceof MemorySection)) {
                if (value == null) return;
                next = new MemorySection(section, keys[i]);
                section.map.put(keys[i], next);
            }
            section = (MemorySection) next;
        }
        if (value == null) {
            section.map.remove(keys[keys.length - 1]);
        } else {
            section.map.put(keys[keys.length - 1], value);
        }
    }

    @Override
    public void addDefault(String path, Object value) {
        if (root.defaults == null) root.defaults = new MemorySection();
        root.defaults.set(fullPath.isEmpty() ? path : fullPath + "." + path, value);
    }

    @Override
    public String getString(String path) {
        Object def = getDefault(path);
        return getString(path, def == null ? null : def.toString());
    }

    @Override
    public String getString(String path, String def) {
        Object value = get(path, def);
        return value == null ? def : value.toString();
    }

    @Override
    public double getDouble(String path) {
        Object value = get(path);
        return value instanceof Number number ? number.doubleValue() : 0;
    }

    @Override
    public boolean getBoolean(String path, boolean def) {
        return get(path, def) instanceof Boolean value ? value : def;
    }

    @Override
    public ConfigurationSection getConfigurationSection(String path) {
        // When only a default holds a section at this path, this gives null, unlike Bukkit, which
        // creates an empty section at the path and returns it.
        return get(path, null) instanceof ConfigurationSection section ? section : null;
    }

    /** The values as plain maps; at the root, defaults not overridden are merged in when copied. */
    protected Map<String, Object> values() {
        Map<String, Object> out = new LinkedHashMap<>();
        if (this == root && copyDefaults() && defaults != null) out.putAll(defaults.values());
        map.forEach((key, value) -> out.put(key, value instanceof MemorySection section ? section.values() : value));
        return out;
    }

    /** Stores a loaded map, its nested maps as sections. */
    protected void load(Map<?, ?> input) {
        input.forEach((key, value) -> {
            if (value instanceof Map<?, ?> nested) {
                MemorySection section = new MemorySection(this, key.toString());
                section.load(nested);
                map.put(key.toString(), section);
            } else {
                map.put(key.toString(), value);
            }
        });
    }
}
