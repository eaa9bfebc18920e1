/*
 * Registers three ProtocolLib packet listeners that share one IP-keyed cache. The handshake
 * listener records each client's protocol number with a timestamp. The server-list status listener
 * can replace the MOTD, and when the cached client protocol is below minProtocol or differs from
 * the server's, it replaces the version name and sets the protocol to -1. The login-disconnect
 * listener replaces the kick reason. A ping is matched to a client only through the most recent
 * handshake from the same IP, so clients sharing an address overwrite each other. All settings are
 * volatile fields refilled by loadFromConfig, so a reload takes effect on the next packet without
 * registering the listeners again.
 */
package jn.willfrydev.ghostblocked;

import com.comphenix.protocol.PacketType;
import com.comphenix.protocol.ProtocolLibrary;
import com.comphenix.protocol.ProtocolManager;
import com.comphenix.protocol.events.ListenerPriority;
import com.comphenix.protocol.events.PacketAdapter;
import com.comphenix.protocol.events.PacketEvent;
import com.comphenix.protocol.wrappers.WrappedChatComponent;
import com.comphenix.protocol.wrappers.WrappedServerPing;

import java.lang.reflect.Method;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.SocketAddress;
import java.util.Iterator;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.logging.Level;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import jn.willfrydev.ghostblocked.libs.net.kyori.adventure.text.Component;
import jn.willfrydev.ghostblocked.libs.net.kyori.adventure.text.minimessage.MiniMessage;
import jn.willfrydev.ghostblocked.libs.net.kyori.adventure.text.serializer.gson.GsonComponentSerializer;
import jn.willfrydev.ghostblocked.libs.net.kyori.adventure.text.serializer.legacy.LegacyComponentSerializer;

import org.bukkit.ChatColor;

/**
 * Listener de ProtocolLib con:
 * - Override de MOTD
 * - Cacheo de protocolo cliente con TTL
 * - Override de versión cuando el cliente es incompatible (SERVER_INFO)
 * - Override del mensaje de desconexión (LOGIN Disconnect) si versiones no coinciden o si el cliente es viejo
 */
public class VersionCheckListener {

    private final GhostBlocked plugin;
    private final ProtocolManager protocolManager;

    /** Protocolo mínimo aceptado por este servidor. */
    private volatile int minProtocol;
    /** Mensaje base para incompatibilidad cuando el CLIENTE es viejo (usado en SERVER_INFO). Soporta %server_version%. */
    private volatile String incompatibleMessage;

    /** TTL del caché de protocolo de clientes. */
    private volatile long cacheTtlMillis;
    /** Tamaño máximo del caché antes de limpieza dura. */
    private volatile int cacheSoftLimit;

    /** Flags de depuración. */
    private volatile boolean debug;
    /**
     * Marks every ping as incompatible, and lets the disconnect override run even when the
     * original reason does not look version-related.
     */
    private volatile boolean debugForceIncompatible;

    /** MOTD override. */
    private volatile boolean motdEnabled;
    private volatile String motdLine1;
    private volatile String motdLine2;
    private volatile boolean motdCenter;
    private volatile int motdCenterWidth;
    /**
     * Lower-cased before comparison. Any value other than "mini" or "auto" is handled as legacy &
     * codes.
     */
    private volatile String motdFormat; // mini | legacy | auto

    /** Override del mensaje en la pantalla de DISCONNECT (login). */
    private volatile boolean disconnectEnabled;
    /**
     * When true, the kick reason is replaced only if the original JSON matches OUTDATED_HINT.
     */
    private volatile boolean disconnectOnlyOnMismatch;
    private volatile String disconnectFormat; // mini | legacy | auto
    private volatile String disconnectMessage; // puede usar %server_version%

    // Regex para HEX y detección de versión "vieja" o mismatch login
    private static final Pattern HEX_PATTERN = Pattern.compile("(?i)#[0-9A-F]{6}");
    /**
     * A loose, case-insensitive search over the raw reason JSON. Any reason containing words such
     * as "version" or "older" counts as a version problem.
     */
    private static final Pattern OUTDATED_HINT =
            Pattern.compile("(?i)outdated|newer|older|version|multiplayer.*disconnect");

