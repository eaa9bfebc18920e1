/*
 * Sets the plug-in up on enable: it copies the default config.yml and the es and en language files
 * when they are absent, builds the I18n, VersionCheckListener and UpdateChecker objects, and
 * starts the update check off the main thread. It then registers itself so that each player join
 * is handed to UpdateChecker.notifyIfOutdated. The reload command re-reads config.yml and then
 * refreshes the language texts and the version listener from it.
 */
package jn.willfrydev.ghostblocked;

import java.io.File;

import org.bukkit.command.Command;
import org.bukkit.command.CommandSender;
import org.bukkit.event.EventHandler;
import org.bukkit.event.Listener;
import org.bukkit.event.player.PlayerJoinEvent;
import org.bukkit.plugin.java.JavaPlugin;

/** Clase principal: config, idiomas, listener de paquetes, comprobación de updates y /xblocker reload. */
public final class GhostBlocked extends JavaPlugin implements Listener {

    private I18n i18n;
    private VersionCheckListener versionListener;
    private UpdateChecker updateChecker;

    @Override
    public void onEnable() {
        saveDefaultConfig();
        for (String lang : new String[] {"es", "en"}) {
            // Each language file is copied only when it is missing, so an edited copy on disk is
            // kept. The jar must contain lang/es.yml and lang/en.yml, because saveResource fails
            // on a missing resource.
            if (!new File(getDataFolder(), "lang/" + lang + ".yml").exists()) saveResource("lang/" + lang + ".yml", false);
        }
        i18n = new I18n(this);
        versionListener = new VersionCheckListener(this);
        updateChecker = new UpdateChecker(this);
        // The check runs asynchronously, so its result is not ready when onEnable returns; a join
        // that comes before the result arrives is handled by notifyIfOutdated.
        updateChecker.runCheckAsync();
        getServer().getPluginManager().registerEvents(this, this);
    }

    public I18n i18n() {
        return i18n;
    }

    /** Avisa a los admins que entran si hay una versión nueva. */
    @EventHandler
    public void onJoin(PlayerJoinEvent event) {
        updateChecker.notifyIfOutdated(event.getPlayer());
    }

    @Override
    public boolean onCommand(CommandSender sender, Command command, String label, String[] args) {
        // Exactly one argument equal to reload, in any case, gets through. A bare "/xblocker" or
        // "reload now" gets the usage line, and returning true stops Bukkit from printing the
        // plugin.yml usage as well.
        if (args.length != 1 || !args[0].equalsIgnoreCase("reload")) {
            sender.sendMessage("§eUso: /" + label + " reload");
            return true;
        }
        if (!sender.hasPermission("xblocker.reload")) {
            sender.sendMessage("§cNo tienes permiso para usar este comando.");
            return true;
        }
        // The config is reloaded first because i18n.reload reads its settings through getConfig,
        // and the version listener is assumed to do the same.
        reloadConfig();
        i18n.reload();
        versionListener.reloadFromConfig();
        sender.sendMessage("§a[xBlocker] Configuración e idiomas recargados.");
        return true;
    }
}
