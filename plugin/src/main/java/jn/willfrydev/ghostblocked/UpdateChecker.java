/*
 * Checks the Modrinth versions API on an asynchronous Bukkit task, takes the first
 * "version_number" from the returned JSON text, and compares it number by number with the plugin's
 * own declared version. When the remote version is higher, it logs a warning and sends a clickable
 * chat message to permitted online players on the main thread. The result is remembered in
 * lastLatest, so that value is shared between the async check and join-time calls to
 * notifyIfOutdated. notifyIfOutdated stays silent until a check has found a newer version. All
 * settings are read once in the constructor.
 */
package jn.willfrydev.ghostblocked;

import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.time.Duration;

import jn.willfrydev.ghostblocked.libs.net.kyori.adventure.text.Component;
import jn.willfrydev.ghostblocked.libs.net.kyori.adventure.text.event.ClickEvent;
import jn.willfrydev.ghostblocked.libs.net.kyori.adventure.text.format.NamedTextColor;
import jn.willfrydev.ghostblocked.libs.net.kyori.adventure.text.serializer.gson.GsonComponentSerializer;

import net.md_5.bungee.chat.ComponentSerializer;

import org.bukkit.Bukkit;
import org.bukkit.entity.Player;

/** Revisa Modrinth y avisa en consola/admins si hay versión nueva. */
public final class UpdateChecker {

    private final GhostBlocked plugin;
    private final HttpClient http;

    private final String project;
    private final String versionsUrl;
    private final boolean notifyConsole;
    private final boolean notifyAdmins;
    private final String perm;

    /**
     * Written by the async check and read from notifyIfOutdated on another thread, hence volatile.
     * It holds the newer version last announced, so a later check that finds the same version
     * sends nothing.
     */
    private volatile String lastLatest; // para no spamear

    /**
     * The %s receives the project id. A versionsUrl taken from config is formatted the same way,
     * so it needs exactly one %s to include the project.
     */
    private static final String MODRINTH_VERSIONS = "https://api.modrinth.com/v2/project/%s/version";
    private static final String MODRINTH_PAGE     = "https://modrinth.com/plugin/%s";

    public UpdateChecker(GhostBlocked plugin) {
        this.plugin = plugin;
        // The 6-second connect timeout covers every request made with this client. The 10-second
        // per-request timeout set in runCheckAsync limits the wait for the response.
        this.http = HttpClient.newBuilder()
                .connectTimeout(Duration.ofSeconds(6))
                .build();

        this.project      = plugin.getConfig().getString("updates.modrinth.project", "xblocker");
        this.versionsUrl  = plugin.getConfig().getString("updates.modrinth.versions-url", MODRINTH_VERSIONS);
        this.notifyConsole= plugin.getConfig().getBoolean("updates.modrinth.notify.console", true);
        this.notifyAdmins = plugin.getConfig().getBoolean("updates.modrinth.notify.admins-on-join", true);
        this.perm         = plugin.getConfig().getString("updates.modrinth.notify.permission", "xblocker.update");
    }

    /** Comprueba en segundo plano si hay una versión nueva en Modrinth. */
    public void runCheckAsync() {
        // Runs off the server thread because http.send blocks until a response arrives or a
        // timeout expires.
        Bukkit.getScheduler().runTaskAsynchronously(plugin, () -> {
            try {
                String url = String.format(versionsUrl, project);
                HttpRequest req = HttpRequest.newBuilder(URI.create(url))
                        .header("User-Agent", "xBlocked-UpdateChecker")
                        .timeout(Duration.ofSeconds(10))
                        .GET()
                        .build();

                // A bad URL, an I/O failure or a timeout throws here and ends in the catch at the
                // bottom, which only logs. lastLatest is left unchanged.
                HttpResponse<String> res = http.send(req, HttpResponse.BodyHandlers.ofString());
                // Any non-200 status, such as an unknown project, stops the check before anything
                // is parsed.
                if (res.statusCode() != 200) {
                    plugin.getLogger().warning("[Update] Modrinth respondió " + res.statusCode());
                    return;
                }

                String body = res.body();
                // extraemos el primer "version_number"
                String latest = extractFirstVersionNumber(body);
                if (latest == null || latest.isEmpty()) {
                    plugin.getLogger().warning("[Update] No pude leer 'version_number' en la respuesta.");
                    return;
                }

                String current = plugin.getDescription().getVersion();
                // isNewer is false for equal or older versions. Those cases produce only the
                // "latest version" info line, and only when console notices are on.
                if (isNewer(latest, current)) {
                    // Evito repetir el mismo aviso
                    if (latest.equals(lastLatest)) return;
                    // Set only when a newer version differs from the one already announced, so
                    // each distinct new version is announced once.
                    lastLatest = latest;

                    notifyUpdate(latest, current);
                } else {
                    if (notifyConsole) plugin.getLogger().info("[Update] Estás en la última versión ("+current+").");
                }

            } catch (Exception e) {
                plugin.getLogger().warning("[Update] Error comprobando Modrinth: " + e.getMessage());
            }
        });
    }