    /** Entrada de caché de protocolo de cliente con timestamp. */
    private static class Entry {
        final int protocol;
        /**
         * Epoch milliseconds at handshake time, compared with cacheTtlMillis to decide expiry.
         */
        final long ts;
        Entry(int p, long t) { protocol = p; ts = t; }
    }

    /** Guarda IP -> protocolo + timestamp. */
    private final Map<InetAddress, Entry> clientProtocols = new ConcurrentHashMap<>();

    public VersionCheckListener(GhostBlocked plugin) {
        this.plugin = plugin;
        this.protocolManager = ProtocolLibrary.getProtocolManager();
        // Config is loaded before the listeners are registered, so every field is set before the
        // first packet arrives.
        loadFromConfig();
        registerPacketListeners();
    }

    private void loadFromConfig() {
        this.minProtocol = plugin.getConfig().getInt("min-protocol", 735);
        // Converts seconds to milliseconds: the default 45 becomes 45000.
        this.cacheTtlMillis = plugin.getConfig().getLong("cache-ttl-seconds", 45) * 1000L;
        // Floored at 100, so a small config value cannot make every ping wipe the cache. Example:
        // 20 in config becomes 100.
        this.cacheSoftLimit = Math.max(100, plugin.getConfig().getInt("cache-soft-limit", 1000));
        this.debug = plugin.getConfig().getBoolean("debug", false);
        this.debugForceIncompatible = plugin.getConfig().getBoolean("debug-force-incompatible", false);

        // MOTD
        this.motdEnabled = plugin.getConfig().getBoolean("motd.enabled", false);
        this.motdCenter = plugin.getConfig().getBoolean("motd.center", false);
        // Floored at 10 characters, so centering always has some width to work with.
        this.motdCenterWidth = Math.max(10, plugin.getConfig().getInt("motd.center-width", 50));
        this.motdFormat = plugin.getConfig().getString("motd.format", "auto"); // mini|legacy|auto

        // DISCONNECT
        this.disconnectEnabled = plugin.getConfig().getBoolean("disconnect.enabled", true);
        this.disconnectOnlyOnMismatch = plugin.getConfig().getBoolean("disconnect.only-on-version-mismatch", true);
        this.disconnectFormat = plugin.getConfig().getString("disconnect.format", "auto"); // auto|mini|legacy

        // With i18n on, the texts come from the ping language, and the matching config keys are
        // not read.
        if (plugin.i18n().enabled()) {
            String langPing = plugin.i18n().pingLang();
            this.motdLine1 = plugin.i18n().raw(langPing, "motd.line1");
            this.motdLine2 = plugin.i18n().raw(langPing, "motd.line2");
            this.incompatibleMessage = plugin.i18n().raw(langPing, "serverlist.incompatible");
            this.disconnectMessage = plugin.i18n().raw(langPing, "disconnect.incompatible");
        } else {
            this.motdLine1 = plugin.getConfig().getString("motd.line1", "&aMi Servidor");
            this.motdLine2 = plugin.getConfig().getString("motd.line2", "&7Bienvenido");
            this.incompatibleMessage = plugin.getConfig()
                    .getString("incompatible-message", "&cVersión incompatible. Usa %server_version% o superior.");
            this.disconnectMessage = plugin.getConfig()
                    .getString("disconnect.message", "<red>✖ Tu cliente/servidor no coincide.</red> <gray>Usa</gray> <white>%server_version%</white>");
        }
    }

    /** Recarga la configuración (y i18n) del listener. */
    public void reloadFromConfig() {
        loadFromConfig();
        plugin.getLogger().info("[xBlocker] Config (y i18n) recargados en el listener.");
    }

