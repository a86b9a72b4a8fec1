// Stand-in for an InfluxDB 2 server: parses and runs the small subset of Flux it understands.
package com.renritor.stubs.server;

import java.math.BigDecimal;
import java.time.Instant;
import java.time.LocalDate;
import java.time.OffsetDateTime;
import java.time.ZoneOffset;
import java.time.format.DateTimeFormatter;
import java.time.format.DateTimeParseException;
import java.time.temporal.ChronoUnit;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;
import java.util.function.Supplier;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Runs {@code import "influxdata/influxdb/schema"} with schema.measurement*, {@code buckets()}, and
 * {@code from |> range |> filter |> limit |> group() |> sort |> count}. One engine instance runs one query.
 */
final class FluxEngine {

    /** A query error, answered as {"code": code, "message": message} with the given HTTP status. */
    static final class FluxException extends RuntimeException {
        private static final long serialVersionUID = 1L;
        final int status;
        final String code;

        FluxException(int status, String code, String message) {
            super(message);
            this.status = status;
            this.code = code;
        }
    }

    /** One result table; each row holds its cells in column order, null for a missing value. */
    static final class Table {
        final List<String> names = new ArrayList<>();
        final List<String> types = new ArrayList<>();
        final Set<String> key = new HashSet<>();
        final List<Object[]> rows = new ArrayList<>();

        Table(List<String> names, List<String> types, Set<String> key) {
            this.names.addAll(names);
            this.types.addAll(types);
            this.key.addAll(key);
        }
    }

    private interface Expr {
        Object eval(Map<String, Object> env);
    }

    private record Fn(List<String> params, Expr body) { }

    private record Dur(long months, long nanos) { }

    private record Call(String name, Map<String, Expr> args) { }

    private record Token(String kind, String text, Object value, int pos) { }

    /** The functions this engine runs, with the arguments each accepts. */
    private static final Map<String, List<String>> FUNCTIONS = Map.ofEntries(
            Map.entry("from", List.of("bucket")),
            Map.entry("buckets", List.of()),
            Map.entry("schema.measurements", List.of("bucket", "start", "stop")),
            Map.entry("schema.measurementFieldKeys", List.of("bucket", "measurement", "start", "stop")),
            Map.entry("schema.measurementTagKeys", List.of("bucket", "measurement", "start", "stop")),
            Map.entry("schema.measurementTagValues", List.of("bucket", "measurement", "tag", "start", "stop")),
            Map.entry("range", List.of("start", "stop")),
            Map.entry("filter", List.of("fn")),
            Map.entry("limit", List.of("n", "offset")),
            Map.entry("group", List.of()),
            Map.entry("sort", List.of("columns", "desc")),
            Map.entry("count", List.of("column")),
            Map.entry("now", List.of()),
            Map.entry("float", List.of("v")),
            Map.entry("time", List.of("v")));
    private static final String TIME_TYPE = "dateTime:RFC3339";
    private static final Pattern TIME = Pattern.compile(
            "\\d{4}-\\d{2}-\\d{2}(T\\d{2}:\\d{2}:\\d{2}(\\.\\d+)?(Z|[+-]\\d{2}:\\d{2}))?");
    private static final Pattern DURATION = Pattern.compile("(\\d+(mo|ms|us|µs|ns|y|w|d|h|m|s))+");
    private static final Pattern DURATION_PART = Pattern.compile("(\\d+)(mo|ms|us|µs|ns|y|w|d|h|m|s)");
    private static final Map<String, Long> UNIT_NANOS = Map.of("w", 604_800_000_000_000L, "d", 86_400_000_000_000L,
            "h", 3_600_000_000_000L, "m", 60_000_000_000L, "s", 1_000_000_000L, "ms", 1_000_000L, "us", 1_000L,
            "µs", 1_000L, "ns", 1L);
    private static final Pattern NUMBER = Pattern.compile("\\d+(\\.\\d+)?([eE][+-]?\\d+)?");
    private static final List<String> OPERATORS = List.of("|>", "=>", "==", "!=", "<=", ">=", "<", ">", "(", ")",
            "[", "]", ",", ":", ".", "-");
    private static final DateTimeFormatter SECONDS =
            DateTimeFormatter.ofPattern("uuuu-MM-dd'T'HH:mm:ss").withZone(ZoneOffset.UTC);

