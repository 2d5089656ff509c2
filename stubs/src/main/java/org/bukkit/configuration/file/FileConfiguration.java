// Stands in for the Paper/Bukkit server API, which can't be had here.
package org.bukkit.configuration.file;

import java.io.IOException;
import java.io.Reader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Map;
import org.bukkit.configuration.ConfigurationSection;
import org.yaml.snakeyaml.Yaml;
import org.yaml.snakeyaml.error.YAMLException;

/** A whole YAML file, read through SnakeYAML. */
public class FileConfiguration extends ConfigurationSection {
    public FileConfiguration(Map<?, ?> data) {
        super(data);
    }

    /** A missing file reads as empty; a broken one too, after a word on the console. */
    public static FileConfiguration load(java.io.File file) {
        if (!file.exists()) return new FileConfiguration(null);
        try (Reader reader = Files.newBufferedReader(file.toPath(), StandardCharsets.UTF_8)) {
            Object data = new Yaml().load(reader);
            return new FileConfiguration(data instanceof Map<?, ?> map ? map : null);
        } catch (IOException | YAMLException e) {
            org.bukkit.Bukkit.getServer().print("[SEVERE] Cannot load " + file + ": " + e.getMessage());
            return new FileConfiguration(null);
        }
    }
}