    private void registerPacketListeners() {
        final GhostBlocked gb = this.plugin;

        // 1) Capturar protocolo del CLIENTE en el handshake
        protocolManager.addPacketListener(new PacketAdapter(gb, ListenerPriority.HIGHEST,
                PacketType.Handshake.Client.SET_PROTOCOL) {
            @Override
            public void onPacketReceiving(PacketEvent event) {
                try {
                    // The protocol version is the first integer field of the handshake packet.
                    int clientProto = event.getPacket().getIntegers().read(0);
                    SocketAddress sa = getRemoteAddress(event);
                    // Without an inet address nothing is cached. That client's ping then counts as
                    // compatible unless the force flag is set.
                    if (sa instanceof InetSocketAddress isa) {
                        // Replaces any earlier entry for the same IP, so the latest handshake from
                        // that address wins.
                        clientProtocols.put(isa.getAddress(), new Entry(clientProto, System.currentTimeMillis()));
                        if (VersionCheckListener.this.debug)
                            gb.getLogger().info("[GB] HS proto=" + clientProto + " ip=" + isa.getAddress().getHostAddress());
                        // Limpieza suave (solo por TTL)
                        prune(false);
                    } else if (VersionCheckListener.this.debug) {
                        gb.getLogger().info("[GB] HS sin dirección remota.");
                    }
                } catch (Throwable t) {
                    gb.getLogger().log(Level.WARNING, "No se pudo leer el protocolo del handshake: " + t.getMessage());
                }
            }
        });

        // 2) Modificar el ping (MOTD + versión si hay incompatibilidad)
        protocolManager.addPacketListener(new PacketAdapter(gb, ListenerPriority.MONITOR,
                PacketType.Status.Server.SERVER_INFO) {
            @Override
            public void onPacketSending(PacketEvent event) {
                try {
                    // The ping is read here, changed in place and written back near the end, after
                    // both the MOTD and version changes.
                    WrappedServerPing ping = event.getPacket().getServerPings().read(0);

                    // MOTD
                    if (motdEnabled) {
                        String l1 = renderText(motdLine1, motdFormat);
                        String l2 = (motdLine2 != null && !motdLine2.isEmpty())
                                ? renderText(motdLine2, motdFormat) : null;

                        if (motdCenter) {
                            // Centering runs after rendering, so centerColored can strip the §
                            // codes before measuring.
                            l1 = centerColored(l1, motdCenterWidth);
                            if (l2 != null) l2 = centerColored(l2, motdCenterWidth);
                        }

                        String motd = (l2 == null || l2.isEmpty()) ? l1 : (l1 + "\n" + l2);
                        ping.setMotD(motd);
                    }

                    // Read before any override, so this is the server's real protocol.
                    int serverProto = ping.getVersionProtocol();

                    // Obtener protocolo del cliente desde la IP
                    SocketAddress sa = getRemoteAddress(event);
                    InetAddress addr = (sa instanceof InetSocketAddress isa) ? isa.getAddress() : null;
                    // Null when no handshake was cached for this IP or its entry expired. A null
                    // value leaves the ping unchanged unless forced.
                    Integer clientProto = (addr != null) ? getClientProtocol(addr) : null;

                    // With the force flag on, the ping is marked incompatible whatever the client
                    // sent.
                    boolean incompatible = debugForceIncompatible;
                    if (!incompatible && clientProto != null) {
                        // Compatible solo si cumple el mínimo Y coincide con la versión del servidor
                        incompatible = (clientProto < minProtocol) || (clientProto != serverProto);
                    }

                    if (incompatible) {
                        // i18n is read again on each ping rather than using the cached
                        // incompatibleMessage.
                        String langPing = gb.i18n().enabled() ? gb.i18n().pingLang() : null;
                        String baseRaw = gb.i18n().enabled()
                                ? gb.i18n().raw(langPing, "serverlist.incompatible")
                                : incompatibleMessage;
                        // The incompatibility text is rendered with motdFormat; it has no format
                        // setting of its own.
                        String rendered = renderText(baseRaw.replace("%server_version%", gb.getServer().getVersion()), motdFormat);
                        ping.setVersionName(rendered);
                        ping.setVersionProtocol(-1); // protocolo inválido: el cliente muestra el nombre de versión
                        if (VersionCheckListener.this.debug)
                            gb.getLogger().info("[GB] PING override -> '" + rendered + "'");
                    } else if (VersionCheckListener.this.debug) {
                        gb.getLogger().info("[GB] PING sin cambios (clientProto=" + clientProto + ", serverProto=" + serverProto + ")");
                    }

                    event.getPacket().getServerPings().write(0, ping);
                } catch (Exception e) {
                    // The finally block still runs after a failure, so the size-limited prune
                    // happens on every status packet.
                    gb.getLogger().log(Level.WARNING, "Error al procesar el ping del servidor: " + e.getMessage());
                } finally {
                    // Limpieza suave con límite
                    prune(true);
                }
            }
        });

        // 3) Override del mensaje en la pantalla del juego cuando no coinciden (login disconnect)
        protocolManager.addPacketListener(new PacketAdapter(gb, ListenerPriority.MONITOR,
                PacketType.Login.Server.DISCONNECT) {
            @Override
            public void onPacketSending(PacketEvent event) {
                // When disabled, the original packet goes out untouched.
                if (!disconnectEnabled) return;
                try {
                    // Leemos el JSON original (puede indicar 'client outdated' o mismatch)
                    WrappedChatComponent original = event.getPacket().getChatComponents().read(0);
                    // A missing component becomes "". That never matches the hint, so with
                    // only-on-mismatch on, the reason stays as it was.
                    String oldJson = (original != null) ? original.getJson() : "";

                    boolean looksOutdated = (oldJson != null) && OUTDATED_HINT.matcher(oldJson).find();
                    // Si solo se reemplaza en mismatch y el motivo no parece de versión, no se toca
                    if (disconnectOnlyOnMismatch && !looksOutdated && !debugForceIncompatible) {
                        return; // dejamos el motivo original
                    }

                    // Construye el nuevo mensaje según i18n/Mini
                    String baseRaw = (gb.i18n().enabled() && event.getPlayer() != null)
                            ? gb.i18n().raw(event.getPlayer(), "disconnect.incompatible")
                            : disconnectMessage;

                    // %server_version% is filled with the Bukkit server version string before
                    // parsing.
                    String raw = baseRaw.replace("%server_version%", gb.getServer().getVersion());
                    Component comp = parseComponent(raw, disconnectFormat);
                    String json;
                    try {
                        // NoClassDefFoundError is listed because a Gson class missing at runtime
                        // raises an Error, which catching Exception alone would not catch.
                        json = GsonComponentSerializer.gson().serialize(comp);
                    } catch (NoClassDefFoundError | Exception ex) {
                        // Fallback plano si falta Gson empaquetado: quitamos formatos y enviamos string simple
                        gb.getLogger().warning("[GhostBlocker] Gson serializer no disponible; usando fallback de texto plano.");
                        // Color codes are stripped, then backslashes are escaped before quotes so
                        // the hand-built JSON string stays well formed. Example: a"b becomes a\"b.
                        String plain = ChatColor.stripColor(renderText(raw, disconnectFormat))
                                .replace("\\", "\\\\")
                                .replace("\"", "\\\"");
                        json = "{\"text\":\"" + plain + "\"}";
                    }
                    // Only the reason component of the outgoing packet is replaced; the disconnect
                    // itself still happens.
                    event.getPacket().getChatComponents().write(0, WrappedChatComponent.fromJson(json));

                    if (VersionCheckListener.this.debug)
                        gb.getLogger().info("[GB] LOGIN.DISCONNECT override -> " + raw);
                } catch (Throwable t) {
                    gb.getLogger().log(Level.WARNING, "No se pudo modificar el mensaje de desconexión: " + t.getMessage());
                }
            }
        });
    }

