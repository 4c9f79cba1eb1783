/*
 * Reads and writes a plugin's config file by walking a record type with reflection. load either
 * writes the file from the defaults (write, writeRecord, writeValue, plain and dump) when it is
 * absent, or parses it with SnakeYAML's SafeConstructor and hands the tree to Reading.
 * Reading.read dispatches on each component's declared type. It raises Refused with a reason, and
 * orDefault turns that into a warning wherever a default or template can stand in. The spec itself
 * is fixed once built, and a Reading lives for one load call.
 */
package co.callavan.xteleport.core.config;

import java.io.IOException;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.ParameterizedType;
import java.lang.reflect.RecordComponent;
import java.lang.reflect.Type;
import java.math.BigInteger;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.logging.Logger;

import org.yaml.snakeyaml.DumperOptions;
import org.yaml.snakeyaml.LoaderOptions;
import org.yaml.snakeyaml.Yaml;
import org.yaml.snakeyaml.constructor.SafeConstructor;
import org.yaml.snakeyaml.error.YAMLException;

/**
 * A config file described by a record tree: each component is a key, in kebab-case
 * ({@code centerOnSpawn} is {@code center-on-spawn}), with its {@link Comment} written above it
 * and its {@link Range} checked when read. A missing file is written from the defaults; a value
 * that can't be used falls back to its default with a warning, so a plugin never stops over its
 * config.
 */
public final class ConfigSpec<C extends Record> {

    private final Class<C> type;
    private final C defaults;
    private final List<String> header;
    /**
     * Keyed by the raw class of a map's value type, as map() looks it up.
     */
    private final Map<Class<?>, Object> templates;

    private ConfigSpec(Class<C> type, C defaults, List<String> header, Map<Class<?>, Object> templates) {
        this.type = type;
        this.defaults = defaults;
        this.header = header;
        this.templates = templates;
    }

    public static <C extends Record> Builder<C> builder(Class<C> type, C defaults) {
        return new Builder<>(type, defaults);
    }

    public C defaults() {
        return defaults;
    }

    /**
     * Reads the file, or writes the defaults there when it doesn't exist yet. Every problem is a
     * warning on {@code logger}, never an exception.
     */
    public C load(Path file, Logger logger) {
        String name = String.valueOf(file.getFileName());
        // Only a missing file is written; an existing file is never overwritten. The defaults come
        // back even when writing fails.
        if (!Files.exists(file)) {
            try {
                // A bare file name has no parent, and there is no folder to create then.
                if (file.getParent() != null) {
                    Files.createDirectories(file.getParent());
                }
                Files.writeString(file, write());
            } catch (IOException e) {
                logger.warning(name + ": couldn't be written (" + e + ").");
            }
            return defaults;
        }
        Object root;
        try {
            // SafeConstructor builds only plain YAML values: maps, lists, strings, numbers,
            // booleans and null. Whole numbers come as Integer, Long or BigInteger by size, which
            // number() relies on.
            root = new Yaml(new SafeConstructor(new LoaderOptions())).load(Files.readString(file));
        } catch (IOException e) {
            logger.warning(name + ": couldn't be read (" + e + "), so the defaults are used.");
            return defaults;
        } catch (YAMLException e) {
            // SnakeYAML's message shows the line and column at fault.
            logger.warning(name + ": isn't valid YAML, so the defaults are used. " + e.getMessage());
            return defaults;
        }
        // An empty file has no keys, so every value is its default.
        return type.cast(new Reading(name, logger).orDefault(type, null, root == null ? Map.of() : root, defaults, ""));
    }

    /** The file the defaults make: the header, then every key with its comment above it. */
    private String write() {
        StringBuilder out = new StringBuilder();
        for (String line : header) {
            // An empty header line becomes a bare "#" rather than "# " with a trailing space.
            out.append(line.isEmpty() ? "#" : "# " + line).append('\n');
        }
        // The empty indent marks the top level, so writeRecord puts blank lines between its
        // sections.
        writeRecord(out, "", type, defaults);
        return out.toString();
    }

    /**
     * Components come in declaration order, so the file's keys follow the record's order.
     */
    private void writeRecord(StringBuilder out, String indent, Class<?> record, Object value) {
        for (RecordComponent component : record.getRecordComponents()) {
            if (indent.isEmpty()) {
                // A blank line between the top sections, so the file reads in parts.
                out.append('\n');
            }
            Comment comment = component.getAnnotation(Comment.class);
            if (comment != null) {
                for (String line : comment.value()) {
                    out.append(indent).append(line.isEmpty() ? "#" : "# " + line).append('\n');
                }
            }
            // The generic type is passed, so a map component still knows its value type.
            writeValue(out, indent, kebab(component.getName()), component.getGenericType(), get(component, value));
        }
    }