    private final Seed seed;
    private final Instant now;
    private String text;
    private List<Token> tokens;
    private int at;

    FluxEngine(Seed seed, Instant now) {
        this.seed = seed;
        this.now = now;
    }

    // ------------------------------------------------------------------ running

    List<Table> run(String query) {
        text = query;
        tokens = lex(query);
        boolean schemaImported = false;
        while (isIdent("import")) {
            next();
            Token path = expect("string", null);
            if (!"influxdata/influxdb/schema".equals(path.value())) {
                throw error(path.pos(), "unsupported import \"" + path.value() + "\"");
            }
            schemaImported = true;
        }
        List<Call> chain = new ArrayList<>(List.of(parseCall()));
        while (isOp("|>")) {
            next();
            chain.add(parseCall());
        }
        expect("eof", null);
        Call source = chain.get(0);
        if (source.name().startsWith("schema.") && !schemaImported) {
            throw invalid("undefined identifier schema");
        }
        List<Table> tables = switch (source.name()) {
            case "from" -> from(source, chain);
            case "buckets" -> buckets();
            case "schema.measurements", "schema.measurementFieldKeys", "schema.measurementTagKeys",
                 "schema.measurementTagValues" -> schema(source);
            default -> throw invalid("\"" + source.name() + "\" cannot start a query here");
        };
        for (Call stage : chain.subList(1, chain.size())) {
            tables = switch (stage.name()) {
                case "range" -> range(stage, tables);
                case "filter" -> filter(stage, tables);
                case "limit" -> limit(stage, tables);
                case "group" -> group(tables);
                case "sort" -> sort(stage, tables);
                case "count" -> count(stage, tables);
                default -> throw invalid("\"" + stage.name() + "\" cannot be used after |>");
            };
        }
        tables.removeIf(t -> t.rows.isEmpty());
        return tables;
    }

    private List<Table> from(Call call, List<Call> chain) {
        Seed.Bucket bucket = bucketArg(call);
        Call range = chain.stream().filter(c -> c.name().equals("range")).findFirst()
                .orElseThrow(() -> invalid("cannot submit unbounded read to \"" + bucket.name()
                        + "\"; try bounding 'from' with a call to 'range'"));
        Instant start = time(range, "start", null);
        Instant stop = time(range, "stop", now);
        List<Table> out = new ArrayList<>();
        for (Seed.Series s : bucket.series().values()) {
            List<String> names = new ArrayList<>(
                    List.of("_start", "_stop", "_time", "_value", "_field", "_measurement"));
            names.addAll(s.tags().keySet());
            List<String> types = new ArrayList<>(
                    List.of(TIME_TYPE, TIME_TYPE, TIME_TYPE, s.type(), "string", "string"));
            s.tags().forEach((k, v) -> types.add("string"));
            Set<String> key = new HashSet<>(names);
            key.removeAll(List.of("_time", "_value"));
            Table t = new Table(names, types, key);
            s.points().subMap(nanos(start), true, nanos(stop), false).forEach((time, value) -> {
                List<Object> row = new ArrayList<>(List.of(start, stop, Instant.ofEpochSecond(0, time), value,
                        s.field(), s.measurement()));
                row.addAll(s.tags().values());
                t.rows.add(row.toArray());
            });
            out.add(t);
        }
        return out;
    }

    private List<Table> buckets() {
        Table t = new Table(List.of("name", "id", "organizationID", "retentionPeriod"),
                List.of("string", "string", "string", "long"), Set.of());
        for (Seed.Bucket b : seed.buckets) {
            t.rows.add(new Object[] {b.name(), b.id(), seed.orgId, b.everySeconds() * 1_000_000_000L});
        }
        return new ArrayList<>(List.of(t));
    }

