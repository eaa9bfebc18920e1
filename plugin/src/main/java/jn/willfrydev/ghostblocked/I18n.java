package jn.willfrydev.ghostblocked;

import java.io.File;
import java.util.HashMap;
import java.util.Map;

import org.bukkit.configuration.file.FileConfiguration;
import org.bukkit.configuration.file.YamlConfiguration;
import org.bukkit.entity.Player;

/** Textos por idioma desde plugins/GhostBlocked/lang/*.yml, con el idioma por defecto como respaldo. */
public final class I18n {

    private final GhostBlocked plugin;

    private volatile boolean enabled;
    private volatile String defaultLang;
    private volatile String pingLang;
    /**
     * The whole map is replaced by reload rather than changed in place, so a lookup on another
     * thread sees either the old set of files or the new one.
     */
    private volatile Map<String, FileConfiguration> langs = Map.of();

    public I18n(GhostBlocked plugin) {
        this.plugin = plugin;
        reload();
    }

    /** Relee los ajustes i18n.* y los archivos de idioma. */
    public void reload() {
        enabled = plugin.getConfig().getBoolean("i18n.enabled", false);
        // The language names are lower-cased here because the map keys and the lookups in raw are
        // lower-case too, so "EN" in config.yml matches en.yml.
        defaultLang = plugin.getConfig().getString("i18n.default-lang", "es").toLowerCase();
        pingLang = plugin.getConfig().getString("i18n.ping-lang", "es").toLowerCase();
        Map<String, FileConfiguration> loaded = new HashMap<>();
        // listFiles returns null when the lang folder is missing; the map then stays empty, and
        // every raw call gives null.
        File[] files = new File(plugin.getDataFolder(), "lang").listFiles((dir, name) -> name.endsWith(".yml"));
        if (files != null) {
            // The key is the file name without ".yml", lower-cased, so En.yml is stored as "en". A
            // second file that lowers to the same name replaces the first.
            for (File f : files) loaded.put(f.getName().replace(".yml", "").toLowerCase(), YamlConfiguration.loadConfiguration(f));
        }
        // The map is built in a local variable and published in one assignment, so readers never
        // see a half-filled map.
        langs = loaded;
    }

    public boolean enabled() {
        return enabled;
    }

    public String pingLang() {
        return pingLang;
    }

    /** Texto de la clave en ese idioma; si falta el idioma o la clave, el del idioma por defecto; si no, null. */
    public String raw(String lang, String key) {
        FileConfiguration file = (lang == null) ? null : langs.get(lang.toLowerCase());
        String text = (file == null) ? null : file.getString(key, null);
        if (text != null) return text;
        // This fallback also covers a lang of null and a language that has no file. For example,
        // raw("fr", k) with no fr.yml reads k from the default-lang file.
        FileConfiguration def = langs.get(defaultLang);
        return (def == null) ? null : def.getString(key, null);
    }

    /** Texto en el idioma del cliente (en_us -> en); si no se puede leer su locale, el idioma por defecto. */
    public String raw(Player player, String key) {
        String lang = defaultLang;
        try {
            String locale = player.getLocale();
            // Only the part before the first underscore is kept, so "en_us" becomes "en" and
            // "pt_BR" becomes "pt". A null or empty locale keeps defaultLang.
            if (locale != null && !locale.isEmpty()) lang = locale.split("_")[0];
        } catch (UnsupportedOperationException ignored) {
            // jugador temporal de ProtocolLib durante el login
        }
        return raw(lang, key);
    }
}
