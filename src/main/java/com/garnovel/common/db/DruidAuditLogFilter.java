/*
 * Traces and audit-logs SQL run through a Druid connection pool by hooking connection acquisition
 * and release, statement execution and result-set reads. Per-thread state opens one transaction
 * span on the outermost getConnection and counts nested acquisitions so only level-one work is
 * recorded. Each execute hook rewrites the SQL through DbDyeing, runs it under a child span, maps
 * it to a VirtualServiceClosure and appends a SqlInfo entry; result-set hooks later add the first
 * row and fetched row count to that entry. When the outermost connection is closed or released,
 * the span stops and every entry is reported, checked for slowness and written as an audit line.
 * Execute hooks at level one read the thread state, so getConnection through this filter must come
 * first on the same thread.
 */
package com.garnovel.common.db;

import com.alibaba.druid.filter.FilterAdapter;
import com.alibaba.druid.filter.FilterChain;
import com.alibaba.druid.pool.DruidDataSource;
import com.alibaba.druid.pool.DruidPooledConnection;
import com.alibaba.druid.proxy.jdbc.ConnectionProxy;
import com.alibaba.druid.proxy.jdbc.JdbcParameter;
import com.alibaba.druid.proxy.jdbc.PreparedStatementProxy;
import com.alibaba.druid.proxy.jdbc.ResultSetProxy;
import com.alibaba.druid.proxy.jdbc.StatementProxy;
import com.alibaba.druid.sql.SQLUtils;
import com.garnovel.common.auditlog.AsyncAuditLog;
import com.garnovel.common.auditlog.LogConfig;
import com.garnovel.common.auditlog.SlowConfig;
import com.garnovel.common.envconfig.EnvDyeing;
import com.garnovel.common.envconfig.VirtualServiceMapping;

import java.sql.Connection;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.sql.Types;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;