    /** One table of distinct sorted names in _value. As on the real server, start defaults to -30d. */
    private List<Table> schema(Call call) {
        String fn = call.name().substring("schema.".length());
        Seed.Bucket bucket = bucketArg(call);
        String measurement = fn.equals("measurements") ? null : stringArg(call, "measurement");
        String tag = fn.equals("measurementTagValues") ? stringArg(call, "tag") : null;
        long start = nanos(time(call, "start", now.minus(30, ChronoUnit.DAYS)));
        long stop = nanos(time(call, "stop", now));
        TreeSet<String> values = new TreeSet<>();
        for (Seed.Series s : bucket.series().values()) {
            if ((measurement != null && !measurement.equals(s.measurement()))
                    || s.points().subMap(start, true, stop, false).isEmpty()) {
                continue;
            }
            switch (fn) {
                case "measurements" -> values.add(s.measurement());
                case "measurementFieldKeys" -> values.add(s.field());
                case "measurementTagKeys" -> {
                    values.addAll(List.of("_field", "_measurement"));
                    values.addAll(s.tags().keySet());
                }
                default -> {
                    String v = tag.equals("_measurement") ? s.measurement()
                            : tag.equals("_field") ? s.field() : s.tags().get(tag);
                    if (v != null) {
                        values.add(v);
                    }
                }
            }
        }
        Table t = new Table(List.of("_value"), List.of("string"), Set.of());
        if (fn.equals("measurementTagKeys") && !values.isEmpty()) {
            t.rows.add(new Object[] {"_start"});
            t.rows.add(new Object[] {"_stop"});
        }
        values.forEach(v -> t.rows.add(new Object[] {v}));
        return new ArrayList<>(List.of(t));
    }

    private List<Table> range(Call call, List<Table> in) {
        Instant start = time(call, "start", null);
        Instant stop = time(call, "stop", now);
        for (Table t : in) {
            int time = column(t, "_time", "range");
            t.rows.removeIf(r -> r[time] == null || ((Instant) r[time]).isBefore(start)
                    || !((Instant) r[time]).isBefore(stop));
            for (Object[] r : t.rows) {
                if (t.names.contains("_start") && t.names.contains("_stop")) {
                    r[t.names.indexOf("_start")] = start;
                    r[t.names.indexOf("_stop")] = stop;
                }
            }
        }
        in.removeIf(t -> t.rows.isEmpty());
        return in;
    }

    private List<Table> filter(Call call, List<Table> in) {
        if (!(arg(call, "fn", null) instanceof Fn fn) || fn.params().size() != 1) {
            throw invalid("filter: fn must be a function with one parameter, like (r) => r._value > 0");
        }
        for (Table t : in) {
            t.rows.removeIf(row -> {
                Map<String, Object> record = new HashMap<>();
                for (int i = 0; i < row.length; i++) {
                    record.put(t.names.get(i), row[i]);
                }
                Map<String, Object> env = new HashMap<>();
                env.put(fn.params().get(0), record);
                return !Boolean.TRUE.equals(fn.body().eval(env));
            });
        }
        in.removeIf(t -> t.rows.isEmpty());
        return in;
    }

    private List<Table> limit(Call call, List<Table> in) {
        if (!(arg(call, "n", null) instanceof Long n) || n < 0
                || !(arg(call, "offset", 0L) instanceof Long offset) || offset < 0) {
            throw invalid("limit: n and offset must be non-negative integers");
        }
        in.forEach(t -> {
            t.rows.subList((int) Math.min(offset + n, t.rows.size()), t.rows.size()).clear();
            t.rows.subList(0, (int) Math.min(offset, t.rows.size())).clear();
        });
        return in;
    }