    private void writeValue(StringBuilder out, String indent, String key, Type type, Object value) {
        Class<?> raw = rawClass(type);
        // A map whose values are records is written key by key, like a record, so each record's
        // comments survive. An empty one falls through to SnakeYAML below.
        boolean records = Map.class.isAssignableFrom(raw) && rawClass(argument(type, 1)).isRecord();
        if (raw.isRecord() || records && !((Map<?, ?>) value).isEmpty()) {
            // Written by hand, so the comments of the records inside are kept.
            out.append(indent).append(dump(key)).append(":\n");
            if (raw.isRecord()) {
                writeRecord(out, indent + "  ", raw, value);
            } else {
                for (Map.Entry<?, ?> entry : ((Map<?, ?>) value).entrySet()) {
                    // Each entry's key is written as the section key, with the map's value type
                    // for its value.
                    writeValue(out, indent + "  ", String.valueOf(entry.getKey()), argument(type, 1), entry.getValue());
                }
            }
            return;
        }
        // SnakeYAML writes the rest, so strings are quoted as YAML needs.
        Map<String, Object> entry = new LinkedHashMap<>();
        // Dumping a one-entry map gives SnakeYAML the key and value together. Lists and plain maps
        // come out as several lines, and each of them gets the indent.
        entry.put(key, plain(value));
        for (String line : dump(entry).split("\n")) {
            out.append(indent).append(line).append('\n');
        }
    }

    /** The value as the file holds it: strings, numbers, booleans, lists and maps. */
    private static Object plain(Object value) {
        // Records inside lists or plain maps become key maps here, so any comments on their
        // components are not written.
        if (value instanceof Record record) {
            Map<String, Object> map = new LinkedHashMap<>();
            for (RecordComponent component : record.getClass().getRecordComponents()) {
                map.put(kebab(component.getName()), plain(get(component, record)));
            }
            return map;
        } else if (value instanceof List<?> list) {
            return list.stream().map(ConfigSpec::plain).toList();
        } else if (value instanceof Map<?, ?> map) {
            Map<String, Object> copy = new LinkedHashMap<>();
            map.forEach((key, item) -> copy.put(String.valueOf(key), plain(item)));
            return copy;
        } else if (value instanceof Enum<?> constant) {
            // Written in lower case; read() matches names ignoring case, so the value reads back.
            return constant.name().toLowerCase(Locale.ROOT);
        }
        // Strings, numbers and booleans have no public CODEC field, so codec gives null and they
        // pass through unchanged.
        Codec<Object> codec = codec(value.getClass());
        return codec == null ? value : codec.encode(value);
    }

    private static String dump(Object value) {
        DumperOptions options = new DumperOptions();
        options.setDefaultFlowStyle(DumperOptions.FlowStyle.BLOCK);
        // Long MiniMessage texts stay on one line, which the indenting above relies on.
        options.setWidth(4096);
        // Without this, SnakeYAML would fold a long string over several lines.
        options.setSplitLines(false);
        return new Yaml(options).dump(value).stripTrailing();
    }

    /** One file being read, so its warnings name it. */
    private final class Reading {
        private final String file;
        private final Logger logger;

        Reading(String file, Logger logger) {
            this.file = file;
            this.logger = logger;
        }

        /**
         * A message reads, for example: "config.yml: storage.port: 70000 isn't from 1 to 65535, so
         * the default is used."
         */
        private void warn(String path, String problem) {
            logger.warning(file + ": " + (path.isEmpty() ? "" : path + ": ") + problem + ".");
        }

        /** Reads the value, or warns and gives the fallback; with no fallback the refusal goes up. */
        Object orDefault(Type type, Range range, Object raw, Object fallback, String path) {
            try {
                return read(type, range, raw, fallback, path);
            } catch (Refused e) {
                // With no fallback, such as a list item or a map entry that has neither a default
                // nor a template, the caller decides what the refusal costs.
                if (fallback == null) {
                    throw e;
                }
                warn(path, e.getMessage() + ", so the default is used");
                return fallback;
            }
        }

