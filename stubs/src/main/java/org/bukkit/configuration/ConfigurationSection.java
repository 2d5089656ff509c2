// Stands in for the Paper/Bukkit server API, which can't be had here.
package org.bukkit.configuration;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/** A section of a YAML file: keys to values or nested sections, read by dotted paths. */
public class ConfigurationSection {
    private final Map<String, Object> values = new LinkedHashMap<>();

    public ConfigurationSection(Map<?, ?> data) {
        if (data == null) return;
        data.forEach((key, value) ->
            values.put(String.valueOf(key), value instanceof Map<?, ?> map ? new ConfigurationSection(map) : value));
    }

    public Object get(String path) {
        int dot = path.indexOf('.');
        if (dot < 0) return values.get(path);
        Object child = values.get(path.substring(0, dot));
        return child instanceof ConfigurationSection section ? section.get(path.substring(dot + 1)) : null;
    }

    public Set<String> getKeys(boolean deep) {
        // The deep flag is ignored, so only this section's own keys come back, whereas Bukkit also
        // lists nested dotted paths when deep is true.
        return new LinkedHashSet<>(values.keySet());
    }

    public ConfigurationSection getConfigurationSection(String path) {
        return get(path) instanceof ConfigurationSection section ? section : null;
    }

    public ConfigurationSection createSection(String path) {
        int dot = path.indexOf('.');
        if (dot < 0) {
            ConfigurationSection section = new ConfigurationSection(null);
            values.put(path, section);
            return section;
        }
        ConfigurationSection parent = getConfigurationSection(path.substring(0, dot));
        if (parent == null) parent = createSection(path.substring(0, dot));
        return parent.createSection(path.substring(dot + 1));
    }

    public String getString(String path) {
        return getString(path, null);
    }

    public String getString(String path, String fallback) {
        Object value = get(path);
        return value == null || value instanceof ConfigurationSection || value instanceof List ? fallback : value.toString();
    }

    public int getInt(String path, int fallback) {
        return get(path) instanceof Number number ? number.intValue() : fallback;
    }

    public long getLong(String path, long fallback) {
        return get(path) instanceof Number number ? number.longValue() : fallback;
    }

    public double getDouble(String path) {
        return getDouble(path, 0.0);
    }

    public double getDouble(String path, double fallback) {
        return get(path) instanceof Number number ? number.doubleValue() : fallback;
    }

    public boolean getBoolean(String path, boolean fallback) {
        return get(path) instanceof Boolean flag ? flag : fallback;
    }

    /** The numbers of a list; anything else in it is left out, and a missing list is empty. */
    public List<Double> getDoubleList(String path) {
        List<Double> result = new ArrayList<>();
        if (get(path) instanceof List<?> list) {
            for (Object item : list) {
                // Numeric strings are dropped here, whereas Bukkit parses them into doubles.
                if (item instanceof Number number) result.add(number.doubleValue());
            }
        }
        return result;
    }
}