    /** group() without columns: one table, empty group key, columns in order of first appearance. */
    private List<Table> group(List<Table> in) {
        Table out = new Table(List.of(), List.of(), Set.of());
        for (Table t : in) {
            for (int i = 0; i < t.names.size(); i++) {
                int j = out.names.indexOf(t.names.get(i));
                if (j < 0) {
                    out.names.add(t.names.get(i));
                    out.types.add(t.types.get(i));
                } else if (!out.types.get(j).equals(t.types.get(i))) {
                    throw invalid("schema collision detected: column \"" + t.names.get(i) + "\" is both of type "
                            + fluxType(out.types.get(j)) + " and " + fluxType(t.types.get(i)));
                }
            }
        }
        for (Table t : in) {
            for (Object[] r : t.rows) {
                Object[] row = new Object[out.names.size()];
                for (int i = 0; i < r.length; i++) {
                    row[out.names.indexOf(t.names.get(i))] = r[i];
                }
                out.rows.add(row);
            }
        }
        return in.isEmpty() ? in : new ArrayList<>(List.of(out));
    }

    /** Stable sort per table; nulls first ascending (so last with desc: true). */
    private List<Table> sort(Call call, List<Table> in) {
        Object columns = arg(call, "columns", List.of("_value"));
        if (!(columns instanceof List<?> list) || !list.stream().allMatch(c -> c instanceof String)
                || !(arg(call, "desc", false) instanceof Boolean desc)) {
            throw invalid("sort: columns must be an array of strings and desc a boolean");
        }
        for (Table t : in) {
            Comparator<Object[]> cmp = (a, b) -> {
                for (Object c : list) {
                    int i = t.names.indexOf((String) c);
                    int d = i < 0 ? 0 : order(a[i], b[i]);
                    if (d != 0) {
                        return d;
                    }
                }
                return 0;
            };
            t.rows.sort(desc ? cmp.reversed() : cmp);
        }
        return in;
    }

    /** Per table: the group key columns plus the column counted (long), non-null values only. */
    private List<Table> count(Call call, List<Table> in) {
        if (!(arg(call, "column", "_value") instanceof String name)) {
            throw invalid("count: column must be a string");
        }
        List<Table> out = new ArrayList<>();
        for (Table t : in) {
            int c = column(t, name, "count");
            Table counted = new Table(List.of(), List.of(), t.key);
            List<Object> row = new ArrayList<>();
            for (int i = 0; i < t.names.size(); i++) {
                if (t.key.contains(t.names.get(i)) && i != c) {
                    counted.names.add(t.names.get(i));
                    counted.types.add(t.types.get(i));
                    row.add(t.rows.isEmpty() ? null : t.rows.get(0)[i]);
                }
            }
            counted.names.add(name);
            counted.types.add("long");
            row.add(t.rows.stream().filter(r -> r[c] != null).count());
            counted.rows.add(row.toArray());
            out.add(counted);
        }
        return out;
    }

    // ------------------------------------------------------------------ arguments and values

    private Object arg(Call call, String name, Object fallback) {
        Expr e = call.args().get(name);
        return e == null ? fallback : e.eval(Map.of());
    }

    private String stringArg(Call call, String name) {
        if (!(arg(call, name, null) instanceof String s)) {
            throw invalid(call.name() + ": missing required string argument \"" + name + "\"");
        }
        return s;
    }

    private Seed.Bucket bucketArg(Call call) {
        String name = stringArg(call, "bucket");
        Seed.Bucket b = seed.bucket(name);
        if (b == null) {
            throw new FluxException(404, "not found", "bucket \"" + name + "\" not found");
        }
        return b;
    }

    /** A time argument: an int is Unix seconds, a duration is relative to now. */
    private Instant time(Call call, String name, Instant fallback) {
        Object v = arg(call, name, fallback);
        if (v instanceof Long seconds) {
            return Instant.ofEpochSecond(seconds);
        } else if (v instanceof Dur d) {
            return now.atOffset(ZoneOffset.UTC).plusMonths(d.months()).toInstant().plusNanos(d.nanos());
        } else if (v instanceof Instant i) {
            return i;
        }
        throw invalid(call.name() + ": " + name + (v == null ? " is required" : " must be a time, duration or int"));
    }

    private static int column(Table t, String name, String fn) {
        if (!t.names.contains(name)) {
            throw invalid(fn + ": column \"" + name + "\" does not exist");
        }
        return t.names.indexOf(name);
    }

