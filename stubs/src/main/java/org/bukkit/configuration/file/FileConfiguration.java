// Stand-in for the Bukkit API.
package org.bukkit.configuration.file;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Objects;
import java.util.Set;

import org.bukkit.configuration.ConfigurationSection;
import org.yaml.snakeyaml.Yaml;

// Values and defaults are nested maps; a path walks them by its dots.
public abstract class FileConfiguration {

    final YamlConfigurationOptions options = new YamlConfigurationOptions();
    Map<String, Object> values = new LinkedHashMap<>();
    private Map<String, Object> defaults = new LinkedHashMap<>();

    public double getDouble(String path) {
        return get(path) instanceof Number number ? number.doubleValue() : 0;
    }

    public int getInt(String path, int def) {
        return get(path) instanceof Number number ? number.intValue() : def;
    }

    public boolean getBoolean(String path) {
        return getBoolean(path, false);
    }

    public boolean getBoolean(String path, boolean def) {
        return get(path) instanceof Boolean value ? value : def;
    }

    public String getString(String path) {
        return Objects.toString(get(path), null);
    }

    public boolean contains(String path) {
        return get(path) != null;
    }

    public boolean isSet(String path) {
        return find(values, path) != null;
    }

    public void set(String path, Object value) {
        put(values, path, value);
    }

    public void addDefault(String path, Object value) {
        put(defaults, path, value);
    }

    public void setDefaults(FileConfiguration config) {
        defaults = config.values;
    }

    @SuppressWarnings("unchecked")
    public ConfigurationSection getConfigurationSection(String path) {
        // The deep flag is ignored, so only the section's own keys come back, unlike Bukkit's deep
        // listing of nested paths.
        return get(path) instanceof Map<?, ?> section ? deep -> (Set<String>) section.keySet() : null;
    }

    public void save(File file) throws IOException {
        // Only top-level keys are merged, so a section in values hides all defaults below it;
        // Bukkit fills in each missing default path.
        Map<String, Object> data = new LinkedHashMap<>(options.copyDefaults ? defaults : Map.of());
        data.putAll(values);
        String header = options.header == null ? "" : "# " + options.header.replace("\n", "\n# ") + "\n";
        file.getParentFile().mkdirs();
        Files.writeString(file.toPath(), header + new Yaml().dump(data));
    }

    private Object get(String path) {
        Object value = find(values, path);
        return value != null ? value : find(defaults, path);
    }

    private static Object find(Map<String, Object> map, String path) {
        Object node = map;
        for (String key : path.split("\\.")) {
            node = node instanceof Map<?, ?> section ? section.get(key) : null;
        }
        return node;
    }

    // Creates the sections on the way; a null value removes the path, and creates nothing.
    @SuppressWarnings("unchecked")
    private static void put(Map<String, Object> map, String path, Object value) {
        String[] keys = path.split("\\.");
        for (int i = 0; i < keys.length - 1; i++) {
            if (value == null && !(map.get(keys[i]) instanceof Map)) {
                return;
            }
            map = (Map<String, Object>) map.computeIfAbsent(keys[i], key -> new LinkedHashMap<String, Object>());
        }
        map.compute(keys[keys.length - 1], (key, old) -> value);
    }
}
