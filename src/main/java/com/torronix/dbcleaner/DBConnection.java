/*
 * Wraps two PostgreSQL connections to the same database: c, with autocommit off, for queries and
 * deletes, and cVacuum, left in autocommit, for VACUUM FULL, which PostgreSQL refuses inside a
 * transaction block. Callers list table names from the templates table, count rows, delete expired
 * non-anomalous rows per table and commit through commit(). truncateDatabase drops every listed
 * table and empties the bookkeeping tables. Each instance opens its own connections, so separate
 * threads can each own one.
 */
package com.torronix.dbcleaner;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;
import java.util.Random;

public class DBConnection {

    /**
     * Transactional connection: every statement here except the vacuum runs on it and stays
     * pending until a commit.
     */
    public Connection     c = null;

    /**
     * Separate autocommit connection, needed because VACUUM cannot run inside the transaction that
     * c keeps open.
     */
    public Connection cVacuum = null;

    private static String ENTITY_TABLE_NAME      = "analized_units";
    private static String TIME_WINDOW_TABLE_NAME = "time_windows";
    private static String TEMPLATE_TABLE_NAME    = "templates";

    public Boolean connected = false;

    public String dbName;

    private boolean debug;

    private Random rand = new Random();

    /**
     * False means one-shot mode, in which deleteRecordsNormal vacuums after every delete.
     */
    private Boolean continuous;

    public DBConnection(String address, String dbName, String user, String password, boolean debug, boolean cont)
    throws SQLException {
        try {
            Class.forName("org.postgresql.Driver");
            String url = String.format("jdbc:postgresql://%s/%s", address, dbName);
            c = DriverManager.getConnection(url, user, password);
            c.setAutoCommit(false);

            cVacuum = DriverManager.getConnection(url, user, password);

            connected = true;
            this.dbName = dbName;

            this.debug = debug;

            this.continuous = cont;
        }
        catch (Exception e) {
            // Any failure, including a missing driver class, is printed and replaced by a generic
            // SQLException that does not carry the original cause.
            System.err.println(e.getClass().getName() + ": " + e.getMessage());
            throw new SQLException("Couldn't connect to DB");
        }
    }

    /**
     * Returns pg_database_size for dbName, in bytes. It throws if no row matches that name.
     */
    public Long getDatabaseSize() throws SQLException {
        String          sql               = "SELECT t1.datname AS db_name, pg_database_size(t1.datname) as db_size FROM pg_database t1 " +
                "WHERE t1.datname = ?";
        PreparedStatement preparedStatement = c.prepareStatement(sql);
        preparedStatement.setString(1, dbName);
        ResultSet       rs                = preparedStatement.executeQuery();
        if (rs.next()) {
            return rs.getLong("db_size");
        }
        throw new SQLException("Couldn't get database size.");
    }

    /**
     * Returns the table_name values of templates in result order. Duplicates are kept, and an
     * empty table gives an empty list.
     */
    public List<String> getTableNames() throws SQLException {
        List<String> templates = new ArrayList<>();

        String          sql               = "SELECT table_name FROM templates;";
        try (PreparedStatement preparedStatement = c.prepareStatement(sql)) {
            ResultSet       rs                = preparedStatement.executeQuery();
            while (rs.next()) {
                templates.add(rs.getString("table_name"));
            }
        }

        return templates;
    }

    public Integer getTableCount(String tableName) throws SQLException {

        // The name is concatenated into the SQL, so it must be a usable identifier exactly as
        // stored.
        String          sql               = "SELECT COUNT(*) as count FROM " + tableName;
        try (PreparedStatement preparedStatement = c.prepareStatement(sql)) {
            ResultSet       rs                = preparedStatement.executeQuery();
            if (rs.next()) {

                return rs.getInt("count");
            }
        }
        throw new SQLException("Couldn't get table count.");
    }