    static long nanos(Instant i) {
        return Math.multiplyExact(i.getEpochSecond(), 1_000_000_000L) + i.getNano();
    }

    private static String fluxType(String csvType) {
        return switch (csvType) {
            case "double" -> "float";
            case "long" -> "int";
            case "boolean" -> "bool";
            case TIME_TYPE -> "time";
            default -> csvType;
        };
    }

    private static String typeName(Object v) {
        return v instanceof Instant ? "time" : v instanceof Dur ? "duration" : v instanceof Map ? "record"
                : v instanceof List ? "array" : fluxType(Seed.typeOf(v));
    }

    /** Ordering for sort: nulls first, long and double numerically. */
    private static int order(Object a, Object b) {
        if (a == null || b == null) {
            return a == null ? (b == null ? 0 : -1) : 1;
        }
        Integer c = compare(a, b);
        return c != null ? c : typeName(a).compareTo(typeName(b));
    }

    private static Integer compare(Object a, Object b) {
        if (a instanceof Long x && b instanceof Long y) {
            return Long.compare(x, y);
        } else if (a instanceof Number x && b instanceof Number y) {
            return Double.compare(x.doubleValue(), y.doubleValue());
        } else if (a instanceof String x && b instanceof String y) {
            return x.compareTo(y);
        } else if (a instanceof Instant x && b instanceof Instant y) {
            return x.compareTo(y);
        } else if (a instanceof Boolean x && b instanceof Boolean y) {
            return x.compareTo(y);
        }
        return null;
    }

    /** A comparison with a null (missing) operand is false, as in Flux. */
    private static boolean comparison(String op, Object a, Object b) {
        if (a == null || b == null) {
            return false;
        }
        Integer c = compare(a, b);
        if (c == null || (a instanceof Boolean && !op.equals("==") && !op.equals("!="))) {
            throw invalid("type error: cannot compare " + typeName(a) + " and " + typeName(b) + " with " + op);
        }
        return switch (op) {
            case "==" -> c == 0;
            case "!=" -> c != 0;
            case "<" -> c < 0;
            case "<=" -> c <= 0;
            case ">" -> c > 0;
            default -> c >= 0;
        };
    }

    private static Boolean bool(Object v, String op) {
        if (v != null && !(v instanceof Boolean)) {
            throw invalid("type error: " + op + " needs a bool, got " + typeName(v));
        }
        return (Boolean) v;
    }

    // ------------------------------------------------------------------ annotated CSV

    /** Annotated CSV as the real server writes it: consecutive tables of one schema share a header block. */
    static String toCsv(List<Table> tables) {
        StringBuilder sb = new StringBuilder();
        String previous = null;
        for (int id = 0; id < tables.size(); id++) {
            Table t = tables.get(id);
            List<String> groups = t.names.stream().map(n -> String.valueOf(t.key.contains(n))).toList();
            String schema = t.names + "|" + t.types + "|" + groups;
            if (!schema.equals(previous)) {
                sb.append(previous == null ? "" : "\r\n");
                sb.append("#datatype,string,long,").append(String.join(",", t.types)).append("\r\n");
                sb.append("#group,false,false,").append(String.join(",", groups)).append("\r\n");
                sb.append("#default,_result,").append(",".repeat(t.names.size())).append("\r\n");
                sb.append(",result,table");
                t.names.forEach(n -> sb.append(',').append(csv(n)));
                sb.append("\r\n");
                previous = schema;
            }
            for (Object[] row : t.rows) {
                sb.append(",,").append(id);
                for (Object v : row) {
                    sb.append(',').append(csv(cell(v)));
                }
                sb.append("\r\n");
            }
        }
        return sb.length() == 0 ? "\r\n" : sb.toString();
    }