    /** Dirección remota compatible: usa getClientAddress() cuando esté disponible; fallback a getPlayer().getAddress(). */
    private SocketAddress getRemoteAddress(PacketEvent event) {
        // Intentar nuevo API (reflexión para compatibilidad)
        try {
            // Looked up by reflection, so the code works with ProtocolLib builds that have
            // getClientAddress and with builds that do not. Any failure falls through to the
            // player-based lookup.
            Method m = event.getClass().getMethod("getClientAddress");
            Object o = m.invoke(event);
            if (o instanceof SocketAddress) return (SocketAddress) o;
        } catch (Throwable ignored) {}
        // Fallback clásico
        try {
            // getPlayer can be null or throw for connections that have no joined player; both
            // cases return null.
            return (event.getPlayer() != null) ? event.getPlayer().getAddress() : null;
        } catch (Throwable ignored) { return null; }
    }

    /** Obtiene el protocolo si está cacheado y no expiró por TTL. */
    private Integer getClientProtocol(InetAddress addr) {
        Entry e = clientProtocols.get(addr);
        if (e == null) return null;
        // Expired entries are removed on read. Example: with a TTL of 45000 ms, an entry 50000 ms
        // old is deleted and null is returned.
        if (System.currentTimeMillis() - e.ts > cacheTtlMillis) {
            clientProtocols.remove(addr);
            return null;
        }
        return e.protocol;
    }