    /**
     * Deletes the rows of tableName whose time window is not anomalous and ended before
     * maxEndTime, matched through time_window_id, and returns the number of rows deleted.
     */
    public Integer deleteRecordsNormal( String tableName, long maxEndTime) throws SQLException {
        try {
            String          sql               = "DELETE FROM " + tableName + " USING time_windows WHERE time_window_id=time_windows.id "
                    + " AND (time_windows.anomalous = false) AND (time_windows.end_time < ?)";
            Integer         rowsAffected;
            try (PreparedStatement preparedStatement = c.prepareStatement(sql)) {
                preparedStatement.setLong(1, maxEndTime);
                rowsAffected = preparedStatement.executeUpdate();
            }

            // Vacuum occasionally at random, after very large deletes, or always in one-shot mode
            if (rand.nextInt(500) == 70 || rowsAffected > 10000000 || !continuous) {
                // nextInt(500) equals 70 with probability 1/500, so in continuous mode small
                // deletes vacuum only rarely.
                sql = "vacuum full " + tableName;

                try (PreparedStatement preparedStatement = cVacuum.prepareStatement(sql)) {
                    // The delete must be committed first: its open transaction on c holds a lock
                    // on the table that VACUUM FULL on cVacuum would wait on forever from this
                    // same thread.
                    c.commit();
                    preparedStatement.executeUpdate();
                }
                if (debug) {
                    System.err.println("Vacuumed " + tableName);
                }
            }

            return rowsAffected;
        }
        catch (SQLException e) {
            // The delete's transaction on c is rolled back before the exception is rethrown to the
            // caller; cVacuum is in autocommit and has nothing to roll back.
            c.rollback();
            throw e;
        }

    }

    public void commit() throws SQLException {
        c.commit();
    }


    /**
     * Sums n_live_tup over user tables, which gives statistics estimates rather than exact row
     * counts.
     */
    public Integer getDatabaseCount() throws SQLException {

        String          sql               = "SELECT SUM(n_live_tup) as sum  FROM pg_stat_user_tables ";
        PreparedStatement preparedStatement = c.prepareStatement(sql);
        ResultSet       rs                = preparedStatement.executeQuery();
        if (rs.next()) {
            return rs.getInt("sum");
        }
        throw new SQLException("Couldn't get database count.");
    }


    /**
     * Drops each table named in templates, then empties templates, analized_units and
     * time_windows. Any failure rolls back and rethrows.
     */
    public void truncateDatabase() throws SQLException {

        try {

            String sql = "SELECT table_name FROM " + TEMPLATE_TABLE_NAME;
            PreparedStatement preparedStatement = c.prepareStatement(sql);
            ResultSet rs                = preparedStatement.executeQuery();
            while (rs.next()) {
                // Quotes are turned into spaces and trimmed, so a stored name "t1" (with quotes)
                // becomes t1.
                String tableName = rs.getString("table_name").replace('"', ' ').trim();
                String sqlDelete = "DROP TABLE " + tableName;
                PreparedStatement deleteStatement = c.prepareStatement(sqlDelete);
                deleteStatement.executeUpdate();
                // Committing after each drop keeps earlier drops if a later one fails, so the
                // rollback below undoes only the current step.
                c.commit();
            }

            // CASCADE also truncates tables whose foreign keys reference these, and RESTART
            // IDENTITY resets their sequences to their start values.
            PreparedStatement truncStatement = c.prepareStatement("TRUNCATE " + TEMPLATE_TABLE_NAME + " RESTART IDENTITY CASCADE");
            truncStatement.executeUpdate();
            truncStatement = c.prepareStatement("TRUNCATE " + ENTITY_TABLE_NAME + " RESTART IDENTITY CASCADE");
            truncStatement.executeUpdate();
            truncStatement = c.prepareStatement("TRUNCATE " + TIME_WINDOW_TABLE_NAME + " RESTART IDENTITY CASCADE");
            truncStatement.executeUpdate();

            c.commit();
        }
        catch (Exception e) {
            c.rollback();
            e.printStackTrace();
            throw e;
        }

    }

}