    private static String cell(Object v) {
        if (v instanceof Instant i) {
            String fraction = i.getNano() == 0 ? "" : String.format(".%09d", i.getNano()).replaceAll("0+$", "");
            return SECONDS.format(i) + fraction + "Z";
        } else if (v instanceof Double d) {
            return d.isNaN() ? "NaN" : d.isInfinite() ? (d > 0 ? "+Inf" : "-Inf")
                    : new BigDecimal(Double.toString(d)).stripTrailingZeros().toPlainString();
        }
        return v == null ? "" : v.toString();
    }

    private static String csv(String s) {
        boolean quote = s.contains(",") || s.contains("\"") || s.contains("\n") || s.contains("\r")
                || s.startsWith(" ");
        return quote ? "\"" + s.replace("\"", "\"\"") + "\"" : s;
    }

    // ------------------------------------------------------------------ lexer

    private List<Token> lex(String s) {
        List<Token> out = new ArrayList<>();
        int i = 0;
        while (i < s.length()) {
            char c = s.charAt(i);
            int start = i;
            if (Character.isWhitespace(c)) {
                i++;
            } else if (s.startsWith("//", i)) {
                i = s.indexOf('\n', i) < 0 ? s.length() : s.indexOf('\n', i);
            } else if (c == '"') {
                // A backslash before any character other than n, t or r gives that character as it
                // is. A "${...}" sequence stays literal text in this stub, unlike Flux, which
                // interpolates it into the string.
                StringBuilder sb = new StringBuilder();
                for (i++; i < s.length() && s.charAt(i) != '"'; i++) {
                    char d = s.charAt(i);
                    if (d == '\\' && i + 1 < s.length()) {
                        d = s.charAt(++i);
                        d = d == 'n' ? '\n' : d == 't' ? '\t' : d == 'r' ? '\r' : d;
                    }
                    sb.append(d);
                }
                if (i++ >= s.length()) {
                    throw error(start, "unterminated string literal");
                }
                out.add(new Token("string", s.substring(start, i), sb.toString(), start));
            } else if (Character.isDigit(c)) {
                i = lexNumber(s, i, out);
            } else if (Character.isLetter(c) || c == '_') {
                while (i < s.length() && (Character.isLetterOrDigit(s.charAt(i)) || s.charAt(i) == '_')) {
                    i++;
                }
                out.add(new Token("ident", s.substring(start, i), null, start));
            } else {
                // Only the operators in OPERATORS are recognized. A single '/', '+', '*', '%',
                // '=~', '!~', '{' or a regular-expression literal therefore fails here as an
                // unexpected character, whereas Flux on an InfluxDB 2 server parses arithmetic,
                // regex matching and record literals.
                String op = OPERATORS.stream().filter(o -> s.startsWith(o, start)).findFirst()
                        .orElseThrow(() -> error(start, "unexpected character '" + c + "'"));
                out.add(new Token("op", op, null, i));
                i += op.length();
            }
        }
        out.add(new Token("eof", "end of query", null, s.length()));
        return out;
    }

    /** A time literal (2024-01-01T00:00:00Z), a duration (1h30m) or a number. */
    private int lexNumber(String s, int i, List<Token> out) {
        Matcher m = TIME.matcher(s).region(i, s.length());
        if (m.lookingAt()) {
            try {
                out.add(new Token("time", m.group(), m.group().length() == 10
                        ? LocalDate.parse(m.group()).atStartOfDay().toInstant(ZoneOffset.UTC)
                        : OffsetDateTime.parse(m.group()).toInstant(), i));
                return m.end();
            } catch (DateTimeParseException e) {
                throw error(i, "invalid time literal " + m.group());
            }
        }
        m = DURATION.matcher(s).region(i, s.length());
        if (m.lookingAt()) {
            long months = 0;
            long nanos = 0;
            for (Matcher part = DURATION_PART.matcher(m.group()); part.find(); ) {
                long n = Long.parseLong(part.group(1));
                String unit = part.group(2);
                months += unit.equals("y") ? 12 * n : unit.equals("mo") ? n : 0;
                nanos += n * UNIT_NANOS.getOrDefault(unit, 0L);
            }
            out.add(new Token("duration", m.group(), new Dur(months, nanos), i));
            return m.end();
        }
        m = NUMBER.matcher(s).region(i, s.length());
        m.lookingAt();
        boolean isFloat = m.group().matches(".*[.eE].*");
        out.add(new Token(isFloat ? "float" : "int", m.group(),
                isFloat ? (Object) Double.parseDouble(m.group()) : (Object) Long.parseLong(m.group()), i));
        return m.end();
    }

