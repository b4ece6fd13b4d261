// Stand-in for the restaurant's server ("SERVER NODE": an HTTP API in front of SQL Server), on H2.
package standin;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import org.h2.tools.RunScript;
import org.json.JSONArray;
import org.json.JSONObject;

import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.math.BigDecimal;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.sql.*;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Opens a new in-memory H2 database for each instance, loads schema.sql and data.sql into it, and
 * serves HTTP on the loopback address. /generic splits a T-SQL batch with bucati, runs the pieces
 * through executa, and returns only the first result set as JSON under recordset. Each /generic
 * call ends by printing and clearing the flagged bills through BillPrinter, even when the batch
 * fails. generic is synchronized, so the shared primul field holds the result of one batch at a
 * time.
 */
public final class StandInServer {
    private static int nrBaze;
    private final HttpServer http;
    private final Connection con, conTest;

    private StandInServer(int port) throws Exception {
        String url = "jdbc:h2:mem:standin" + (++nrBaze) + "_" + System.nanoTime()
                + ";MODE=MSSQLServer;DATABASE_TO_UPPER=FALSE;CASE_INSENSITIVE_IDENTIFIERS=TRUE;DB_CLOSE_DELAY=-1";
        con = DriverManager.getConnection(url);
        try (Statement s = con.createStatement()) {
            s.execute("CREATE SCHEMA dbo");
            s.execute("CREATE ALIAS dbo.PrelMemo FOR 'standin.StandInServer.prelMemo'");
            s.execute("CREATE ALIAS REPLICATE FOR 'standin.StandInServer.replicate'");
        }
        for (String f : new String[]{"schema.sql", "data.sql"})
            RunScript.execute(con, new InputStreamReader(StandInServer.class.getResourceAsStream(f), StandardCharsets.UTF_8));
        conTest = DriverManager.getConnection(url);
        http = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        http.createContext("/generic", x -> raspunde(x, () -> generic(new JSONObject(citeste(x)).getString("interogare"))));
        http.createContext("/echo", x -> raspunde(x, () -> "{\"recordset\":[{\"echo\":\"ok\"}]}"));
        http.createContext("/get_useri", x -> raspunde(x, () -> generic(
                "SELECT UserName, userpass, userpass2, abreviere, iduser, idacc FROM gene_user WHERE idapplic = 2 ORDER BY iduser")));
        LicenceServer.inregistreaza(http);
        http.start();
    }

    public static StandInServer start(int port) throws Exception {
        return new StandInServer(port);
    }

    public int port() {
        return http.getAddress().getPort();
    }

    public String hostPort() {
        return "127.0.0.1:" + port();
    }

    public Connection connection() {
        return conTest;
    }

    public void stop() {
        http.stop(0);
        try (Statement s = con.createStatement()) {
            s.execute("SHUTDOWN");
        } catch (SQLException ignored) {
        }
    }

    public static void main(String[] args) throws Exception {
        StandInServer s = start(Integer.parseInt(args[0]));
        System.out.println("StandInServer: http://" + s.hostPort());
        Thread.currentThread().join();
    }

    interface Corp { String da() throws Exception; }

