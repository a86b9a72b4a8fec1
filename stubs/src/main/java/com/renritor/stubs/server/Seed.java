// Stand-in for an InfluxDB 2 server: settings and line-protocol points read from the seed folder.
package com.renritor.stubs.server;

import java.io.IOException;
import java.io.Reader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.TreeMap;

/** The server's whole state: organisation, users, buckets and their series, all read-only after loading. */
final class Seed {

    record User(String id, String name, String password, boolean active) {
    }

    record Bucket(String id, String name, long everySeconds, long shardGroupDurationSeconds,
                  TreeMap<String, Series> series) {
    }

    /** One series: measurement + tag set + field, with its points (time in ns -> value). */
    record Series(String measurement, TreeMap<String, String> tags, String field, String type,
                  TreeMap<Long, Object> points) {
    }

    final String orgName;
    final String orgId;
    final String token;
    final String version;
    final List<User> users = new ArrayList<>();
    final List<Bucket> buckets = new ArrayList<>();

    private Seed(Properties p) {
        orgName = required(p, "org.name");
        orgId = required(p, "org.id");
        token = required(p, "token");
        version = required(p, "version");
    }

    static Seed load(Path dir) throws IOException {
        Properties p = new Properties();
        try (Reader in = Files.newBufferedReader(dir.resolve("server.properties"), StandardCharsets.UTF_8)) {
            p.load(in);
        }
        Seed seed = new Seed(p);
        for (String key : p.stringPropertyNames()) {
            String[] v = p.getProperty(key).split(",");
            if (key.startsWith("user.") && v.length == 3) {
                seed.users.add(new User(v[0].trim(), key.substring(5), v[1].trim(), "active".equals(v[2].trim())));
            } else if (key.startsWith("bucket.") && v.length == 3) {
                String name = key.substring(7);
                Bucket b = new Bucket(v[0].trim(), name, Long.parseLong(v[1].trim()),
                        Long.parseLong(v[2].trim()), new TreeMap<>());
                Path lp = dir.resolve(name + ".lp");
                if (Files.exists(lp)) {
                    loadLineProtocol(b, Files.readAllLines(lp, StandardCharsets.UTF_8));
                }
                seed.buckets.add(b);
            } else if (key.startsWith("user.") || key.startsWith("bucket.")) {
                throw new IllegalArgumentException("bad setting " + key + ": expected three comma-separated values");
            }
        }
        seed.users.sort(Comparator.comparing(User::name));
        seed.buckets.sort(Comparator.comparing(Bucket::name));
        return seed;
    }

    Bucket bucket(String name) {
        return buckets.stream().filter(b -> b.name().equals(name)).findFirst().orElse(null);
    }

    private static String required(Properties p, String key) {
        String v = p.getProperty(key);
        if (v == null || v.isBlank()) {
            throw new IllegalArgumentException("missing setting " + key);
        }
        return v.trim();
    }

    // ---- line protocol: measurement[,tag=v...] field=v[,field=v...] [timestamp-ns] ----

    private static void loadLineProtocol(Bucket b, List<String> lines) {
        Map<String, String> fieldTypes = new HashMap<>();
        long now = System.currentTimeMillis() * 1_000_000L;
        for (int n = 0; n < lines.size(); n++) {
            String line = lines.get(n).trim();
            if (line.isEmpty() || line.startsWith("#")) {
                continue;
            }
            String where = b.name() + ".lp line " + (n + 1);
            List<String> parts = split(line, ' ');
            if (parts.size() < 2 || parts.size() > 3) {
                throw new IllegalArgumentException(where + ": expected 'series fields [time]'");
            }
            List<String> key = split(parts.get(0), ',');
            String measurement = unescape(key.get(0));
            TreeMap<String, String> tags = new TreeMap<>();
            for (String kv : key.subList(1, key.size())) {
                int eq = indexOfUnescaped(kv, '=', where);
                tags.put(unescape(kv.substring(0, eq)), unescape(kv.substring(eq + 1)));
            }
            long time = parts.size() == 3 ? Long.parseLong(parts.get(2)) : now;
            for (String fv : split(parts.get(1), ',')) {
                int eq = indexOfUnescaped(fv, '=', where);
                String field = unescape(fv.substring(0, eq));
                Object value = fieldValue(fv.substring(eq + 1), where);
                String type = typeOf(value);
                String known = fieldTypes.putIfAbsent(measurement + "\u0000" + field, type);
                if (known != null && !known.equals(type)) {
                    throw new IllegalArgumentException(where + ": field type conflict for " + measurement + "."
                            + field + ": " + type + " vs " + known);
                }
                StringBuilder sk = new StringBuilder(measurement);
                tags.forEach((k, v) -> sk.append(',').append(k).append('=').append(v));
                String seriesKey = sk.append("#!~#").append(field).toString();
                b.series().computeIfAbsent(seriesKey, k -> new Series(measurement, tags, field, type, new TreeMap<>()))
                        .points().put(time, value);
            }
        }
    }

    /** The annotated-CSV type name of a field value. */
    static String typeOf(Object v) {
        return v instanceof Double ? "double" : v instanceof Long ? "long"
                : v instanceof Boolean ? "boolean" : "string";
    }

    /** A field value: "string", 12i (long), true/false (and t, F, ...), or a float. */
    private static Object fieldValue(String raw, String where) {
        if (raw.length() >= 2 && raw.startsWith("\"") && raw.endsWith("\"")) {
            return raw.substring(1, raw.length() - 1).replace("\\\"", "\"").replace("\\\\", "\\");
        } else if (List.of("t", "T", "true", "True", "TRUE", "f", "F", "false", "False", "FALSE").contains(raw)) {
            return raw.toLowerCase().startsWith("t");
        }
        try {
            return raw.endsWith("i") ? (Object) Long.parseLong(raw.substring(0, raw.length() - 1))
                    : (Object) Double.parseDouble(raw);
        } catch (NumberFormatException e) {
            throw new IllegalArgumentException(where + ": bad field value " + raw);
        }
    }

    /** Splits at separators that are neither backslash-escaped nor inside double quotes. */
    private static List<String> split(String s, char sep) {
        List<String> out = new ArrayList<>();
        StringBuilder cur = new StringBuilder();
        boolean quoted = false;
        for (int i = 0; i < s.length(); i++) {
            char c = s.charAt(i);
            if (c == '\\' && i + 1 < s.length()) {
                cur.append(c).append(s.charAt(++i));
            } else if (c == sep && !quoted) {
                out.add(cur.toString());
                cur.setLength(0);
            } else {
                quoted ^= c == '"';
                cur.append(c);
            }
        }
        out.add(cur.toString());
        return out;
    }

    private static int indexOfUnescaped(String s, char c, String where) {
        for (int i = 0; i < s.length(); i++) {
            if (s.charAt(i) == '\\') {
                i++;
            } else if (s.charAt(i) == c) {
                return i;
            }
        }
        throw new IllegalArgumentException(where + ": missing '" + c + "' in " + s);
    }

    private static String unescape(String s) {
        return s.replaceAll("\\\\([ ,=\\\\])", "$1");
    }
}