    // ------------------------------------------------------------------ parser

    private Token peek() {
        return tokens.get(at);
    }

    private Token next() {
        return tokens.get(at++);
    }

    private boolean isOp(String op) {
        return peek().kind().equals("op") && peek().text().equals(op);
    }

    private boolean isIdent(String word) {
        return peek().kind().equals("ident") && peek().text().equals(word);
    }

    /** Takes the next token if it has this kind (and text, unless null); fails otherwise. */
    private Token expect(String kind, String text) {
        if (!peek().kind().equals(kind) || (text != null && !peek().text().equals(text))) {
            throw error(peek().pos(), "expected " + (text != null ? text : kind.equals("eof") ? "end of query" : kind)
                    + ", got " + peek().text());
        }
        return next();
    }

    private Call parseCall() {
        Token name = expect("ident", null);
        String full = name.text();
        if (isOp(".")) {
            next();
            full += "." + expect("ident", null).text();
        }
        if (!FUNCTIONS.containsKey(full)) {
            throw error(name.pos(), "unsupported function \"" + full + "\"");
        }
        expect("op", "(");
        Map<String, Expr> args = new LinkedHashMap<>();
        while (!isOp(")")) {
            Token key = expect("ident", null);
            // A call may only use the argument names listed for it in FUNCTIONS. Flux arguments
            // such as bucketID or org on from(), columns or mode on group() and onEmpty on
            // filter() are therefore rejected here as unexpected, while an InfluxDB 2 server
            // accepts them; group() in particular can only merge all tables into one.
            if (!FUNCTIONS.get(full).contains(key.text())) {
                throw error(key.pos(), full + ": unexpected argument \"" + key.text() + "\"");
            }
            expect("op", ":");
            args.put(key.text(), parseExpr());
            if (!isOp(")")) {
                expect("op", ",");
            }
        }
        next();
        return new Call(full, args);
    }

    private Expr parseExpr() {
        return parseLogical("or", () -> parseLogical("and", this::parseNot));
    }

    private Expr parseLogical(String word, Supplier<Expr> operand) {
        Expr left = operand.get();
        while (isIdent(word)) {
            next();
            Expr l = left;
            Expr r = operand.get();
            left = word.equals("or")
                    ? env -> Boolean.TRUE.equals(bool(l.eval(env), "or"))
                            || Boolean.TRUE.equals(bool(r.eval(env), "or"))
                    : env -> Boolean.TRUE.equals(bool(l.eval(env), "and"))
                            && Boolean.TRUE.equals(bool(r.eval(env), "and"));
        }
        return left;
    }

    /** "not" binds looser than comparisons: not r._value > 1.5 is not (r._value > 1.5). */
    private Expr parseNot() {
        if (isIdent("not")) {
            next();
            Expr e = parseNot();
            return env -> {
                Boolean b = bool(e.eval(env), "not");
                return b == null ? null : !b;
            };
        }
        Expr left = parseUnary();
        for (String op : List.of("==", "!=", "<=", ">=", "<", ">")) {
            if (isOp(op)) {
                next();
                Expr right = parseUnary();
                return env -> comparison(op, left.eval(env), right.eval(env));
            }
        }
        return left;
    }