    private void notifyUpdate(String latest, String current) {
        // The link shown in the messages always uses the fixed Modrinth page pattern, even when
        // versionsUrl was overridden.
        String page = String.format(MODRINTH_PAGE, project);

        if (notifyConsole) {
            plugin.getLogger().warning("[xBlocked] ¡Nueva versión disponible en Modrinth! " +
                    "Actual: " + current + " | Nueva: " + latest + " -> " + page);
        }

        if (notifyAdmins) {
            Component msg = Component.text("xBlocked: Nueva versión disponible ").color(NamedTextColor.YELLOW)
                    .append(Component.text("(Actual: "+current+" | Nueva: "+latest+") ").color(NamedTextColor.GRAY))
                    .append(Component.text("[Abrir Modrinth]").color(NamedTextColor.GREEN)
                            .clickEvent(ClickEvent.openUrl(page)));

            // The message is built on the async thread, but the player loop and sends are
            // scheduled on the main thread because the Bukkit player API is used there.
            Bukkit.getScheduler().runTask(plugin, () -> {
                for (Player p : Bukkit.getOnlinePlayers()) {
                    // A null or blank permission restricts the notice to operators.
                    boolean ok = (perm == null || perm.isEmpty()) ? p.isOp() : p.hasPermission(perm);
                    // The Adventure component is turned into JSON with Gson and then parsed into
                    // BungeeCord components, so the click-to-open link survives through the Spigot
                    // chat API.
                    if (ok) p.spigot().sendMessage(ComponentSerializer.parse(GsonComponentSerializer.gson().serialize(msg)));
                }
            });
        }
    }

    /** Avisa a un jugador (según permiso) si ya se detectó una versión nueva. */
    public void notifyIfOutdated(Player p) {
        // Null until a check has found a newer version, so joins before that, or on an up-to-date
        // server, send nothing.
        if (lastLatest == null) return;
        String current = plugin.getDescription().getVersion();
        if (isNewer(lastLatest, current)) {
            String page = String.format(MODRINTH_PAGE, project);
            Component msg = Component.text("xBlocked: Nueva versión disponible ").color(NamedTextColor.YELLOW)
                    .append(Component.text("(Actual: "+current+" | Nueva: "+lastLatest+") ").color(NamedTextColor.GRAY))
                    .append(Component.text("[Abrir Modrinth]").color(NamedTextColor.GREEN)
                            .clickEvent(ClickEvent.openUrl(page)));
            // Same permission rule as the broadcast: a null or blank perm means operators only.
            boolean ok = (perm == null || perm.isEmpty()) ? p.isOp() : p.hasPermission(perm);
            if (ok) p.spigot().sendMessage(ComponentSerializer.parse(GsonComponentSerializer.gson().serialize(msg)));
        }
    }

    /* ===== util ===== */

    // lee simple el primer "version_number" del array JSON
    private String extractFirstVersionNumber(String jsonArray) {
        // Plain text search rather than JSON parsing, so the first occurrence in the response
        // decides. Example: [{"version_number":"1.4.2",...}] finds the key, the colon after it,
        // then the quotes, and returns 1.4.2. Any missing piece returns null.
        int i = jsonArray.indexOf("\"version_number\"");
        if (i < 0) return null;
        int c = jsonArray.indexOf(':', i);
        if (c < 0) return null;
        int q1 = jsonArray.indexOf('"', c + 1);
        if (q1 < 0) return null;
        int q2 = jsonArray.indexOf('"', q1 + 1);
        if (q2 < 0) return null;
        return jsonArray.substring(q1 + 1, q2).trim();
    }

    /** retorna true si 'latest' > 'current' (comparación simple por números). */
    private boolean isNewer(String latest, String current) {
        try {
            // Splits on dots, and missing segments count as 0, so "1.4" equals "1.4.0". Example:
            // latest "1.10.0" against current "1.9.3": 1 equals 1, then 10 > 9, so the result is
            // true.
            String[] L = latest.split("\\.");
            String[] C = current.split("\\.");
            for (int i=0;i<Math.max(L.length, C.length); i++) {
                int l = i<L.length ? parseIntSafe(L[i]) : 0;
                int c = i<C.length ? parseIntSafe(C[i]) : 0;
                if (l > c) return true;
                if (l < c) return false;
            }
            // All segments are equal, so the versions count as the same and no update is reported.
            return false;
        } catch (Exception e) { return false; }
    }
    private int parseIntSafe(String s) {
        // por si viene "1.4.0+beta" o "1.4.0-rc2": solo cuenta el primer grupo de dígitos
        String digits = s.replaceFirst("^[^0-9]*([0-9]*).*$", "$1");
        if (digits.isEmpty()) return 0;
        // A digit run too large for int throws NumberFormatException, which isNewer catches and
        // treats as "not newer".
        return Integer.parseInt(digits);
    }
}
