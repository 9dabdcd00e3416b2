package com.garnovel.common.db;

import com.alibaba.druid.sql.SQLUtils;
import com.alibaba.druid.sql.ast.SQLExpr;
import com.alibaba.druid.sql.ast.SQLName;
import com.alibaba.druid.sql.ast.SQLStatement;
import com.alibaba.druid.sql.ast.statement.SQLExprTableSource;
import com.alibaba.druid.sql.ast.statement.SQLSelectQueryBlock;
import com.alibaba.druid.sql.ast.statement.SQLSubqueryTableSource;
import com.alibaba.druid.sql.dialect.mysql.ast.statement.MySqlSelectQueryBlock;
import com.alibaba.druid.sql.dialect.mysql.visitor.MySqlASTVisitorAdapter;
import com.alibaba.druid.util.JdbcConstants;
import com.garnovel.common.envconfig.EnvDyeing;
import com.garnovel.common.envconfig.EnvStressDyeing;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import krpc.trace.Trace;

/**
 * Table-name dyeing of SQL text. Environment dyeing for "db" takes precedence and appends the
 * marker ("t_order" becomes "t_order_dev"); otherwise a stress call prefixes the stress marker
 * ("t_order" becomes "st_t_order"). Only tables whose name starts with one of the configured
 * prefixes are renamed, and everything else in the SQL text is kept as it is.
 */
public class DbDyeing {

    /**
     * Set by EnvParamsPostProcessor from envconfig.db.prefix; the defaults match its default.
     */
    private static volatile String[] prefixes = {"t_", "v_"};

    /**
     * Entries are trimmed. An empty entry is a prefix of every table name, so it makes all tables
     * dyed.
     */
    public static void init(String[] tablePrefixes) {
        if (tablePrefixes == null) {
            return;
        }
        String[] ss = new String[tablePrefixes.length];
        for (int i = 0; i < tablePrefixes.length; i++) {
            ss[i] = tablePrefixes[i] == null ? "" : tablePrefixes[i].trim();
        }
        prefixes = ss;
    }

    static boolean isDbDyeingEnabled() {
        // Dyeing applies when db environment dyeing is on or the current trace is a stress test.
        return EnvDyeing.isEnabled("db") || Trace.isStress();
    }

    static String dyeingTable(String table) {
        // Environment dyeing takes precedence over stress dyeing.
        if (EnvDyeing.isEnabled("db")) {
            return EnvDyeing.dyeing("db", table);
        }
        return EnvStressDyeing.dyeing(table);
    }

    /**
     * Returns the SQL unchanged when nothing is dyed. Dyeing an already dyed SQL changes nothing,
     * because a shadow name either no longer starts with a prefix or already carries the marker.
     */
    public static String dyeingSql(String sql) {
        if (sql == null || sql.isEmpty() || !isDbDyeingEnabled()) {
            return sql;
        }
        return dyeingStatements(sql);
    }

    /**
     * For one batch entry or for statement.getBatchSql(), which joins the entries with "\n;\n"
     * (a prepared statement gives its own SQL). Each statement of the text is dyed.
     */
    public static String dyeingSqlForBatch(String sql) {
        if (sql == null || sql.isEmpty() || !isDbDyeingEnabled()) {
            return sql;
        }
        return dyeingStatements(sql);
    }

    /**
     * The first table the statement reads or writes, without schema and quotes, as written in the
     * SQL (so a dyed SQL gives the shadow name). Never null: "" when the SQL names no table.
     */
    public static String findFirstTable(String sql) {
        if (sql == null || sql.isEmpty()) {
            return "";
        }
        TableCollector parsed = TableCollector.parse(sql);
        if (parsed == null) {
            return findFirstTableByTokens(tokenize(sql));
        }
        List<String> tables = parsed.tables();
        return tables.isEmpty() ? "" : tables.get(0);
    }

    /**
     * Inverse of the dyeing of the current call, e.g. "st_t_order" back to "t_order". A name that
     * this call would not have produced (no marker, or no configured prefix under it) is returned
     * unchanged, and so is null.
     */
    public static String undyeingTable(String table) {
        if (table == null || table.isEmpty()) {
            return table;
        }
        if (EnvDyeing.isEnabled("db")) {
            String suffix = "_" + EnvDyeing.getDyeing();
            if (table.endsWith(suffix)) {
                String realName = table.substring(0, table.length() - suffix.length());
                if (hasPrefix(realName)) {
                    return realName;
                }
            }
            return table;
        }
        String stressDyeing = Trace.currentStressDyeing();
        if (!stressDyeing.isEmpty() && table.startsWith(stressDyeing + "_")) {
            String realName = table.substring(stressDyeing.length() + 1);
            if (hasPrefix(realName)) {
                return realName;
            }
        }
        return table;
    }