    /** Limpieza: primero por TTL; luego (si pasa softClear) un límite duro por tamaño. */
    private void prune(boolean softClear) {
        // Scans the whole map on every handshake and every ping, so its cost grows with the number
        // of cached addresses.
        long now = System.currentTimeMillis();
        // Limpiar expirados
        Iterator<Map.Entry<InetAddress, Entry>> it = clientProtocols.entrySet().iterator();
        while (it.hasNext()) {
            Map.Entry<InetAddress, Entry> me = it.next();
            if (now - me.getValue().ts > cacheTtlMillis) it.remove();
        }
        // Límite duro (si crece demasiado)
        if (softClear && clientProtocols.size() > cacheSoftLimit) {
            clientProtocols.clear();
        }
    }

    /* ===================== Helpers de formato Mini/Legacy/Auto ===================== */

    private String renderText(String raw, String formatMode) {
        // A null mode is treated as auto.
        String mode = (formatMode == null) ? "auto" : formatMode.toLowerCase();
        // In auto mode, MiniMessage is chosen only when the text contains both "<" and ">".
        if ("mini".equals(mode) || ("auto".equals(mode) && looksLikeMini(raw))) {
            Component comp = MiniMessage.miniMessage().deserialize(raw);
            // Uses the § character with hex support, so RGB colors from MiniMessage survive as §x
            // sequences in the legacy string used for the ping.
            var serializer = LegacyComponentSerializer.builder()
                    .character('§')
                    .hexColors()
                    .build();
            return serializer.serialize(comp);
        } else {
            return legacyWithHex(raw);
        }
    }

    private Component parseComponent(String raw, String formatMode) {
        String mode = (formatMode == null) ? "auto" : formatMode.toLowerCase();
        if ("mini".equals(mode) || ("auto".equals(mode) && looksLikeMini(raw))) {
            return MiniMessage.miniMessage().deserialize(raw);
        } else {
            String legacy = legacyWithHex(raw);
            // Hex colors and & codes are first turned into § form, then parsed as legacy section
            // text into a component.
            return LegacyComponentSerializer.legacySection().deserialize(legacy);
        }
    }

    private boolean looksLikeMini(String s) {
        // Any text with both brackets counts, for example "a < b > c", even without real tags.
        return s != null && s.contains("<") && s.contains(">");
    }

    private String legacyWithHex(String input) {
        if (input == null) return "";
        // Each #RRGGBB becomes §x followed by six § pairs. Example: #FF0000 becomes
        // §x§F§F§0§0§0§0. & codes are translated after that.
        Matcher m = HEX_PATTERN.matcher(input);
        StringBuffer sb = new StringBuffer();
        while (m.find()) {
            String hex = m.group().substring(1); // sin '#'
            StringBuilder rep = new StringBuilder("§x");
            for (char c : hex.toCharArray()) rep.append('§').append(c);
            // The replacement holds only § and hex digits, so appendReplacement finds no $ group
            // references or backslashes in it.
            m.appendReplacement(sb, rep.toString());
        }
        m.appendTail(sb);
        return ChatColor.translateAlternateColorCodes('&', sb.toString());
    }

    private String centerColored(String colored, int width) {
        String plain = ChatColor.stripColor(colored);
        // Length is counted on the text with color codes removed, so the codes do not widen the
        // line.
        int len = (plain == null) ? colored.length() : plain.length();
        if (len >= width) return colored;
        // Pads only on the left, with half the free width, counted in characters rather than pixel
        // widths. Example: width 50 with 20 visible characters gives 15 spaces.
        int pad = (width - len) / 2;
        return " ".repeat(Math.max(0, pad)) + colored;
    }
}
