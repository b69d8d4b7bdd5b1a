// Stand-in for the OpenVPN engine (de.blinkt.openvpn.core.ConfigParser), which no registry
// serves: parses an OpenVPN client configuration (one directive per line, arguments split on
// blanks with double quotes kept together, inline <tag>...</tag> blocks) and converts it into a
// VpnProfile. Only the directives of a tun client are understood; the profile keeps the server,
// port, protocol, CA, client certificate and key, and skips the other directives.
package de.blinkt.openvpn.core;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.Reader;
import java.util.HashMap;
import java.util.Locale;
import java.util.Vector;

import de.blinkt.openvpn.VpnProfile;

public class ConfigParser {

    public static class ConfigParseError extends Exception {
        private static final long serialVersionUID = -60L;

        public ConfigParseError(String reason) {
            super(reason);
        }
    }

    private final HashMap<String, Vector<Vector<String>>> options = new HashMap<>();

    public void parseConfig(Reader reader) throws IOException, ConfigParseError {
        BufferedReader br = new BufferedReader(reader);
        int lineno = 0;
        String line;
        while ((line = br.readLine()) != null) {
            lineno++;
            String trimmed = line.trim();
            if (trimmed.isEmpty() || trimmed.startsWith("#") || trimmed.startsWith(";")) {
                continue;
            }
            Vector<String> args;
            // A <connection> block is kept as plain text here, like any other inline block, while
            // the engine parses it as a nested connection.
            if (trimmed.startsWith("<") && trimmed.endsWith(">") && !trimmed.startsWith("</")) {
                String tag = trimmed.substring(1, trimmed.length() - 1);
                args = new Vector<>();
                args.add(tag);
                args.add(VpnProfile.INLINE_TAG + readInline(br, tag));
            } else {
                args = splitArgs(trimmed, lineno);
            }
            String name = args.get(0).toLowerCase(Locale.ROOT);
            Vector<Vector<String>> all = options.get(name);
            if (all == null) {
                all = new Vector<>();
                options.put(name, all);
            }
            all.add(args);
        }
    }

    private String readInline(BufferedReader br, String tag) throws IOException, ConfigParseError {
        String end = "</" + tag + ">";
        StringBuilder data = new StringBuilder();
        String line;
        while ((line = br.readLine()) != null) {
            int at = line.indexOf(end);
            if (at >= 0) {
                // "...-----END CERTIFICATE-----</cert>" keeps the text before the tag
                String before = line.substring(0, at);
                if (!before.trim().isEmpty()) {
                    data.append(before).append('\n');
                }
                return data.toString().trim();
            }
            data.append(line).append('\n');
        }
        throw new ConfigParseError("No closing tag found for <" + tag + ">");
    }

    private static Vector<String> splitArgs(String line, int lineno) throws ConfigParseError {
        Vector<String> args = new Vector<>();
        StringBuilder current = new StringBuilder();
        boolean inQuote = false;
        boolean hasArg = false;
        for (int i = 0; i < line.length(); i++) {
            char c = line.charAt(i);
            // Only double quotes group text here, and a backslash stays literal, while the
            // engine's parser also honours single quotes and backslash escapes.
            if (c == '"') {
                inQuote = !inQuote;
                hasArg = true;
            } else if (!inQuote && Character.isWhitespace(c)) {
                if (hasArg) {
                    args.add(current.toString());
                    current.setLength(0);
                    hasArg = false;
                }
            } else if (!inQuote && (c == '#' || c == ';') && !hasArg) {
                break;
            } else {
                current.append(c);
                hasArg = true;
            }
        }
        if (inQuote) {
            throw new ConfigParseError("Unterminated quote in line " + lineno);
        }
        if (hasArg) {
            args.add(current.toString());
        }
        return args;
    }

    private Vector<String> getOption(String name, int minArgs, int maxArgs) throws ConfigParseError {
        Vector<Vector<String>> all = options.get(name);
        if (all == null) {
            return null;
        }
        Vector<String> args = all.lastElement();
        if (args.size() < minArgs + 1 || args.size() > maxArgs + 1) {
            throw new ConfigParseError(String.format(Locale.US, "Option %s has %d parameters, expected between %d and %d",
                    name, args.size() - 1, minArgs, maxArgs));
        }
        return args;
    }

    public VpnProfile convertProfile() throws ConfigParseError, IOException {
        VpnProfile np = new VpnProfile();

        Vector<String> dev = getOption("dev", 1, 1);
        if (dev != null && !dev.get(1).startsWith("tun")) {
            throw new ConfigParseError("Sorry. Only tun mode is supported. See the FAQ for more detail");
        }

        Vector<String> proto = getOption("proto", 1, 1);
        if (proto != null) {
            np.mUseUdp = isUdpProto(proto.get(1));
        }

        // Only the last remote line counts here, while the engine turns each remote line into its
        // own connection entry.
        Vector<String> remote = getOption("remote", 1, 3);
        if (remote == null) {
            throw new ConfigParseError("No remote in the configuration");
        }
        np.mServerName = remote.get(1);
        if (remote.size() > 2) {
            np.mServerPort = remote.get(2);
            try {
                int port = Integer.parseInt(np.mServerPort);
                if (port < 1 || port > 65535) {
                    throw new ConfigParseError("Invalid port " + np.mServerPort);
                }
            } catch (NumberFormatException e) {
                throw new ConfigParseError("Invalid port " + np.mServerPort);
            }
        } else {
            Vector<String> port = getOption("port", 1, 1);
            if (port != null) {
                np.mServerPort = port.get(1);
            }
        }
        if (remote.size() > 3) {
            np.mUseUdp = isUdpProto(remote.get(3));
        }

        Vector<String> ca = getOption("ca", 1, 1);
        if (ca != null) {
            np.mCaFilename = ca.get(1);
        }
        Vector<String> cert = getOption("cert", 1, 1);
        if (cert != null) {
            np.mClientCertFilename = cert.get(1);
        }
        Vector<String> key = getOption("key", 1, 1);
        if (key != null) {
            np.mClientKeyFilename = key.get(1);
        }

        return np;
    }

    private static boolean isUdpProto(String proto) throws ConfigParseError {
        if (proto.startsWith("udp")) {
            return true;
        } else if (proto.startsWith("tcp")) {
            return false;
        }
        throw new ConfigParseError("Unsupported option to --proto " + proto);
    }
}
