/*
 * Starts the GhostBlocked plug-in from its plugin.yml in a fresh StandInServer for each case, with
 * standard output captured and a local HTTP server answering the Modrinth version list. It then
 * checks status pings, login disconnects, language files, the reload command and the update check
 * through what the server returns and prints. Each start writes config.yml first, so a case sets
 * only the keys it tests, plus the local versions URL.
 */
package jn.willfrydev.ghostblocked;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Map;

import com.comphenix.protocol.wrappers.WrappedServerPing;
import com.sun.net.httpserver.HttpServer;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import standin.StandInServer;

/** Runs the real GhostBlocked from its plugin.yml in the stand-in server, one test a job. */
class GhostBlockedTest {

    @TempDir
    Path dir;

    /**
     * Collects everything printed to System.out: the plug-in's log lines, player and console
     * messages, and the server's own notices. The assertions search this text.
     */
    private final ByteArrayOutputStream out = new ByteArrayOutputStream();
    private PrintStream console;
    private HttpServer modrinth;
    /**
     * status and latest are volatile because the HttpServer's handler thread reads them while the
     * test thread changes them between starts.
     */
    private volatile int status = 200;
    private volatile String latest = "1.0.0";
    private StandInServer server;

    @BeforeEach
    void setUp() throws Exception {
        console = System.out;
        System.setOut(new PrintStream(out, true, StandardCharsets.UTF_8));
        // Port 0 lets the system pick a free port; writeConfig reads the chosen port back after
        // the server has started.
        modrinth = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        modrinth.createContext("/v2/project/xblocker/version", exchange -> {
            // The answer lists latest first, followed by an older 0.1 entry.
            byte[] body = ("[{\"version_number\":\"" + latest + "\"},{\"version_number\":\"0.1\"}]").getBytes(StandardCharsets.UTF_8);
            exchange.sendResponseHeaders(status, body.length);
            exchange.getResponseBody().write(body);
            exchange.close();
        });
        modrinth.start();
    }

    @AfterEach
    void tearDown() {
        if (server != null) server.stop();
        modrinth.stop(0);
        System.setOut(console);
    }

    private void writeConfig(String... lines) throws Exception {
        Path config = dir.resolve("plugins/GhostBlocked/config.yml");
        Files.createDirectories(config.getParent());
        // Every config gets the local versions URL, with %s left for the project name, so no test
        // contacts the real Modrinth.
        Files.writeString(config, String.join("\n", lines) + "\nupdates:\n  modrinth:\n    versions-url: 'http://127.0.0.1:"
                + modrinth.getAddress().getPort() + "/v2/project/%s/version'\n");
    }

    /** Writes config.yml, starts the plug-in in a new server and waits for its update check. */
    private void start(String... config) throws Exception {
        // Stopping the previous server runs its pending tasks and onDisable before the next one
        // replaces it as the Bukkit server.
        if (server != null) server.stop();
        out.reset();
        writeConfig(config);
        server = new StandInServer(dir.toFile());
        server.load(getClass().getClassLoader());
        // This waits for the asynchronous update check and then runs the main-thread tasks it
        // queued, so its messages are in output() before any assertion.
        server.runPendingTasks();
    }

    private String output() {
        return out.toString(StandardCharsets.UTF_8);
    }

    @Test
    void motdIsRenderedAndCentred() throws Exception {
        start("motd:", "  enabled: true", "  center: true", "  center-width: 20",
                "  line1: '<gold>Hola</gold>'", "  line2: '&lBien #FF8800venido'");
        // The expected padding is half of 20 minus the visible length, rounded down. "Hola" has 4
        // characters, giving 8 spaces, and "Bien venido" has 11, giving 4.
        assertEquals(" ".repeat(8) + "§6Hola\n" + " ".repeat(4) + "§lBien §x§F§F§8§8§0§0venido",
                server.ping("127.0.0.2", 767).motdText());
    }

    @Test
    void incompatibleClientSeesVersionEntry() throws Exception {
        start("min-protocol: 760");
        WrappedServerPing old = server.ping("127.0.0.2", 700);
        assertEquals("§cVersión incompatible. Usa 1.21.1 o superior.", old.getVersionName());
        // Below min-protocol, the version name is replaced and the protocol becomes -1; 700 is
        // less than 760.
        assertEquals(-1, old.getVersionProtocol());
        // A separate address is used because the status answer depends on the protocol last seen
        // from that address (see cachedProtocolExpiresAfterTtl). At 767, which is at least 760,
        // the server's own 1.21.1 and 767 pass unchanged.
        WrappedServerPing same = server.ping("127.0.0.3", 767);
        assertEquals("1.21.1", same.getVersionName());
        assertEquals(767, same.getVersionProtocol());
    }