    static String citeste(HttpExchange x) throws IOException {
        return new String(x.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
    }

    static void raspunde(HttpExchange x, Corp c) throws IOException {
        int cod = 200;
        String r;
        try {
            r = c.da();
        } catch (Exception e) {
            System.err.println("StandInServer: " + e.getMessage());
            cod = 500;
            r = "{\"error\":" + JSONObject.quote(String.valueOf(e.getMessage())) + "}";
        }
        trimite(x, cod, r);
    }

    static void trimite(HttpExchange x, int cod, String corp) throws IOException {
        byte[] b = corp.getBytes(StandardCharsets.UTF_8);
        x.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
        x.sendResponseHeaders(cod, b.length);
        try (OutputStream o = x.getResponseBody()) {
            o.write(b);
        }
    }

    // ---- T-SQL batch on H2 ----
    private JSONArray primul;

    synchronized String generic(String lot) throws Exception {
        primul = null;
        try {
            List<String[]> it = bucati(lot);
            for (int i = 0; i < it.size(); ) i = executa(it, i, true);
        } finally {
            BillPrinter.listeaza(con, System.out);
        }
        return new JSONObject().put("recordset", primul == null ? new JSONArray() : primul).toString();
    }

    private int executa(List<String[]> it, int i, boolean ruleaza) throws Exception {
        String tip = it.get(i)[0];
        if (tip.equals("BEGIN")) {
            for (i++; i < it.size() && !it.get(i)[0].equals("END"); ) i = executa(it, i, ruleaza);
            return i + 1;
        }
        if (tip.equals("IF")) {
            boolean c = ruleaza && conditie(it.get(i)[1]);
            i = i + 1 < it.size() ? executa(it, i + 1, ruleaza && c) : i + 1;
            if (i < it.size() && it.get(i)[0].equals("ELSE")) i = executa(it, i + 1, ruleaza && !c);
            return i;
        }
        if (ruleaza && tip.equals("S")) instructiune(it.get(i)[1]);
        return i + 1;
    }

    private boolean conditie(String c) throws SQLException {
        try (Statement s = con.createStatement();
             ResultSet r = s.executeQuery("SELECT CASE WHEN " + traduce(c) + " THEN 1 ELSE 0 END")) {
            return r.next() && r.getInt(1) == 1;
        }
    }

    private void instructiune(String sql) throws Exception {
        String h2 = ordineUnion(traduce(sql));
        try (Statement s = con.createStatement()) {
            if (s.execute(h2) && primul == null) primul = randuri(s.getResultSet(), h2);
        }
    }

    private static final Pattern LITERAL = Pattern.compile("'(?:[^']|'')*'");

    /** What H2 lacks: db..table, CAST(x AS char) (char(30) in T-SQL, char(1) in H2). Literals stay as written. */
    static String traduce(String sql) {
        StringBuilder b = new StringBuilder();
        Matcher m = LITERAL.matcher(sql);
        int p = 0;
        while (m.find()) {
            b.append(traduceCod(sql.substring(p, m.start()))).append(m.group());
            p = m.end();
        }
        return b.append(traduceCod(sql.substring(p))).toString();
    }

    private static final Pattern UNION_ORDER = Pattern.compile("(?is)(.*\\bUNION\\b.*\\bORDER\\s+BY\\s+)([\\w\\s,.]+)");

    /** ORDER BY of a UNION naming a column that the first SELECT renames ("c.nr_masa AS numar"): SQL Server takes it, H2 wants the alias. */
    static String ordineUnion(String s) {
        Matcher m = UNION_ORDER.matcher(s);
        if (!m.matches()) return s;
        List<String> l = new ArrayList<>();
        for (String o : m.group(2).split(",")) {
            Matcher a = Pattern.compile("(?i)(?<![\\w.])(?:\\w+\\.)?" + Pattern.quote(o.trim().split("\\s+")[0]) + "\\b(\\s+AS\\s+(\\w+))?").matcher(m.group(1));
            l.add(a.find() && a.group(2) != null ? o.replaceFirst("[\\w.]+", a.group(2)) : o);
        }
        return m.group(1) + String.join(",", l);
    }

    /**
     * The name before .. is removed whatever it is, so every db..table reaches the single H2
     * database, where SQL Server would look in the named database.
     */
    private static String traduceCod(String s) {
        return s.replaceAll("\\b[A-Za-z_]\\w*\\s*\\.\\.\\s*", "")
                .replaceAll("(?i)\\bAS\\s+n?char\\s*\\)", "AS varchar(30))");
    }

    /**
     * Only these keywords begin a new statement without a semicolon; a batch built on other T-SQL
     * keywords, such as DECLARE, SET or WHILE, gets none of SQL Server's handling here and goes to
     * H2 as written.
     */
    private static final List<String> INSTR = Arrays.asList("SELECT", "INSERT", "UPDATE", "DELETE", "IF", "ELSE", "BEGIN", "END");

    /** Splits a batch into {"S", statement} / {"IF", condition} / {"ELSE"} / {"BEGIN"} / {"END"} at top level. */
    static List<String[]> bucati(String lot) {
        List<String[]> it = new ArrayList<>();
        String tip = "S", prec = "";
        int start = 0, nivel = 0, cazuri = 0;
        boolean insertDeschis = false;
        for (int i = 0; i < lot.length(); ) {
            char c = lot.charAt(i);
            if (c == '\'') {
                Matcher m = LITERAL.matcher(lot);
                i = m.find(i) && m.start() == i ? m.end() : lot.length();
                continue;
            }
            if (Character.isLetter(c) || c == '_') {
                int j = i;
                while (j < lot.length() && (Character.isLetterOrDigit(lot.charAt(j)) || lot.charAt(j) == '_')) j++;
                String w = lot.substring(i, j).toUpperCase();
                boolean dupaPunct = i > 0 && lot.charAt(i - 1) == '.';
                if (nivel == 0 && !dupaPunct) {
                    if (w.equals("CASE")) cazuri++;
                    else if (cazuri > 0 && (w.equals("END") || w.equals("ELSE"))) cazuri -= w.equals("END") ? 1 : 0;
                    else if (w.equals("VALUES")) insertDeschis = false;
                    else if (INSTR.contains(w) && !(w.equals("SELECT") && (insertDeschis
                            || Arrays.asList("UNION", "ALL", "EXCEPT", "INTERSECT").contains(prec)))) {
                        adauga(it, tip, lot.substring(start, i));
                        boolean bloc = w.equals("ELSE") || w.equals("BEGIN") || w.equals("END");
                        if (bloc) it.add(new String[]{w, ""});
                        tip = w.equals("IF") ? "IF" : "S";
                        start = bloc || w.equals("IF") ? j : i;
                        insertDeschis = w.equals("INSERT");
                    }
                }
                prec = w;
                i = j;
                continue;
            }
            if (c == '(') nivel++;
            else if (c == ')') nivel--;
            else if (c == ';' && nivel == 0) {
                adauga(it, tip, lot.substring(start, i));
                tip = "S";
                start = i + 1;
            }
            i++;
        }
        adauga(it, tip, lot.substring(start));
        return it;
    }

    private static void adauga(List<String[]> it, String tip, String text) {
        if (!tip.equals("S") || !text.trim().isEmpty()) it.add(new String[]{tip, text.trim()});
    }

    static JSONArray randuri(ResultSet r, String sql) throws Exception {
        ResultSetMetaData md = r.getMetaData();
        int n = md.getColumnCount();
        String[] nume = new String[n + 1];
        for (int i = 1; i <= n; i++) {
            nume[i] = md.getColumnLabel(i);
            // a plain column keeps the spelling of the SELECT, as SQL Server answers it
            Matcher m = Pattern.compile("(?i)(?<![\\w@])" + Pattern.quote(nume[i]) + "(?!\\w)").matcher(sql);
            if (!md.getTableName(i).isEmpty() && m.find()) nume[i] = m.group();
        }
        JSONArray a = new JSONArray();
        SimpleDateFormat f = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'");
        while (r.next()) {
            JSONObject o = new JSONObject();
            for (int i = 1; i <= n; i++) {
                Object v;
                switch (md.getColumnType(i)) {
                    case Types.BOOLEAN: case Types.BIT: v = r.getBoolean(i); break;
                    case Types.TIMESTAMP: case Types.DATE: Timestamp t = r.getTimestamp(i); v = t == null ? null : f.format(t); break;
                    case Types.TIME: Time h = r.getTime(i); v = h == null ? null : "1970-01-01T" + h + ".000Z"; break;
                    default: v = r.getObject(i);
                }
                if (r.wasNull()) v = JSONObject.NULL;
                else if (v instanceof Number) {
                    BigDecimal d = new BigDecimal(v.toString()).stripTrailingZeros();
                    v = d.scale() <= 0 ? (Object) d.longValue() : d;
                } else if (!(v instanceof Boolean)) v = v.toString();
                o.put(nume[i], v);
            }
            a.put(o);
        }
        return a;
    }

    /** dbo.PrelMemo: the text after the label in the memo, to the end of its line, at most len characters. */
    public static String prelMemo(String memo, String eticheta, int len) {
        if (memo == null || eticheta == null) return "";
        int p = memo.toUpperCase().indexOf(eticheta.toUpperCase());
        if (p < 0) return "";
        String s = memo.substring(p + eticheta.length()).split("[\r\n]", 2)[0];
        return s.length() > len ? s.substring(0, len) : s;
    }

    public static String replicate(String s, int n) {
        return s == null || n < 0 ? null : s.repeat(n);
    }
}
