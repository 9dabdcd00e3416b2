/*
 * Holds one SQL mapping, given as a single statement or an array, and rewrites its parameters
 * before use. prepareSingleSql scans the text once. The #name forms become JDBC ? markers, with
 * their names and defaults recorded in order. The $name forms become ${name} tokens, with each
 * name and its default gathered once. findEnd finds where a parameter ends, and parseName splits
 * off an optional default after a colon. The accessors read the single-statement result, so
 * prepareSql must run first; for sqls, only prepareResults is filled.
 */
package com.garnovel.common.bpe.plugin;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;

class MappingData {

    String serviceName;
    String methodName;
    String type;
    String sql;
    boolean dynamic;
    Set<String> dynamicValues;
    String sqls[];

    PrepareResult prepareResult;
    PrepareResult prepareResults[];

    public String preparedSql() {
        return prepareResult.preparedSql;
    }

    public List<String> replaceNames() {
        return prepareResult.replaceNames;
    }

    public List<String> replaceDefaults() {
        return prepareResult.replaceDefaults;
    }

    public List<String> placeHolderNames() {
        return prepareResult.placeHolderNames;
    }

    public List<String> placeHolderDefaults() {
        return prepareResult.placeHolderDefaults;
    }

    public PrepareResult prepareResult() {
        return prepareResult;
    }

    public PrepareResult[] prepareResults() {
        return prepareResults;
    }

    static class NameValue {
        String name;
        String value;
    }

    public void prepareSql() {
        prepareSql(true);
    }

    /**
     * A single sql takes precedence over sqls; when both are null, neither result is set.
     */
    public void prepareSql(boolean mapUnderscoreToCamelCase) {
        if (sql != null) {
            prepareResult = prepareSingleSql(sql, mapUnderscoreToCamelCase);
        } else if (sqls != null) {
            prepareResults = prepareSqls(mapUnderscoreToCamelCase);
        }
    }

    PrepareResult[] prepareSqls(boolean mapUnderscoreToCamelCase) {
        PrepareResult[] ps = new PrepareResult[sqls.length];
        for (int i = 0; i < sqls.length; i++) {
            ps[i] = prepareSingleSql(sqls[i], mapUnderscoreToCamelCase);
        }
        return ps;
    }

    /**
     * placeHolderNames and placeHolderDefaults are parallel lists with one entry per ? in order,
     * duplicates included. replaceNames and replaceDefaults are parallel lists with one entry per
     * distinct name. A default is null when none was written.
     */
    static class PrepareResult {
        String preparedSql;
        List<String> replaceNames;
        List<String> replaceDefaults;
        List<String> placeHolderNames;
        List<String> placeHolderDefaults;
    }

    PrepareResult prepareSingleSql(String sqlToBePrepared, boolean mapUnderscoreToCamelCase) {
        PrepareResult result = new PrepareResult();
        char chs[] = sqlToBePrepared.toCharArray();
        // Reverse order sorts names descending, so a name comes before any name that is its
        // prefix, such as userId before user. A repeated name keeps the last default seen.
        Map<String, String> replaceMap = new TreeMap<>(Collections.reverseOrder());
        NameValue nv;
        String name;
        int end;
        result.placeHolderNames = new ArrayList<>();
        result.placeHolderDefaults = new ArrayList<>();
        StringBuilder b = new StringBuilder();
        for (int i = 0; i < chs.length; i++) {
            char ch = chs[i];
            // Control characters such as newlines and tabs each become a space, so multi-line SQL
            // becomes one line.
            if (ch < 32) {
                ch = ' ';
            }
            switch (ch) {
                case '#':
                    end = findEnd(chs, i);
                    if (end == -1) {
                        b.append(ch);
                    } else {
                        // Example: in where id=#{user_id:0}, the text #{user_id:0} yields name
                        // user_id and default 0. The name becomes userId when camel-casing, and
                        // the SQL gets ?.
                        nv = parseName(sqlToBePrepared.substring(i, end));
                        if (nv == null) {
                            // Text with nothing before the colon is not a parameter; only the
                            // marker is copied, and scanning goes on from the next character.
                            b.append(ch);
                        } else {
                            name = nv.name;
                            if (mapUnderscoreToCamelCase) {
                                name = ConvertUtils.toCamelCase(name);
                            }
                            result.placeHolderNames.add(name);
                            result.placeHolderDefaults.add(nv.value);
                            b.append("?");
                            // The loop's increment then resumes right after the parameter.
                            i = end - 1;
                        }
                    }
                    break;
                case '$':
                    end = findEnd(chs, i);
                    if (end == -1) {
                        b.append(ch);
                    } else {
                        nv = parseName(sqlToBePrepared.substring(i, end));
                        if (nv == null) {
                            b.append(ch);
                        } else {
                            name = nv.name;
                            if (mapUnderscoreToCamelCase) {
                                name = ConvertUtils.toCamelCase(name);
                            }
                            replaceMap.put(name, nv.value);
                            // The token is written with the converted name, so it matches its key
                            // in replaceNames.
                            b.append("${" + name + "}");
                            i = end - 1;
                        }
                    }
                    break;
                default:
                    b.append(ch);
            }
        }
        result.preparedSql = b.toString();
        result.replaceNames = new ArrayList<>();
        result.replaceDefaults = new ArrayList<>();
        for (Map.Entry<String, String> entry : replaceMap.entrySet()) {
            name = entry.getKey();
            String value = entry.getValue();
            result.replaceNames.add(name);
            result.replaceDefaults.add(value);
        }
        return result;
    }

    NameValue parseName(String text) {
        // Drops the marker, then the braces when present. For example, $limit:10 gives name limit
        // with default 10, and #id gives id with a null default.
        text = text.substring(1);
        if (text.charAt(0) == '{') {
            text = text.substring(1, text.length() - 1);
        }
        int colon = text.indexOf(":");
        if (colon == 0) {
            return null;
        }
        NameValue nv = new NameValue();
        if (colon > 0) {
            nv.name = text.substring(0, colon);
            nv.value = text.substring(colon + 1);
        } else {
            nv.name = text;
            nv.value = null;
        }
        return nv;
    }

    int findEnd(char chs[], int start) {
        // Returns the index just past the parameter. It returns -1 when the marker is last, or
        // when it is followed by neither { nor a valid character. For braces, the result is one
        // past the first } found, or -1 when none follows.
        if (start + 1 >= chs.length) {
            return -1;
        }
        char ch = chs[start + 1];
        if (ch == '{') {
            for (int k = start + 1; k < chs.length; k++) {
                if (chs[k] == '}') {
                    return k + 1;
                }
            }
        } else if (isValidChar(ch)) {
            // The unbraced form runs to the first character outside isValidChar, or to the end of
            // the text. Because the colon is valid, a default written in this form is limited to
            // the same characters.
            for (int k = start + 1; k < chs.length; k++) {
                if (!isValidChar(chs[k])) {
                    return k;
                }
            }
            return chs.length;
        }
        return -1;
    }

    boolean isValidChar(char ch) {
        // Allows letters, digits, underscore and colon; the colon lets the unbraced form carry a
        // default.
        return (ch >= '0' && ch <= '9') || (ch >= 'a' && ch <= 'z') ||
        (ch >= 'A' && ch <= 'Z') || ch == '_' || ch == ':';
    }

}
