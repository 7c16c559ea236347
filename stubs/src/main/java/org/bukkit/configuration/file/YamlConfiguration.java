/*
 * Stand-in for Bukkit's YAML configuration: the top-level keys of a YAML file, read and written
 * through SnakeYAML, with the getters CaltaTo calls.
 */
package org.bukkit.configuration.file;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.Reader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.yaml.snakeyaml.DumperOptions;
import org.yaml.snakeyaml.Yaml;

public class YamlConfiguration {
    private final Map<String, Object> values = new LinkedHashMap<String, Object>();

    /** A missing or unreadable file gives an empty configuration, whose getters return their defaults. */
    public static YamlConfiguration loadConfiguration(File file) {
        YamlConfiguration config = new YamlConfiguration();
        try (Reader in = new InputStreamReader(new FileInputStream(file), StandardCharsets.UTF_8)) {
            Object loaded = new Yaml().load(in);
            if (loaded instanceof Map) {
                // Nested maps stay whole under their top-level key, so a dotted path such as a.b
                // finds nothing here, unlike Bukkit, which walks sections by dots.
                for (Map.Entry<?, ?> entry : ((Map<?, ?>) loaded).entrySet()) config.values.put(String.valueOf(entry.getKey()), entry.getValue());
            }
        } catch (IOException | RuntimeException ignored) { }
        return config;
    }

    public String getString(String path, String def) {
        Object value = values.get(path);
        return value == null ? def : value.toString();
    }

    public int getInt(String path, int def) {
        Object value = values.get(path);
        return value instanceof Number ? ((Number) value).intValue() : def;
    }

    public boolean getBoolean(String path, boolean def) {
        Object value = values.get(path);
        return value instanceof Boolean ? (Boolean) value : def;
    }

    public List<String> getStringList(String path) {
        List<String> list = new ArrayList<String>();
        Object value = values.get(path);
        if (value instanceof List) for (Object item : (List<?>) value) if (item != null) list.add(item.toString());
        return list;
    }

    public void set(String path, Object value) { values.put(path, value); }

    public void save(File file) throws IOException {
        DumperOptions options = new DumperOptions();
        options.setDefaultFlowStyle(DumperOptions.FlowStyle.BLOCK);
        // Unlike Bukkit, the parent folder is not created first, so saving into a missing folder
        // throws.
        Files.write(file.toPath(), new Yaml(options).dump(values).getBytes(StandardCharsets.UTF_8));
    }
}