    private Expr parseUnary() {
        if (isIdent("exists")) {
            next();
            Expr e = parseUnary();
            return env -> e.eval(env) != null;
        }
        if (isOp("-")) {
            next();
            Expr e = parseUnary();
            return env -> {
                Object v = e.eval(env);
                if (v instanceof Long l) {
                    return -l;
                } else if (v instanceof Double d) {
                    return -d;
                } else if (v instanceof Dur d) {
                    return new Dur(-d.months(), -d.nanos());
                }
                throw invalid("type error: cannot negate " + typeName(v));
            };
        }
        Expr e = parsePrimary();
        while (isOp(".") || isOp("[")) {
            boolean bracket = next().text().equals("[");
            String property = bracket ? (String) expect("string", null).value() : expect("ident", null).text();
            if (bracket) {
                expect("op", "]");
            }
            Expr target = e;
            e = env -> {
                Object v = target.eval(env);
                if (v != null && !(v instanceof Map)) {
                    throw invalid("type error: cannot read property " + property + " of " + typeName(v));
                }
                return v == null ? null : ((Map<?, ?>) v).get(property);
            };
        }
        return e;
    }

    private Expr parsePrimary() {
        Token t = peek();
        if (List.of("string", "int", "float", "duration", "time").contains(t.kind())) {
            next();
            return env -> t.value();
        } else if (t.kind().equals("ident")) {
            next();
            if (t.text().equals("true") || t.text().equals("false")) {
                return env -> t.text().equals("true");
            } else if (isOp("(")) {
                at--;
                return parseFunction(parseCall());
            }
            return env -> {
                if (!env.containsKey(t.text())) {
                    throw error(t.pos(), "undefined identifier " + t.text());
                }
                return env.get(t.text());
            };
        } else if (isOp("[")) {
            next();
            List<Expr> items = new ArrayList<>();
            while (!isOp("]")) {
                items.add(parseExpr());
                if (!isOp("]")) {
                    expect("op", ",");
                }
            }
            next();
            return env -> items.stream().map(x -> x.eval(env)).toList();
        } else if (!isOp("(")) {
            throw error(t.pos(), "unexpected " + t.text());
        }
        next();
        int i = at;
        while (tokens.get(i).kind().equals("ident") || tokens.get(i).text().equals(",")) {
            i++;
        }
        if (tokens.get(i).text().equals(")") && tokens.get(i + 1).text().equals("=>")) {
            List<String> params = new ArrayList<>();
            tokens.subList(at, i).stream().filter(p -> p.kind().equals("ident")).forEach(p -> params.add(p.text()));
            at = i + 2;
            Fn fn = new Fn(params, parseExpr());
            return env -> fn;
        }
        Expr inner = parseExpr();
        expect("op", ")");
        return inner;
    }

    /** The functions allowed inside expressions: now(), float(v:) and time(v:). */
    private Expr parseFunction(Call call) {
        Expr v = call.args().getOrDefault("v", env -> null);
        return switch (call.name()) {
            case "now" -> env -> now;
            case "float" -> env -> {
                Object x = v.eval(env);
                try {
                    return x instanceof Number n ? (Object) n.doubleValue()
                            : x instanceof Boolean b ? (Object) (b ? 1.0 : 0.0)
                            : x == null ? null : (Object) Double.parseDouble(x.toString());
                } catch (NumberFormatException e) {
                    throw invalid("float: cannot convert \"" + x + "\" to float");
                }
            };
            case "time" -> env -> {
                Object x = v.eval(env);
                try {
                    return x instanceof Long n ? Instant.ofEpochSecond(0, n)
                            : x == null || x instanceof Instant ? x : OffsetDateTime.parse(x.toString()).toInstant();
                } catch (DateTimeParseException e) {
                    throw invalid("time: cannot convert \"" + x + "\" to time");
                }
            };
            default -> throw invalid("\"" + call.name() + "\" cannot be used inside an expression");
        };
    }

    // ------------------------------------------------------------------ errors

    private static FluxException invalid(String message) {
        return new FluxException(400, "invalid", message);
    }

    private FluxException error(int pos, String message) {
        int line = 1;
        int column = 1;
        for (int i = 0; i < pos && i < text.length(); i++) {
            line += text.charAt(i) == '\n' ? 1 : 0;
            column = text.charAt(i) == '\n' ? 1 : column + 1;
        }
        return invalid("error @" + line + ":" + column + ": " + message);
    }
}