        private Object read(Type type, Range range, Object raw, Object fallback, String path) {
            Class<?> cls = rawClass(type);
            // Records are checked before null, so an absent or empty section reads as an empty
            // map, and each of its keys then takes its default.
            if (cls.isRecord()) {
                return record(cls, raw == null ? Map.of() : raw, fallback, path);
            } else if (raw == null) {
                // In a record a null value counts as a missing key, so this is reached by a list
                // item or map entry left empty.
                throw new Refused("has no value");
            } else if (cls == boolean.class || cls == Boolean.class) {
                // Only YAML true and false are accepted; a quoted "true" is a string and is
                // refused.
                if (raw instanceof Boolean bool) {
                    return bool;
                }
                throw new Refused(raw + " isn't true or false");
            } else if (cls == int.class || cls == long.class || cls == double.class) {
                // Only the primitive types reach number(); each is checked against the component's
                // Range.
                return number(cls, range, raw);
            } else if (cls == String.class) {
                if (raw instanceof Map<?, ?> || raw instanceof List<?>) {
                    throw new Refused("isn't a text");
                }
                // Scalars are taken as text, so 5 gives "5" and true gives "true".
                return String.valueOf(raw);
            } else if (cls == List.class) {
                if (!(raw instanceof List<?> list)) {
                    throw new Refused("isn't a list");
                }
                List<Object> items = new ArrayList<>();
                for (Object item : list) {
                    // Items have no Range and no fallback, so one bad item refuses the whole list,
                    // and the list's own default takes its place.
                    items.add(read(argument(type, 0), null, item, null, path));
                }
                return List.copyOf(items);
            } else if (cls == Map.class) {
                return map(type, raw, (Map<?, ?>) fallback, path);
            } else if (cls.isEnum()) {
                for (Object constant : cls.getEnumConstants()) {
                    // Any case matches: "North", "NORTH" and "north" all give NORTH.
                    if (((Enum<?>) constant).name().equalsIgnoreCase(String.valueOf(raw))) {
                        return constant;
                    }
                }
                throw new Refused(raw + " isn't one of " + List.of(cls.getEnumConstants()).toString().toLowerCase(Locale.ROOT));
            }
            Codec<Object> codec = codec(cls);
            if (codec == null) {
                // A type with no way to read it is a mistake in the record, not in the file, so it
                // escapes load instead of becoming a warning.
                throw new IllegalStateException(cls.getName() + " can't be read from a config");
            }
            try {
                return codec.decode(raw);
            } catch (IllegalArgumentException e) {
                // The codec's reason follows the raw value, so "abc" with "isn't a colour" reads
                // "abc isn't a colour".
                throw new Refused(raw + " " + e.getMessage());
            }
        }

        private Object number(Class<?> cls, Range range, Object raw) {
            if (!(raw instanceof Number number)) {
                throw new Refused(raw + " isn't a number");
            }
            // A number like 3.0 comes as a Double, so an int or long component refuses it even
            // though its value is whole.
            boolean whole = raw instanceof Integer || raw instanceof Long || raw instanceof BigInteger;
            if (cls != double.class && !whole) {
                throw new Refused(raw + " isn't a whole number");
            }
            double value = number.doubleValue();
            // The range is checked before the size, so 3000000000 for a port reports the range and
            // not that it is too large.
            if (range != null && (value < range.min() || value > range.max())) {
                throw new Refused(raw + " isn't " + bounds(range));
            }
            // A long receives a BigInteger only past Long's range. An int is checked by value,
            // since a Long may still be small enough.
            if (cls == int.class && (value < Integer.MIN_VALUE || value > Integer.MAX_VALUE)
                    || cls == long.class && raw instanceof BigInteger) {
                throw new Refused(raw + " is too large");
            }
            if (cls == int.class) {
                return number.intValue();
            }
            // The cast to Object keeps the ternary from widning the long to a double.
            return cls == long.class ? (Object) number.longValue() : value;
        }

        /**
         * Keys in the file that match no component are never read, so they are ignored without a
         * warning.
         */
        private Object record(Class<?> cls, Object raw, Object fallback, String path) {
            if (!(raw instanceof Map<?, ?> map)) {
                throw new Refused("isn't a section of keys");
            }
            RecordComponent[] components = cls.getRecordComponents();
            Object[] values = new Object[components.length];
            // The erased component types, in order, identify the canonical constructor.
            Class<?>[] types = new Class<?>[components.length];
            for (int i = 0; i < components.length; i++) {
                RecordComponent component = components[i];
                String key = kebab(component.getName());
                Object otherwise = fallback == null ? null : get(component, fallback);
                Object value = map.get(key);
                types[i] = component.getType();
                // A key can only be missing without a word when there is a default to give it.
                if (value == null && otherwise == null) {
                    throw new Refused(key + " is missing");
                }
                try {
                    // A missing key takes its default without a word.
                    values[i] = value == null ? otherwise : orDefault(component.getGenericType(),
                            component.getAnnotation(Range.class), value, otherwise, join(path, key));
                } catch (Refused e) {
                    // The key is prefixed, so a refusal passed up through nested records reads as
                    // a path, such as "warmup: seconds is missing".
                    throw new Refused(key + ": " + e.getMessage());
                }
            }
            try {
                var constructor = cls.getDeclaredConstructor(types);
                // Records that aren't public are still built.
                constructor.setAccessible(true);
                return constructor.newInstance(values);
            } catch (InvocationTargetException e) {
                // The record's own checks, such as a minimum above its maximum.
                throw new Refused(String.valueOf(e.getCause().getMessage()));
            } catch (ReflectiveOperationException e) {
                throw new IllegalStateException(e);
            }
        }