    static boolean hasPrefix(String name) {
        for (String p : prefixes) {
            if (name.regionMatches(true, 0, p, 0, p.length())) {
                return true;
            }
        }
        return false;
    }

    /**
     * The parser decides which names are tables; the tokens decide where they are in the text.
     * Every identifier spelled like a prefixed table is renamed, which also covers qualified
     * columns such as t_order.id, except after an alias or table qualifier (o.t_order is a
     * column). When the SQL cannot be parsed, every identifier that starts with a non-empty prefix
     * is taken as a table, the naming rule the prefixes stand for.
     */
    static String dyeingStatements(String sql) {
        TableCollector parsed = TableCollector.parse(sql);
        Set<String> tables = new HashSet<>();
        if (parsed != null) {
            for (String table : parsed.tables()) {
                if (hasPrefix(table)) {
                    tables.add(table.toLowerCase());
                }
            }
            if (tables.isEmpty()) {
                return sql;
            }
        }

        List<Token> tokens = tokenize(sql);
        StringBuilder b = null;
        int last = 0;
        for (int i = 0; i < tokens.size(); i++) {
            Token t = tokens.get(i);
            if (t.name == null) {
                continue;
            }
            if (parsed != null) {
                if (!tables.contains(t.name.toLowerCase()) || parsed.isColumnOfQualifier(tokens, i)) {
                    continue;
                }
            } else if (!hasNonEmptyPrefix(t.name)) {
                continue;
            }
            String dyed = dyeingTable(t.name);
            if (dyed == null || dyed.equals(t.name)) {
                continue;
            }
            if (b == null) {
                b = new StringBuilder(sql.length() + 32);
            }
            b.append(sql, last, t.start).append(t.quoted ? dyed.replace("`", "``") : dyed);
            last = t.end;
        }
        if (b == null) {
            return sql;
        }
        b.append(sql, last, sql.length());
        return b.toString();
    }

    static boolean hasNonEmptyPrefix(String name) {
        for (String p : prefixes) {
            if (!p.isEmpty() && name.regionMatches(true, 0, p, 0, p.length())) {
                return true;
            }
        }
        return false;
    }

    static class TableCollector extends MySqlASTVisitorAdapter {
        /**
         * Returns null when the SQL cannot be parsed. The parser is reached through this class only,
         * so DbDyeing itself loads without Druid on the classpath.
         */
        static TableCollector parse(String sql) {
            try {
                List<SQLStatement> statements = SQLUtils.parseStatements(sql, JdbcConstants.MYSQL);
                TableCollector collector = new TableCollector();
                for (SQLStatement statement : statements) {
                    statement.accept(collector);
                }
                return collector;
            } catch (Exception e) {
                return null;
            }
        }

        List<String> names = new ArrayList<>();
        Set<String> seen = new HashSet<>();
        Set<String> aliases = new HashSet<>();

        /**
         * Table names (last part of a qualified name, unquoted) in the order they are met, each
         * once. Names that are only aliases, such as o in "DELETE o FROM t_order o", are left out.
         */
        List<String> tables() {
            List<String> tables = new ArrayList<>();
            for (String name : names) {
                if (!aliases.contains(name.toLowerCase())) {
                    tables.add(name);
                }
            }
            return tables;
        }

        /**
         * True for the name after "x." when x is a table or an alias, i.e. a column; a schema
         * qualifier (mydb.t_order) is neither.
         */
        boolean isColumnOfQualifier(List<Token> tokens, int i) {
            if (i < 2 || tokens.get(i - 1).ch != '.' || tokens.get(i - 2).name == null) {
                return false;
            }
            String qualifier = tokens.get(i - 2).name.toLowerCase();
            return seen.contains(qualifier) || aliases.contains(qualifier);
        }

        @Override
        public boolean visit(SQLExprTableSource x) {
            SQLExpr expr = x.getExpr();
            if (expr instanceof SQLName) {
                String name = SQLUtils.normalize(((SQLName) expr).getSimpleName());
                if (name != null && !name.isEmpty() && seen.add(name.toLowerCase())) {
                    names.add(name);
                }
            }
            addAlias(x.getAlias());
            return true;
        }

        @Override
        public boolean visit(SQLSubqueryTableSource x) {
            addAlias(x.getAlias());
            return true;
        }

        void addAlias(String alias) {
            if (alias != null && !alias.isEmpty()) {
                aliases.add(SQLUtils.normalize(alias).toLowerCase());
            }
        }

        /**
         * The FROM clause is visited before the select list, so the main table comes before one
         * read by a subquery in the select list.
         */
        @Override
        public boolean visit(MySqlSelectQueryBlock x) {
            if (x.getFrom() != null) {
                x.getFrom().accept(this);
            }
            return true;
        }

