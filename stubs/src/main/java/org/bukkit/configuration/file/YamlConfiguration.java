// Stand-in for the Bukkit API's org.bukkit.configuration.file.YamlConfiguration, read with SnakeYAML (see README).
package org.bukkit.configuration.file;

import java.io.File;
import java.io.Reader;
import java.nio.file.Files;
import java.util.Map;

import org.yaml.snakeyaml.Yaml;

public class YamlConfiguration extends FileConfiguration {
    public static YamlConfiguration loadConfiguration(File file) {
        YamlConfiguration config = new YamlConfiguration();
        if (!file.isFile()) return config;
        try (Reader reader = Files.newBufferedReader(file.toPath())) {
            // A top level that is not a map leaves the config empty silently; Bukkit reports it as
            // invalid.
            if (new Yaml().load(reader) instanceof Map<?, ?> map) config.root = map;
        } catch (Exception e) {
            System.out.println("Cannot load " + file + ": " + e.getMessage());
        }
        return config;
    }
}