        /**
         * The result holds only the file's entries: entries in the defaults that the file lacks
         * are dropped, not merged.
         */
        private Map<String, Object> map(Type type, Object raw, Map<?, ?> fallback, String path) {
            if (!(raw instanceof Map<?, ?> map)) {
                throw new Refused("isn't a section of keys");
            }
            Type valueType = argument(type, 1);
            Map<String, Object> values = new LinkedHashMap<>();
            for (Map.Entry<?, ?> entry : map.entrySet()) {
                // YAML keys are turned to text, so a key 1 becomes "1".
                String key = String.valueOf(entry.getKey());
                // An entry the defaults don't have takes its missing fields from the template.
                Object otherwise = fallback == null ? null : fallback.get(key);
                if (otherwise == null) {
                    // With neither a default entry nor a template, a record entry must give every
                    // key itself.
                    otherwise = templates.get(rawClass(valueType));
                }
                try {
                    values.put(key, orDefault(valueType, null, entry.getValue(), otherwise, join(path, key)));
                } catch (Refused e) {
                    // One bad entry is dropped with a warning, and the rest of the map is kept.
                    warn(join(path, key), e.getMessage() + ", so it is left out");
                }
            }
            return values;
        }
    }

    /** Why a value can't be used; the reader warns where a default can stand in for it. */
    private static final class Refused extends RuntimeException {
        Refused(String reason) {
            // No stack trace is filled in and suppression is off, as Refused only carries a reason
            // between methods.
            super(reason, null, false, false);
        }
    }

    private static String bounds(Range range) {
        // Range(min = 0) gives "at least 0", and Range(min = 1, max = 65535) gives "from 1 to
        // 65535".
        if (range.min() == Double.NEGATIVE_INFINITY) {
            return "at most " + number(range.max());
        } else if (range.max() == Double.POSITIVE_INFINITY) {
            return "at least " + number(range.min());
        }
        return "from " + number(range.min()) + " to " + number(range.max());
    }

    private static String number(double value) {
        // Whole bounds print without a decimal point: 1.0 gives "1", while 0.5 stays "0.5".
        return value == Math.rint(value) ? String.valueOf((long) value) : String.valueOf(value);
    }

    private static String join(String path, String key) {
        return path.isEmpty() ? key : path + "." + key;
    }

    static String kebab(String name) {
        // Each capital gets a dash before it and is lowered: centerOnSpawn gives center-on-spawn,
        // and useMOTD gives use-m-o-t-d.
        return name.replaceAll("([A-Z])", "-$1").toLowerCase(Locale.ROOT);
    }

    private static Object get(RecordComponent component, Object record) {
        try {
            var accessor = component.getAccessor();
            // Records that aren't public are still read.
            accessor.setAccessible(true);
            return accessor.invoke(record);
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
    }

    @SuppressWarnings("unchecked")
    private static Codec<Object> codec(Class<?> cls) {
        try {
            // getField finds only public fields, inherited ones included. A CODEC field that is
            // static but not a Codec gives null, as does no field at all.
            return cls.getField("CODEC").get(null) instanceof Codec<?> codec ? (Codec<Object>) codec : null;
        } catch (NoSuchFieldException | IllegalAccessException e) {
            return null;
        }
    }

    private static Class<?> rawClass(Type type) {
        return type instanceof ParameterizedType parameterized ? (Class<?>) parameterized.getRawType() : (Class<?>) type;
    }

    private static Type argument(Type type, int index) {
        // Index 0 is a List's element type, and index 1 is a Map's value type.
        return ((ParameterizedType) type).getActualTypeArguments()[index];
    }

    /** Collects the header and templates of a spec. */
    public static final class Builder<C extends Record> {
        private final Class<C> type;
        private final C defaults;
        private final List<String> header = new ArrayList<>();
        private final Map<Class<?>, Object> templates = new HashMap<>();

        private Builder(Class<C> type, C defaults) {
            this.type = type;
            this.defaults = defaults;
        }

        /** Lines written as comments at the top of the file. */
        public Builder<C> header(String... lines) {
            header.addAll(List.of(lines));
            return this;
        }

        /** What a map entry of {@code type} that the defaults don't have takes for its missing fields. */
        public <T> Builder<C> template(Class<T> type, T value) {
            templates.put(type, value);
            return this;
        }

        public ConfigSpec<C> build() {
            // Copies are taken, so builder calls after build don't change the spec.
            return new ConfigSpec<>(type, defaults, List.copyOf(header), Map.copyOf(templates));
        }
    }
}
