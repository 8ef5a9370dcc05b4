/*
 * Finds the uid that owns a TCP or UDP socket by reading the kernel's IPv4 and IPv6 socket tables
 * under /proc/net and matching a row by port and address. `match` prefers an exact remote match
 * and falls back, for UDP only, to a socket with an unspecified peer. Two different uids for the
 * same kind of match give -1.
 */
package ru.dralevio.client;

import java.io.BufferedReader;
import java.io.FileReader;
import java.io.IOException;
import java.net.InetAddress;
import java.util.ArrayList;
import java.util.List;

final class ProcUidLookup {
    private ProcUidLookup() {}

    static long lookup(String network, String sourceHost,
                       int sourcePort, String targetHost,
                       int targetPort) {
        // Any network other than "tcp" or "udp" has no table, so the lookup returns -1.
        String table = "tcp".equals(network) ? "tcp"
                : "udp".equals(network) ? "udp" : null;
        if (table == null) return -1;

        List<String> lines = new ArrayList<>();
        // The suffix "6" reads the IPv6 table after the IPv4 table; rows from both are matched
        // together.
        for (String suffix : new String[]{"", "6"}) {
            try (BufferedReader reader = new BufferedReader(
                    new FileReader("/proc/net/" + table + suffix))) {
                String line;
                while ((line = reader.readLine()) != null) {
                    lines.add(line);
                }
            } catch (IOException failed) {
                // A table that can't be read is skipped.
            }
        }
        return match(lines, sourceHost, sourcePort,
                targetHost, targetPort, "udp".equals(network));
    }

    static long match(List<String> lines, String sourceHost,
                      int sourcePort, String targetHost,
                      int targetPort,
                      boolean allowUdpWildcard) {
        long exact = -1;
        long wildcard = -1;
        boolean exactAmbiguous = false;
        boolean wildcardAmbiguous = false;
        for (String row : lines) {
            try {
                String[] fields = row.trim().split("\\s+");
                // The header row also has at least eight fields, but its address field contains no
                // colon, so the length check below drops it.
                if (fields.length < 8) continue;
                String[] local = fields[1].split(":");
                String[] remote = fields[2].split(":");
                if (local.length != 2 || remote.length != 2) {
                    continue;
                }
                // The local port is hex, so "0050" is port 80.
                if (Integer.parseInt(local[1], 16) != sourcePort) {
                    continue;
                }

                String localAddress = address(local[0]);
                String remoteAddress = address(remote[0]);
                // A socket bound to the unspecified local address counts as matching any source
                // host.
                boolean sameLocal =
                        same(localAddress, sourceHost)
                                || any(localAddress);
                if (!sameLocal) continue;

                int peerPort = Integer.parseInt(remote[1], 16);
                // Column 7 holds the owning uid.
                long uid = Long.parseLong(fields[7]);
                if (uid < 0) continue;
                if (peerPort == targetPort
                        && same(remoteAddress, targetHost)) {
                    // The same uid seen twice is not ambiguous; only a second, different uid is.
                    if (exact != -1 && exact != uid) {
                        exactAmbiguous = true;
                    }
                    exact = uid;
                } else if (allowUdpWildcard && peerPort == 0
                        && any(remoteAddress)) {
                    if (wildcard != -1 && wildcard != uid) {
                        wildcardAmbiguous = true;
                    }
                    wildcard = uid;
                }
            } catch (IllegalArgumentException | IOException ignored) {
                // Malformed or unresolvable rows are skipped.
            }
        }
        // An exact match wins even when wildcard candidates exist.
        if (exact != -1) return exactAmbiguous
                ? -1 : exact;
        return wildcardAmbiguous ? -1 : wildcard;
    }

    private static boolean any(String address) {
        return "0.0.0.0".equals(address)
                || "::".equals(address)
                || "0:0:0:0:0:0:0:0".equals(address);
    }

    private static boolean same(String left, String right)
            throws IOException {
        return InetAddress.getByName(left).equals(
                InetAddress.getByName(right));
    }

    /**
     * Accepts 8 hex digits for IPv4 or 32 for IPv6 and reverses the bytes within each 4-byte word.
     */
    static String address(String hex) throws IOException {
        if (hex.length() != 8 && hex.length() != 32) {
            throw new IllegalArgumentException("socket address");
        }
        byte[] raw = new byte[hex.length() / 2];
        // Each 32-bit word in /proc/net is stored little-endian.
        for (int index = 0; index < raw.length; index++) {
            // Example: "0100007F" takes bytes 3, 2, 1, 0, giving 7F 00 00 01, which is 127.0.0.1.
            int sourceByte = (index / 4) * 4
                    + 3 - (index % 4);
            raw[index] = (byte) Integer.parseInt(
                    hex.substring(sourceByte * 2,
                            sourceByte * 2 + 2), 16);
        }
        return InetAddress.getByAddress(raw).getHostAddress();
    }
}