        @Override
        public boolean visit(SQLSelectQueryBlock x) {
            if (x.getFrom() != null) {
                x.getFrom().accept(this);
            }
            return true;
        }
    }

    static final Set<String> TABLE_KEYWORDS = new HashSet<>();
    static {
        TABLE_KEYWORDS.add("from");
        TABLE_KEYWORDS.add("join");
        TABLE_KEYWORDS.add("into");
        TABLE_KEYWORDS.add("update");
        TABLE_KEYWORDS.add("table");
    }

    /**
     * Fallback for SQL the parser rejects: the identifier after the first FROM, JOIN, INTO, UPDATE
     * or TABLE that is followed by a name, taking the last part of a qualified name.
     */
    static String findFirstTableByTokens(List<Token> tokens) {
        for (int i = 0; i < tokens.size() - 1; i++) {
            Token t = tokens.get(i);
            if (t.name == null || t.quoted || !TABLE_KEYWORDS.contains(t.name.toLowerCase())) {
                continue;
            }
            int j = i + 1;
            if (tokens.get(j).name == null) {
                continue;
            }
            while (j + 2 < tokens.size() && tokens.get(j + 1).ch == '.' && tokens.get(j + 2).name != null) {
                j += 2;
            }
            return tokens.get(j).name;
        }
        return "";
    }

    /**
     * A name (bare or back-quoted identifier, keyword or number) or a single punctuation char.
     * For a quoted name, start and end are the bounds inside the back quotes.
     */
    static class Token {
        int start;
        int end;
        String name;
        boolean quoted;
        char ch;
    }

    /**
     * MySQL lexing: string literals ('..' and "..", with backslash and doubled-quote escapes),
     * comments (#, "-- " and slash-star blocks) and @variables produce no token, so nothing inside
     * them is ever renamed.
     */
    static List<Token> tokenize(String sql) {
        List<Token> tokens = new ArrayList<>();
        int n = sql.length();
        int i = 0;
        while (i < n) {
            char c = sql.charAt(i);
            if (Character.isWhitespace(c)) {
                i++;
            } else if (c == '\'' || c == '"') {
                i = skipQuoted(sql, i, c);
            } else if (c == '`') {
                int e = skipQuoted(sql, i, c);
                int nameEnd = (e - 1 > i && sql.charAt(e - 1) == '`') ? e - 1 : e;
                Token t = new Token();
                t.start = i + 1;
                t.end = nameEnd;
                t.name = sql.substring(i + 1, nameEnd).replace("``", "`");
                t.quoted = true;
                tokens.add(t);
                i = e;
            } else if (c == '#' || (c == '-' && i + 1 < n && sql.charAt(i + 1) == '-'
                    && (i + 2 == n || Character.isWhitespace(sql.charAt(i + 2))))) {
                int e = sql.indexOf('\n', i);
                i = e < 0 ? n : e + 1;
            } else if (c == '/' && i + 1 < n && sql.charAt(i + 1) == '*') {
                int e = sql.indexOf("*/", i + 2);
                i = e < 0 ? n : e + 2;
            } else if (c == '@') {
                i++;
                if (i < n && sql.charAt(i) == '@') {
                    i++;
                }
                if (i < n && (sql.charAt(i) == '`' || sql.charAt(i) == '\'' || sql.charAt(i) == '"')) {
                    i = skipQuoted(sql, i, sql.charAt(i));
                } else {
                    while (i < n && (isNameChar(sql.charAt(i)) || sql.charAt(i) == '.')) {
                        i++;
                    }
                }
            } else if (isNameChar(c)) {
                int s = i;
                while (i < n && isNameChar(sql.charAt(i))) {
                    i++;
                }
                Token t = new Token();
                t.start = s;
                t.end = i;
                t.name = sql.substring(s, i);
                tokens.add(t);
            } else {
                Token t = new Token();
                t.start = i;
                t.end = i + 1;
                t.ch = c;
                tokens.add(t);
                i++;
            }
        }
        return tokens;
    }

    /**
     * Returns the index just after the closing quote, or the length of sql when it is unclosed.
     * Backslash escapes apply to strings, not to back-quoted names.
     */
    static int skipQuoted(String sql, int start, char quote) {
        int n = sql.length();
        int i = start + 1;
        while (i < n) {
            char c = sql.charAt(i);
            if (c == '\\' && quote != '`') {
                i += 2;
            } else if (c == quote) {
                if (i + 1 < n && sql.charAt(i + 1) == quote) {
                    i += 2;
                } else {
                    return i + 1;
                }
            } else {
                i++;
            }
        }
        return n;
    }

    static boolean isNameChar(char c) {
        return (c >= 'a' && c <= 'z') || (c >= 'A' && c <= 'Z') || (c >= '0' && c <= '9')
                || c == '_' || c == '$' || c >= 0x80;
    }
}