import krpc.rpc.bootstrap.spring.ReportUtils;
import krpc.rpc.core.VirtualServiceClosure;
import krpc.rpc.core.proto.RpcMeta;
import krpc.trace.Span;
import krpc.trace.Trace;
import krpc.trace.TraceContext;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class DruidAuditLogFilter extends FilterAdapter {
    private static final Logger log = LoggerFactory.getLogger(DruidAuditLogFilter.class);

    /**
     * Upper bound on SqlInfo entries kept per transaction; once the list holds 10, later
     * statements still run under their own spans but are not reported or audit-logged.
     */
    public static final int MAX_SQL = 10;
    /**
     * Thread-bound state for one outermost connection: the transaction span, the nesting depth and
     * the recorded statements in execution order.
     */
    static class AuditInfo {
        List<SqlInfo> tranInfo = new ArrayList<>();

        /**
         * Starts at 1 for the outermost getConnection; each nested getConnection adds one and each
         * close or release at depth 2 or more subtracts one, e.g. get, get (2), close (1), close
         * (finishes the transaction).
         */
        int tranLevel = 1;
        Span span;
        AuditInfo(Span span) {
            this.span = span;
        }
    }

    /**
     * Static, so all filter instances share it, but each thread sees only its own AuditInfo; a
     * connection used on a thread other than the one that acquired it is not audited there.
     */
    private static ThreadLocal<AuditInfo> thAuditInfo = new ThreadLocal<AuditInfo>();

    /**
     * False when no AuditInfo exists, so statements on a thread that never acquired a connection
     * through this filter pass straight through; the execute hooks rely on this to dereference
     * thAuditInfo.get() without a null check.
     */
    boolean isLevelOne() {
        AuditInfo auditInfo = thAuditInfo.get();
        if (auditInfo != null && auditInfo.tranLevel == 1) {
            return true;
        }
        return false;
    }

    /**
     * Either deepens an existing transaction or starts a new one; the state must exist before the
     * delegate returns so statements on the returned connection see it.
     */
    @Override
    public DruidPooledConnection dataSource_getConnection(FilterChain chain, DruidDataSource dataSource, long maxWaitMillis) throws SQLException {
        AuditInfo auditInfo = thAuditInfo.get();
        if (auditInfo != null) {
            // Incremented before delegating and undone on failure, so a failed nested acquisition
            // leaves the depth as it was.
            auditInfo.tranLevel++;
            try {
                return super.dataSource_getConnection(chain, dataSource, maxWaitMillis);
            } catch (SQLException e) {
                auditInfo.tranLevel--;
                throw e;
            }
        } else {
            // The transaction span is stopped only when the depth-one connection is closed or
            // released, or right below if acquisition fails.
            Span span = Trace.startAsync("DB", "TRANS");
            auditInfo = new AuditInfo(span);
            thAuditInfo.set(auditInfo);
            try {
                return super.dataSource_getConnection(chain, dataSource, maxWaitMillis);
            } catch (SQLException e) { //can't connect to database
                // Failed acquisition ends the span as unsuccessful and drops the state, so the
                // next getConnection on this thread starts a fresh transaction instead of nesting
                // under a dead one.
                span.stop(false);
                thAuditInfo.remove();
                throw e;
            }
        }
    }

    /**
     * The delegate's exception is held back until the bookkeeping is done, so a failing close
     * still unwinds the depth or finishes the transaction, and is rethrown last.
     */
    @Override
    public void connection_close(FilterChain chain, ConnectionProxy connection) throws SQLException {
        SQLException th = null;
        try {
            super.connection_close(chain, connection);
        } catch (SQLException e) {
            th = e;
        }

        AuditInfo auditInfo = thAuditInfo.get();
        if (auditInfo == null) {
            if (th != null) {
                throw th;
            }
            return;
        }

        if (auditInfo.tranLevel >= 2) {
            auditInfo.tranLevel--;
            if (th != null) {
                throw th;
            }
            return;
        }

        // The span is stopped before finalLog, which reads its start time and time used to bound
        // the first and last entries.
        auditInfo.span.stop(th==null);
        finalLog(Trace.currentContext(),  auditInfo.span);
        // Removed only after finalLog because finalLogInternal reads this thread's tranInfo;
        // removing first would make that read fail and the lines would not be written.
        thAuditInfo.remove();

        if (th != null) {
            throw th;
        }
    }

    /**
     * Same depth bookkeeping as connection_close, applied when Druid returns a pooled connection
     * to the pool.
     */
    @Override
    public void dataSource_releaseConnection(FilterChain chain, DruidPooledConnection connection) throws SQLException {
        SQLException th = null;
        try {
            super.dataSource_releaseConnection(chain, connection);
        } catch (SQLException e) {
            th = e;
        }

        AuditInfo auditInfo = thAuditInfo.get();
        if (auditInfo == null) {
            if (th != null) {
                throw th;
            }
            return;
        }

        if (auditInfo.tranLevel >= 2) {
            auditInfo.tranLevel--;
            if (th != null) {
                throw th;
            }
            return;
        }

        auditInfo.span.stop(th==null);
        finalLog(Trace.currentContext(),  auditInfo.span);
        thAuditInfo.remove();

        if (th != null) { //connection close可能抛异常
            throw th;
        }
    }

    /**
     * Each prepareStatement overload passes the SQL through DbDyeing.dyeingSql before preparing,
     * so the execute hooks below, which read statement.getSql(), work on the rewritten text.
     */
    @Override
    public PreparedStatementProxy connection_prepareStatement(FilterChain chain, ConnectionProxy connection, String sql) throws SQLException {
        sql = DbDyeing.dyeingSql(sql);
        return super.connection_prepareStatement(chain, connection, sql);
    }

    @Override
    public PreparedStatementProxy connection_prepareStatement(FilterChain chain, ConnectionProxy connection, String sql, int autoGeneratedKeys) throws SQLException {
        sql = DbDyeing.dyeingSql(sql);
        return super.connection_prepareStatement(chain, connection, sql, autoGeneratedKeys);
    }

    @Override
    public PreparedStatementProxy connection_prepareStatement(FilterChain chain, ConnectionProxy connection, String sql, int resultSetType, int resultSetConcurrency) throws SQLException {
        sql = DbDyeing.dyeingSql(sql);
        return super.connection_prepareStatement(chain, connection, sql, resultSetType, resultSetConcurrency);
    }

    @Override
    public PreparedStatementProxy connection_prepareStatement(FilterChain chain, ConnectionProxy connection, String sql, int resultSetType, int resultSetConcurrency, int resultSetHoldability) throws SQLException {
        sql = DbDyeing.dyeingSql(sql);
        return super.connection_prepareStatement(chain, connection, sql, resultSetType, resultSetConcurrency, resultSetHoldability);
    }

    @Override
    public PreparedStatementProxy connection_prepareStatement(FilterChain chain, ConnectionProxy connection, String sql, int[] columnIndexes) throws SQLException {
        sql = DbDyeing.dyeingSql(sql);
        return super.connection_prepareStatement(chain, connection, sql, columnIndexes);
    }

    @Override
    public PreparedStatementProxy connection_prepareStatement(FilterChain chain, ConnectionProxy connection, String sql, String[] columnNames) throws SQLException {
        sql = DbDyeing.dyeingSql(sql);
        return super.connection_prepareStatement(chain, connection, sql, columnNames);
    }

    /**
     * At depth one each execute hook follows one pattern: child span named by parseAction,
     * delegate, build the closure, stop the span, record the entry. The closure is built before
     * span.stop so its data, service ids and action are set on the span while it is open.
     */
    @Override
    public boolean preparedStatement_execute(FilterChain chain, PreparedStatementProxy statement) throws SQLException {
        if (!isLevelOne()) {
            return super.preparedStatement_execute(chain, statement);
        }
        String sql = statement.getSql();
        Span span = thAuditInfo.get().span.newChild("DB", parseAction(sql));
        try {
            boolean firstResult = super.preparedStatement_execute(chain, statement);
            VirtualServiceClosure vc = genVirtualServiceClosure(span, sql, null);
            span.stop(true);
            // A true firstResult means a result set came back, so getRowCount gives an empty count
            // and resultSet_close supplies it later; otherwise the update count is used.
            log(vc, span, statement, statement.getSql(), getRowCount(firstResult, statement), null);
            return firstResult;
        } catch (SQLException e1) {
            VirtualServiceClosure vc = genVirtualServiceClosure(span, sql, e1);
            span.stop(false);
            // The failure path records the entry with an empty count and the exception, then
            // rethrows the original so the caller's error handling is unchanged.
            log(vc, span, statement, statement.getSql(), "", e1);
            throw e1;
        }
    }

    /**
     * The count is left empty because rows are not known until the result set is read;
     * resultSet_next and resultSet_close fill the entry in.
     */
    @Override
    public ResultSetProxy preparedStatement_executeQuery(FilterChain chain, PreparedStatementProxy statement) throws SQLException {
        if (!isLevelOne()) {
            return super.preparedStatement_executeQuery(chain, statement);
        }
        String sql = statement.getSql();
        Span span = thAuditInfo.get().span.newChild("DB", parseAction(sql));
        try {
            ResultSetProxy res = super.preparedStatement_executeQuery(chain, statement);
            VirtualServiceClosure vc = genVirtualServiceClosure(span, sql, null);
            span.stop(true);
            log(vc, span, statement, statement.getSql(), "", null);
            return res;
        } catch (SQLException e1) {
            VirtualServiceClosure vc = genVirtualServiceClosure(span, sql, e1);
            span.stop(false);
            log(vc, span, statement, statement.getSql(), "", e1);
            throw e1;
        }
    }

    @Override
    public int preparedStatement_executeUpdate(FilterChain chain, PreparedStatementProxy statement) throws SQLException {
        if (!isLevelOne()) {
            return super.preparedStatement_executeUpdate(chain, statement);
        }
        String sql = statement.getSql();
        Span span = thAuditInfo.get().span.newChild("DB", parseAction(sql));
        try {
            int n = super.preparedStatement_executeUpdate(chain, statement);
            VirtualServiceClosure vc = genVirtualServiceClosure(span, sql, null);
            span.stop(true);
            // The affected-row count becomes the response field, e.g. 3 gives "rowCount:3".
            log(vc, span, statement, statement.getSql(), String.valueOf(n), null);
            return n;
        } catch (SQLException e1) {
            VirtualServiceClosure vc = genVirtualServiceClosure(span, sql, e1);
            span.stop(false);
            log(vc, span, statement, statement.getSql(), "", e1);
            throw e1;
        }
    }

    /**
     * For plain statements the rewrite happens here, before the depth check, so SQL run at deeper
     * levels is rewritten too even though it is not audited.
     */
    @Override
    public boolean statement_execute(FilterChain chain, StatementProxy statement, String sql) throws SQLException {
        sql = DbDyeing.dyeingSql(sql);

        if (!isLevelOne()) {
            return super.statement_execute(chain, statement, sql);
        }
        Span span = thAuditInfo.get().span.newChild("DB", parseAction(sql));
        try {
            boolean firstResult = super.statement_execute(chain, statement, sql);
            VirtualServiceClosure vc = genVirtualServiceClosure(span, sql, null);
            span.stop(true);
            log(vc, span, statement, sql, getRowCount(firstResult, statement), null);
            return firstResult;
        } catch (SQLException e1) {
            VirtualServiceClosure vc = genVirtualServiceClosure(span, sql, e1);
            span.stop(false);
            log(vc, span, statement, sql, "", e1);
            throw e1;
        }
    }

    @Override
    public boolean statement_execute(FilterChain chain, StatementProxy statement, String sql, int autoGeneratedKeys) throws SQLException {
        sql = DbDyeing.dyeingSql(sql);

        if (!isLevelOne()) {
            return super.statement_execute(chain, statement, sql, autoGeneratedKeys);
        }
        Span span = thAuditInfo.get().span.newChild("DB", parseAction(sql));
        try {
            boolean firstResult = super.statement_execute(chain, statement, sql, autoGeneratedKeys);
            VirtualServiceClosure vc = genVirtualServiceClosure(span, sql, null);
            span.stop(true);
            log(vc, span, statement, sql, getRowCount(firstResult, statement), null);
            return firstResult;
        } catch (SQLException e1) {
            VirtualServiceClosure vc = genVirtualServiceClosure(span, sql, e1);
            span.stop(false);
            log(vc, span, statement, sql, "", e1);
            throw e1;
        }
    }

    @Override
    public boolean statement_execute(FilterChain chain, StatementProxy statement, String sql, int[] columnIndexes) throws SQLException {
        sql = DbDyeing.dyeingSql(sql);

        if (!isLevelOne()) {
            return super.statement_execute(chain, statement, sql, columnIndexes);
        }
        Span span = thAuditInfo.get().span.newChild("DB", parseAction(sql));
        try {
            boolean firstResult = super.statement_execute(chain, statement, sql, columnIndexes);
            VirtualServiceClosure vc = genVirtualServiceClosure(span, sql, null);
            span.stop(true);
            log(vc, span, statement, sql, getRowCount(firstResult, statement), null);
            return firstResult;
        } catch (SQLException e1) {
            VirtualServiceClosure vc = genVirtualServiceClosure(span, sql, e1);
            span.stop(false);
            log(vc, span, statement, sql, "", e1);
            throw e1;
        }
    }

    @Override
    public boolean statement_execute(FilterChain chain, StatementProxy statement, String sql, String[] columnNames) throws SQLException {
        sql = DbDyeing.dyeingSql(sql);

        if (!isLevelOne()) {
            return super.statement_execute(chain, statement, sql, columnNames);
        }
        Span span = thAuditInfo.get().span.newChild("DB", parseAction(sql));
        try {
            boolean firstResult = super.statement_execute(chain, statement, sql, columnNames);
            VirtualServiceClosure vc = genVirtualServiceClosure(span, sql, null);
            span.stop(true);
            log(vc, span, statement, sql, getRowCount(firstResult, statement), null);
            return firstResult;
        } catch (SQLException e1) {
            VirtualServiceClosure vc = genVirtualServiceClosure(span, sql, e1);
            span.stop(false);
            log(vc, span, statement, sql, "", e1);
            throw e1;
        }
    }

    /**
     * Batch entries use the batch variant of the rewrite as each is added.
     */
    @Override
    public void statement_addBatch(FilterChain chain, StatementProxy statement, String sql) throws SQLException {
        sql = DbDyeing.dyeingSqlForBatch(sql);
        super.statement_addBatch(chain, statement, sql);
    }

    /**
     * The batch runs from the entries already stored on the statement; the text built here is used
     * only to name the span and the closure and to log.
     */
    @Override
    public int[] statement_executeBatch(FilterChain chain, StatementProxy statement) throws SQLException {
        if (!isLevelOne()) {
            return super.statement_executeBatch(chain, statement);
        }
        String sql = statement.getBatchSql(); {
            sql = DbDyeing.dyeingSqlForBatch(sql);
        }
        Span span = thAuditInfo.get().span.newChild("DB", parseAction(sql));
        try {
            int[] rowCounts = super.statement_executeBatch(chain, statement);
            VirtualServiceClosure vc = genVirtualServiceClosure(span, sql, null);
            span.stop(true);
            // Logs the number of batch entries, not the sum of affected rows, e.g. {1, 1, 0} gives
            // "3".
            log(vc, span, statement, sql, rowCountsToStr(rowCounts), null);
            return rowCounts;
        } catch (SQLException e1) {
            VirtualServiceClosure vc = genVirtualServiceClosure(span, sql, e1);
            span.stop(false);
            log(vc, span, statement, sql, "", e1);
            throw e1;
        }
    }

    @Override
    public ResultSetProxy statement_executeQuery(FilterChain chain, StatementProxy statement, String sql) throws SQLException {
        sql = DbDyeing.dyeingSql(sql);
        if (!isLevelOne()) {
            return super.statement_executeQuery(chain, statement, sql);
        }
        Span span = thAuditInfo.get().span.newChild("DB", parseAction(sql));
        try {
            ResultSetProxy res = super.statement_executeQuery(chain, statement, sql);
            VirtualServiceClosure vc = genVirtualServiceClosure(span, sql, null);
            span.stop(true);
            log(vc, span, statement, sql, "", null);
            return res;
        } catch (SQLException e1) {
            VirtualServiceClosure vc = genVirtualServiceClosure(span, sql, e1);
            span.stop(false);
            log(vc, span, statement, sql, "", e1);
            throw e1;
        }
    }

    @Override
    public int statement_executeUpdate(FilterChain chain, StatementProxy statement, String sql) throws SQLException {
        sql = DbDyeing.dyeingSql(sql);

        if (!isLevelOne()) {
            return super.statement_executeUpdate(chain, statement, sql);
        }

        Span span = thAuditInfo.get().span.newChild("DB", parseAction(sql));
        try {
            int n = super.statement_executeUpdate(chain, statement, sql);
            VirtualServiceClosure vc = genVirtualServiceClosure(span, sql, null);
            span.stop(true);
            log(vc, span, statement, sql, String.valueOf(n), null);
            return n;
        } catch (SQLException e1) {
            VirtualServiceClosure vc = genVirtualServiceClosure(span, sql, e1);
            span.stop(false);
            log(vc, span, statement, sql, "", e1);
            throw e1;
        }
    }

    @Override
    public int statement_executeUpdate(FilterChain chain, StatementProxy statement, String sql, int autoGeneratedKeys) throws SQLException {
        sql = DbDyeing.dyeingSql(sql);
        if (!isLevelOne()) {
            return super.statement_executeUpdate(chain, statement, sql, autoGeneratedKeys);
        }
        Span span = thAuditInfo.get().span.newChild("DB", parseAction(sql));
        try {
            int n = super.statement_executeUpdate(chain, statement, sql, autoGeneratedKeys);
            VirtualServiceClosure vc = genVirtualServiceClosure(span, sql, null);
            span.stop(true);
            log(vc, span, statement, sql, String.valueOf(n), null);
            return n;
        } catch (SQLException e1) {
            VirtualServiceClosure vc = genVirtualServiceClosure(span, sql, e1);
            span.stop(false);
            log(vc, span, statement, sql, "", e1);
            throw e1;
        }
    }

    @Override
    public int statement_executeUpdate(FilterChain chain, StatementProxy statement, String sql, int[] columnIndexes) throws SQLException {
        sql = DbDyeing.dyeingSql(sql);

        if (!isLevelOne()) {
            return super.statement_executeUpdate(chain, statement, sql, columnIndexes);
        }
        Span span = thAuditInfo.get().span.newChild("DB", parseAction(sql));
        try {
            int n = super.statement_executeUpdate(chain, statement, sql, columnIndexes);
            VirtualServiceClosure vc = genVirtualServiceClosure(span, sql, null);
            span.stop(true);
            log(vc, span, statement, sql, String.valueOf(n), null);
            return n;

        } catch (SQLException e1) {
            VirtualServiceClosure vc = genVirtualServiceClosure(span, sql, e1);
            span.stop(false);
            log(vc, span, statement, sql, "", e1);
            throw e1;
        }
    }

    @Override
    public int statement_executeUpdate(FilterChain chain, StatementProxy statement, String sql, String[] columnNames) throws SQLException {
        sql = DbDyeing.dyeingSql(sql);

        if (!isLevelOne()) {
            return super.statement_executeUpdate(chain, statement, sql, columnNames);
        }
        Span span = thAuditInfo.get().span.newChild("DB", parseAction(sql));
        try {
            int n = super.statement_executeUpdate(chain, statement, sql, columnNames);
            VirtualServiceClosure vc = genVirtualServiceClosure(span, sql, null);
            span.stop(true);
            log(vc, span, statement, sql, String.valueOf(n), null);
            return n;

        } catch (SQLException e1) {
            VirtualServiceClosure vc = genVirtualServiceClosure(span, sql, e1);
            span.stop(false);
            log(vc, span, statement, sql, "", e1);
            throw e1;
        }
    }

    /**
     * Captures data only on the first successful advance of a depth-one result set; exhausted or
     * later rows return at once, so each further next() costs only the delegate.
     */
    @Override
    public boolean resultSet_next(FilterChain chain, ResultSetProxy resultSet) throws SQLException {
        if (!isLevelOne()) {
            return super.resultSet_next(chain, resultSet);
        }
        boolean ok = super.resultSet_next(chain, resultSet);
        if (!ok || resultSet.getCursorIndex() != 0) { //no more rows or not first row
            return ok;
        }
        try {
            // Only this exact lowercase text is skipped as a health check; "SELECT 1" would still
            // be recorded.
            if ("select 1".equals(resultSet.getSql())) {
                return ok;
            }
            if (!AsyncAuditLog.isDbEnabled()) {
                return ok;
            }

            // The result set is matched to the latest tranInfo entry recorded for its own statement.
            List<SqlInfo> list = thAuditInfo.get().tranInfo;
            if (list == null || list.size() == 0) {
                return ok;
            }
            // A miss happens when the statement's entry was never added, e.g. beyond MAX_SQL or a
            // health check, and then nothing is recorded.
            SqlInfo info = findSqlInfo(list, resultSet);
            if (info == null) {
                return ok;
            }
            // Replaces whatever response field the execute hook stored, which for queries is
            // empty; resultSet_close later prefixes the row count.
            info.resParams = "data:" + curRowData(resultSet);
        } catch (Exception e) {
            log.error("next result exception");
        }
        return ok;
    }

    /**
     * Scans newest first and compares statement identity, so a statement executed twice matches
     * its latest entry.
     */
    private SqlInfo findSqlInfo(List<SqlInfo> list, ResultSetProxy resultSet) {
        StatementProxy stmt = resultSet.getStatementProxy();
        for (int i = list.size() - 1; i >= 0; i--) {
            if (list.get(i).statement == stmt) {
                return list.get(i);
            }
        }
        return null;
    }

    /**
     * Renders the current row as comma-separated values; timestamps are read via getTimestamp,
     * large and binary columns become placeholders without their content being read, and each
     * value is escaped with LogConfig.dbLogMaxChars. E.g. an INT 7 and a BLOB give 7 and <BLOB>
     * joined by a comma.
     */
    String curRowData(ResultSetProxy resultSet) throws SQLException {
        StringBuilder buf = new StringBuilder();
        ResultSetMetaData meta = resultSet.getMetaData();
        int size = meta.getColumnCount();
        for (int i=0; i<size; i++) {
            if (i != 0) {
                buf.append(",");
            }
            // JDBC column indices are 1-based while the loop counts from 0.
            int columnIndex = i+1;
            Object value;

            int type = meta.getColumnType(columnIndex);
            if (type == Types.TIMESTAMP) {
                value = resultSet.getTimestamp(columnIndex);
            } else if (type == Types.BLOB) {
                value = "<BLOB>";
            } else if (type == Types.CLOB) {
                value = "<CLOB>";
            } else if (type == Types.NCLOB) {
                value = "<NCLOB>";
            } else if (type == Types.BINARY) {
                value = "<BINARY>";
            } else {
                value = resultSet.getObject(columnIndex);
            }

            buf.append(AsyncAuditLog.toTextAndEscape(value, LogConfig.dbLogMaxChars));
        }
        return buf.toString();
    }

    /**
     * Closes first, then prefixes the fetched row count to the entry of the result set's
     * statement; failures are logged and not thrown.
     */
    @Override
    public void resultSet_close(FilterChain chain, ResultSetProxy resultSet) throws SQLException {
        if (!isLevelOne()) {
            super.resultSet_close(chain, resultSet);
            return;
        }
        super.resultSet_close(chain, resultSet);

        try {
            if ("select 1".equals(resultSet.getSql())) {
                return;
            }
            if (!AsyncAuditLog.isDbEnabled()) {
                return;
            }
            String rc = String.valueOf(resultSet.getFetchRowCount());

            List<SqlInfo> list = thAuditInfo.get().tranInfo;
            if (list.size() == 0) {
                return;
            }
            SqlInfo info = findSqlInfo(list, resultSet);
            if (info == null) {
                return;
            }
            // The close time replaces the execute-end time, so the duration computed in
            // finalLogInternal covers fetching rows as well.
            info.stopMicros = AsyncAuditLog.nowTs(null, 0L);

            // E.g. 5 rows fetched with resParams "data:1,abc" gives "rowCount:5^data:1,abc"; with
            // an empty field it is just "rowCount:5".
            if (info.resParams.isEmpty()) {
                info.resParams = "rowCount:"+rc;
            }else{
                info.resParams = "rowCount:" + rc + "^"+info.resParams;
            }
        }catch (Exception e){
            log.error("close result set exception", e);
        }
    }
    /**
     * Any exception from reporting is logged and dropped, so the close or release outcome seen by
     * the caller depends only on the delegate.
     */
    private void finalLog(TraceContext ctx, Span span) {
        try {
            finalLogInternal(ctx, span);
        } catch (Exception e) {
            log.error("finalLogInternal exception", e);
        }
    }
    /**
     * Runs once per transaction at depth one, after the span has stopped and before the thread
     * state is removed.
     */
    private void finalLogInternal(TraceContext ctx, Span span) {
        RpcMeta.Trace trace = ctx.getTrace();
        String traceId = trace.getTraceId();
        // Used in every line when no entries were recorded; otherwise the first entry's host and
        // port apply to all lines.
        String connId = "0.0.0.0:0:0";

        List<SqlInfo> list = thAuditInfo.get().tranInfo;
        if (list.size() > 0) {
            // The first entry's start and the last entry's stop are widened to the transaction
            // span, e.g. span start 1000 with 5000 used gives last.stopMicros 6000; with one entry
            // that entry covers the whole span.
            SqlInfo first = list.get(0);
            connId = first.connId;
            first.startMicros = span.getStartMicros();
            SqlInfo last = list.get(list.size() -1);
            last.stopMicros = span.getStartMicros() + span.getTimeUsedMicros();
        }
        boolean logEnabled = AsyncAuditLog.isDbEnabled();
        // Every entry is reported and checked for slowness even when DB audit logging is off; only
        // the audit line itself depends on logEnabled.
        for (SqlInfo info : list) {
            long duration = info.stopMicros - info.startMicros;

            long responseTimeMicros = AsyncAuditLog.nowTs(ctx, info.stopMicros);

            info.vc.setTimeUsedMicros(duration).setResponseTimeMicros(responseTimeMicros);
            info.vc.setStressAndAtp(ctx.getTrace());
            ReportUtils.report(info.vc);

            int retCode = info.vc.getRetCode();

            // slowSqlMillis is in milliseconds and duration in microseconds, e.g. a 200 ms setting
            // becomes 200000.
            if (duration >= SlowConfig.slowSqlMillis*1000L) {
                log.warn("slow sql:" + AsyncAuditLog.escapeText(info.sql) + ", ts=" + duration + ", traceId=" + traceId);
            }

            // Fixed 250 ms threshold for a LONG_SQL event on the transaction span, independent of
            // the slow-SQL setting.
            if (duration >= 250000) {
                span.logEvent("DB", "LONG_SQL", retCode==0?"SUCCESS":"ERROR", info.sql+"#####"+duration + "us");
            }

            if (!logEnabled) {
                continue;
            }

            String serviceNameMsgName = "DB." + info.vc.getMsgName();
            int serviceId = info.vc.getServiceId();
            int msgId = info.vc.getMsgId();
            StringBuilder extraInfo = new StringBuilder();

            extraInfo.append("db:").append(info.dbName);

            // The transaction span id is added only when the transaction recorded more than one
            // entry, so single statements carry no trans marker.
            if (list.size() > 1) {
                if (extraInfo.length() > 0) {
                    extraInfo.append("^");
                }
                extraInfo.append("trans:").append(span.getSpanId());
            }

            if (EnvDyeing.isEnabled("db")) {
                if (extraInfo.length() > 0) {
                    extraInfo.append("^");
                }
                extraInfo.append("dyeing:").append(EnvDyeing.getDyeing());
            }
            AsyncAuditLog.appendStressDyeing(ctx, extraInfo);
            AsyncAuditLog.appendMockSource(ctx, extraInfo);
            AsyncAuditLog.appendAtpId(ctx, extraInfo);
            AsyncAuditLog.appendRetry(ctx, extraInfo);

            String timestamp = AsyncAuditLog.now(ctx, info.stopMicros);

            // Fields are joined by a comma and three spaces in this fixed order; the count and
            // order must stay stable for whatever reads these lines.
            StringBuilder b = new StringBuilder();

            b.append(timestamp).append(",   ");
            b.append(connId).append(",   ");
            b.append(info.sequence).append(",   ");
            b.append(traceId).append(",   ");
            b.append(info.span.getSpanId()).append(",   ");
            b.append(serviceId).append(",   ");
            b.append(msgId).append(",   ");
            b.append(serviceNameMsgName).append(",   ");
            b.append(retCode).append(",   ");
            b.append(duration).append(",   ");
            b.append(info.reqParams).append(",   ");
            b.append(info.resParams).append(",   ");
            b.append(extraInfo);

            AsyncAuditLog.logDb(b.toString());
        }
    }

    /**
     * Returns an empty count when the first result is a result set; otherwise the driver's update
     * count, as text.
     */
    String getRowCount(boolean firstResult, StatementProxy statement) throws SQLException {
        if (firstResult) {
            return "";
        }
        return String.valueOf(statement.getUpdateCount());
    }

    /**
     * Null yields an empty count so the response field stays empty.
     */
    String rowCountsToStr(int[] rowCounts) {
        if (rowCounts == null) {
            return "";
        }
        return String.valueOf(rowCounts.length);
    }

    /**
     * Builds the service mapping for one statement and stamps it on the child span. The held
     * message name is used unless it is null or starts with "jdbc_", in which case one is derived
     * from the SQL and its first table.
     */
    private VirtualServiceClosure genVirtualServiceClosure(Span span, String sql, SQLException throwable) {
        String ftn = DbDyeing.findFirstTable(sql);
        span.setData(ftn);

        String msgName = DbMsgNameHolder.msgName.get();

        if (msgName == null || msgName.startsWith("jdbc_")) {
            msgName = parseMsgName(sql, msgName, ftn);
        }

        VirtualServiceClosure vc = VirtualServiceMapping.mapping("db", msgName, throwable);
        span.setServiceIdMsgId(vc.getServiceId(), vc.getMsgId());
        span.changeAction(vc.getMsgName());
        return vc;
    }


    /**
     * Any exception while building the entry is logged and dropped so it never replaces the
     * statement's own result or error.
     */
    private void log(VirtualServiceClosure vc, Span span, StatementProxy statement, String sql, String rc, SQLException throwable) {
        try {
            logInternal(vc, span, statement, sql, rc, throwable);
        } catch (Exception e) {
            log.error("logInternal exception", e);
        }
    }
    /**
     * One recorded statement; reqParams and resParams hold the escaped text written to the audit
     * line, and statement links later result-set hooks to this entry.
     */
    static class SqlInfo {
        String sql;
        long startMicros;
        long stopMicros;
        int sequence;
        Span span;

        String msgName;
        String dbName;
        Throwable e;
        String reqParams;
        String resParams;
        String connId;
        StatementProxy statement;

        VirtualServiceClosure vc;
    }
    /**
     * Callers stop the child span first, so the times copied below are final.
     */
    private void logInternal(VirtualServiceClosure vc, Span span, StatementProxy statement, String sql, String rc, SQLException throwable) {

        if ("select 1".equals(sql)) { //这是健康检查
            return;
        }
        SqlInfo sqlInfo = new SqlInfo();
        sqlInfo.sql = sql;

        sqlInfo.startMicros = span.getStartMicros();
        sqlInfo.stopMicros = span.getStartMicros() + span.getTimeUsedMicros();

        // seq is shared by every thread using this filter instance. When incrementAndGet returns
        // 10000000 that value is still used and the counter resets to 0, so the next is 1; the
        // compareAndSet resets only if no other thread has incremented meanwhile, and otherwise
        // the next caller at or over the limit resets it.
        int sequence = seq.incrementAndGet();
        if (sequence >= 10000000) { //7个数字，1千万
            seq.compareAndSet(sequence, 0);
        }
        sqlInfo.sequence = sequence;

        sqlInfo.span = span;

        sqlInfo.msgName = vc.getMsgName();
        sqlInfo.dbName = genDbName(statement);
        sqlInfo.e = throwable;
        sqlInfo.reqParams = genReqParams(statement, sql);
        sqlInfo.resParams = genResParams(statement, sql, rc, throwable);
        sqlInfo.vc = vc;
        sqlInfo.statement = statement;

        List<SqlInfo> list = thAuditInfo.get().tranInfo;

        // Only the first entry gets a connection id; finalLogInternal uses that one for every line
        // of the transaction.
        if (list.size() == 0) {
            //第一次设置
            sqlInfo.connId = genConnId(statement);
        }
        if (list.size() < MAX_SQL) {
            list.add(sqlInfo);
        }
    }

    /**
     * Host and port are taken from the raw driver connection beneath the proxy.
     */
    String genConnId(StatementProxy statement) {
        Connection conn = statement.getConnectionProxy().getRawObject();
        return DbInstrument.getHostPort(conn);
    }

    String genDbName(StatementProxy statement) {
        Connection conn = statement.getConnectionProxy().getRawObject();
        return DbInstrument.getDatabase(conn);
    }
    /**
     * The SQL with its bound parameters rendered by formatSql is escaped with
     * LogConfig.dbLogMaxChars and prefixed with "sql:".
     */
    String genReqParams(StatementProxy statement, String sql) {
        String s = AsyncAuditLog.escapeText(formatSql(statement, sql), LogConfig.dbLogMaxChars);
        return "sql:" + s;
    }

    /**
     * On error the field is "sqlCode:<code>^exception:<message>", e.g. code 1062 gives
     * "sqlCode:1062^exception:..."; an empty count returns empty so the result-set hooks can fill
     * it later.
     */
    String genResParams(StatementProxy statement, String sql, String rc, SQLException throwable) {
        if (throwable != null) {
            String s = AsyncAuditLog.escapeText(throwable.getMessage());
            return "sqlCode:" + throwable.getErrorCode() + "^exception:" + s;
        }

        try {
            if (rc.isEmpty()) {
                return "";
            }
            return "rowCount:" + rc;
        }catch (Exception e){
            return "exception:"+ AsyncAuditLog.escapeText(e.getMessage());
        }
    }

    /**
     * Takes the first space-delimited token, cut to 7 characters and lowercased, e.g. "SELECT\n*
     * FROM t" gives token "SELECT\n*", cut to "SELECT\n", then "select" after trimming.
     */
    String parseAction(String sql) {
        sql = sql.trim();
        int p = sql.indexOf(" ");
        String action = p>=0?sql.substring(0, p):sql;
        if (action.length() > 7) {
            action = action.substring(0, 7);
        }
        return action.toLowerCase().trim();
    }


    /**
     * Uses the first 40 characters of the SQL, lowercased with every non-alphanumeric character
     * made "_", after the table from undyeingTable, e.g. "select * from t" gives
     * "<table>.select___from_t".
     */
    String parseMsgName(String sql, String oldMsgName, String ftn) {
        String tableName = DbDyeing.undyeingTable(ftn);
        String msgNameSql = sql.length() >= 40 ? sql.substring(0, 40) : sql;
        msgNameSql = msgNameSql.toLowerCase().replaceAll("[^a-z0-9]", "_");
        return tableName + "." + msgNameSql;
    }
    private AtomicInteger seq = new AtomicInteger(0);

    private final static SQLUtils.FormatOption DEFAULT_FORMAT_OPTION = new SQLUtils.FormatOption(true, true);

    /**
     * Collects the bound parameter values in index order, with null for unset slots, and has
     * SQLUtils.format render the SQL for the data source's db type with those values.
     */
    private String formatSql(StatementProxy statement, String sql) {
        int parametersSize = statement.getParametersSize();
        List<Object> parameters = new ArrayList<Object>(parametersSize);
        for (int i = 0; i < parametersSize; ++i) {
            JdbcParameter jdbcParam = statement.getParameter(i);
            parameters.add(jdbcParam != null ? jdbcParam.getValue() : null);
        }
        String dbType = statement.getConnectionProxy().getDirectDataSource().getDbType();
        return SQLUtils.format(sql, dbType, parameters, DEFAULT_FORMAT_OPTION);
    }
}