    @Test
    void loginDisconnectIsReplacedOnlyForVersions() throws Exception {
        start("disconnect:", "  message: '&cUsa %server_version%'");
        // Protocol 700 is below the server's 767, so login sends the outdated_client reason. The
        // plug-in replaces it with the configured message, with %server_version% filled in as
        // 1.21.1 and &c turned into red.
        assertEquals("{\"color\":\"red\",\"text\":\"Usa 1.21.1\"}", server.login("Alex", "127.0.0.2", 700, false));
        // A reason that is not a version mismatch, from a client on the server's protocol, must
        // come back exactly as sent.
        assertEquals("{\"text\":\"Baneado\"}", server.disconnect(server.handshake("127.0.0.2", 767), "{\"text\":\"Baneado\"}"));
    }

    @Test
    void languagesComeFromLangFiles() throws Exception {
        start("i18n:", "  enabled: true", "  default-lang: es", "  ping-lang: en", "motd:", "  enabled: true");
        WrappedServerPing ping = server.ping("127.0.0.2", 700);
        assertEquals("§aMy Server\n§7Welcome", ping.motdText());
        assertEquals("§cIncompatible version. Use 1.21.1 or newer.", ping.getVersionName());
        // The login text is Spanish, even though ping-lang is en, because the temporary player
        // throws on getLocale and I18n.raw then uses default-lang es.
        assertTrue(server.login("Alex", "127.0.0.2", 700, false).contains("Tu cliente/servidor no coincide."));
    }

    @Test
    void reloadCommandAppliesNewConfig() throws Exception {
        start("motd:", "  enabled: true", "  line1: Uno", "  line2: ''");
        // The new config is written while the server runs, so only the reload command can make the
        // plug-in see it.
        writeConfig("motd:", "  enabled: true", "  line1: Dos", "  line2: ''");
        server.console("xblocker reload");
        // The console sender is an op named CONSOLE, so it passes the xblocker.reload check, and
        // its messages print as "CONSOLE: ...".
        assertTrue(output().contains("CONSOLE: §a[xBlocker] Configuración e idiomas recargados."));
        assertEquals("Dos", server.ping("127.0.0.2", 767).motdText());
    }

    @Test
    void updateCheckWarnsAndNotifiesOps() throws Exception {
        latest = "9.9.9";
        start();
        assertTrue(output().contains("[GhostBlocked] [xBlocked] ¡Nueva versión disponible en Modrinth! Actual: 1.0.0 | Nueva: 9.9.9"));
        server.login("Admin", "127.0.0.2", 767, true);
        server.login("Guest", "127.0.0.3", 767, false);
        // The op's join triggers notifyIfOutdated, which sends a chat component that prints as
        // JSON after "Admin: ". The second argument shows the whole output when the check fails.
        assertTrue(output().contains("Admin: {\"color\":\"yellow\""), output());
        assertTrue(output().contains("\"clickEvent\":{\"action\":\"open_url\",\"value\":\"https://modrinth.com/plugin/xblocker\"}"));
        // A non-op joining must receive nothing.
        assertFalse(output().contains("Guest: "));

        latest = "1.0.0";
        // Each start resets the captured output, so this assertion sees only the new server's
        // check.
        start();
        assertTrue(output().contains("[Update] Estás en la última versión (1.0.0)."));

        // A 500 answer must be reported instead of a version comparison.
        status = 500;
        start();
        assertTrue(output().contains("[Update] Modrinth respondió 500"));
    }

    @Test
    void cachedProtocolExpiresAfterTtl() throws Exception {
        start("cache-ttl-seconds: 1");
        server.handshake("127.0.0.2", 700);
        // There is no handshake here, so the -1 can only come from the protocol 700 remembered for
        // this address.
        assertEquals(-1, server.status("127.0.0.2").getVersionProtocol());
        // Sleeping 1100 ms passes the 1-second TTL, so the remembered protocol has expired and the
        // server's own 767 comes back.
        Thread.sleep(1100);
        assertEquals(767, server.status("127.0.0.2").getVersionProtocol());
    }

    @Test
    void versionsAreComparedBySegments() throws Exception {
        for (Map.Entry<String, Boolean> c : Map.of("1.0", false, "0.9.12", false, "1.0.0.1", true, "1.0.1-beta", true, "1.0.0-rc2", false).entrySet()) {
            latest = c.getKey();
            start();
            // Map.of has no fixed order, which does not matter here because each case gets a fresh
            // start and output.
            assertEquals(c.getValue(), output().contains("Nueva: " + c.getKey()), c.getKey());
        }
    }
}
