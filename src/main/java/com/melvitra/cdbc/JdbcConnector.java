package com.melvitra.cdbc;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.sql.Connection;
import java.sql.DatabaseMetaData;
import java.sql.DriverManager;
import java.sql.JDBCType;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.TreeMap;

import com.melvitra.serialize.CurlSerializer;

/**
 * Does the database work of CdbcServlet over JDBC, on the server whose settings
 * cdbc.properties holds. Each method opens its own connection and closes it before it returns.
 */
public class JdbcConnector {

  /** true: the answers are XML; false: they are escaped for the HTML debug page. */
  public boolean isXml = false;

  /**
   * Read once per connector; every connection takes its url, user and password from here under the
   * "dbServer." prefix.
   */
  private final Properties settings = new Properties();
  private final String dbServer;

  public JdbcConnector(String dbServer) throws CdbcException {
    try (InputStream in = JdbcConnector.class.getResourceAsStream("/cdbc.properties")) {
      settings.load(in);
    } catch (IOException e) {
      throw new CdbcException("Cannot read cdbc.properties", e);
    }
    // Only the url is checked, so an unknown server name fails here rather than at the first
    // connect().
    if (settings.getProperty(dbServer + ".url") == null) {
      throw new CdbcException("No settings for database server '" + dbServer + "'");
    }
    this.dbServer = dbServer;
  }

  /**
   * Each call opens a new connection, and every caller closes it in try-with-resources before
   * returning.
   */
  private Connection connect() throws SQLException {
    return DriverManager.getConnection(settings.getProperty(dbServer + ".url"),
            settings.getProperty(dbServer + ".user"), settings.getProperty(dbServer + ".password"));
  }

  /**
   * Returns the server's default schema, null where it has none.
   */
  public String getDefaultSchema(String dbServer) {
    // Looks up the server named by the argument, not the one this connector was made for.
    return settings.getProperty(dbServer + ".schema");
  }

  /**
   * Returns the commit mode of the connections this connector opens.
   */
  public String getTransactionControl() throws CdbcException {
    try (Connection conn = connect()) {
      // The test page shows this value as "transaction-control: auto-commit".
      return conn.getAutoCommit() ? "auto-commit" : "manual-commit";
    } catch (SQLException e) {
      throw new CdbcException(e.getMessage(), e);
    }
  }

  public String getDBInfo(String catalog, String schema) {
    try (Connection conn = connect()) {
      DatabaseMetaData meta = conn.getMetaData();
      StringBuilder sb = new StringBuilder("<DBINFO" + attr("product", meta.getDatabaseProductName())
              + attr("version", meta.getDatabaseProductVersion()) + ">");
      // "%" matches every table name; only tables and views are listed.
      try (ResultSet rs = meta.getTables(catalog(conn, catalog), schema, "%",
              new String[] {"TABLE", "VIEW"})) {
        while (rs.next()) {
          sb.append("<TABLE" + attr("name", rs.getString("TABLE_NAME"))
                  + attr("type", rs.getString("TABLE_TYPE")) + "/>");
        }
      }
      return answer(sb.append("</DBINFO>").toString());
    } catch (SQLException e) {
      return error(e);
    }
  }

  public String getColumnsInfo(String catalog, String schema, String table) {
    try (Connection conn = connect();
         ResultSet rs = conn.getMetaData().getColumns(catalog(conn, catalog), schema, table, "%")) {
      StringBuilder sb = new StringBuilder("<COLUMNS" + attr("table", table) + ">");
      while (rs.next()) {
        sb.append("<COLUMN" + attr("name", rs.getString("COLUMN_NAME"))
                + attr("type", JDBCType.valueOf(rs.getInt("DATA_TYPE")).getName())
                + attr("type-name", rs.getString("TYPE_NAME")) + attr("size", rs.getString("COLUMN_SIZE"))
                + attr("nullable", String.valueOf(rs.getInt("NULLABLE") != DatabaseMetaData.columnNoNulls))
                + "/>");
      }
      return answer(sb.append("</COLUMNS>").toString());
    } catch (SQLException e) {
      return error(e);
    }
  }

  public String getDBKeyInfo(String catalog, String schema, String table) {
    try (Connection conn = connect()) {
      return answer(keys(conn, catalog, schema, table));
    } catch (SQLException e) {
      return error(e);
    }
  }

  /**
   * Returns the KEYS element: the table's primary-key columns in key order.
   */
  private String keys(Connection conn, String catalog, String schema, String table) throws SQLException {
    // getPrimaryKeys rows come ordered by column name, so they are re-sorted by KEY_SEQ. For a key
    // (region, id), "id" sorts first by name, but region is seq 1 and id is seq 2.
    TreeMap<Integer, String> columns = new TreeMap<Integer, String>();
    try (ResultSet rs = conn.getMetaData().getPrimaryKeys(catalog(conn, catalog), schema, table)) {
      while (rs.next()) {
        columns.put(rs.getInt("KEY_SEQ"), rs.getString("COLUMN_NAME"));
      }
    }
    StringBuilder sb = new StringBuilder("<KEYS" + attr("table", table) + ">");
    for (Map.Entry<Integer, String> key : columns.entrySet()) {
      sb.append("<KEY" + attr("column", key.getValue()) + attr("seq", key.getKey().toString()) + "/>");
    }
    return sb.append("</KEYS>").toString();
  }

  public String getTableData(String catalog, String schema, String table, boolean update,
          int first, int count, boolean total) {
    try (Connection conn = connect()) {
      // The table name is qualified in the SELECT itself, so use() is not needed here.
      return answer(data(conn, catalog, schema, tableQuery(conn, catalog, schema, table),
              update, first, count, total));
    } catch (SQLException e) {
      return error(e);
    }
  }

  /**
   * Runs the query, or the statement of doUpdate and doExec, in the catalog and schema given.
   */
  public String getQueryData(String catalog, String schema, String query, boolean update,
          int first, int count, boolean total) {
    try (Connection conn = connect()) {
      // Must run before the statement, so that unqualified names in the query resolve in this
      // catalog and schema.
      use(conn, catalog, schema);
      return answer(data(conn, catalog, schema, query, update, first, count, total));
    } catch (SQLException e) {
      return error(e);
    }
  }

  public void serializeTableData(OutputStream out, String catalog, String schema, String table,
          int first, int count) throws IOException, CdbcException {
    try (Connection conn = connect()) {
      serialize(out, conn, tableQuery(conn, catalog, schema, table), first, count);
    } catch (SQLException e) {
      throw new CdbcException(e.getMessage(), e);
    }
  }

  public void serializeQueryData(OutputStream out, String catalog, String schema, String query,
          int first, int count) throws IOException, CdbcException {
    try (Connection conn = connect()) {
      use(conn, catalog, schema);
      serialize(out, conn, query, first, count);
    } catch (SQLException e) {
      throw new CdbcException(e.getMessage(), e);
    }
  }

  /**
   * Returns the DATA element of the rows that sql gives, or the UPDATE element of its update count.
   */
  private String data(Connection conn, String catalog, String schema, String sql, boolean update,
          int first, int count, boolean total) throws SQLException {
    try (Statement stmt = conn.createStatement()) {
      // execute gives false when the statement yields an update count rather than rows; doUpdate
      // and doExec both take this path.
      if (!stmt.execute(sql)) {
        return "<UPDATE" + attr("count", String.valueOf(stmt.getUpdateCount())) + "/>";
      }
      try (ResultSet rs = stmt.getResultSet()) {
        ResultSetMetaData rsmd = rs.getMetaData();
        List<Object[]> rows = new ArrayList<Object[]>();
        // strings is true, so every value is a String or null, which the cast below relies on.
        int read = readRows(rs, first, count, total, true, rows);
        // A first of -1 is reported as 0, the index readRows actually started from.
        StringBuilder sb = new StringBuilder("<DATA" + attr("first", String.valueOf(Math.max(first, 0)))
                + attr("count", String.valueOf(rows.size()))
                + (total ? attr("total", String.valueOf(read)) : "") + ">");
        for (int i = 1; i <= rsmd.getColumnCount(); i++) {
          sb.append("<COLUMN" + attr("name", rsmd.getColumnLabel(i))
                  + attr("type", JDBCType.valueOf(rsmd.getColumnType(i)).getName()) + "/>");
        }
        // the keys of the table that the first column comes from, where the driver names one
        String keyTable = rsmd.getTableName(1);
        // The driver gives "" when it cannot name the source table; keys are looked up only for
        // update requests.
        if (update && !keyTable.isEmpty()) {
          String keyCatalog = rsmd.getCatalogName(1);
          String keySchema = rsmd.getSchemaName(1);
          // An empty catalog or schema from the driver falls back to the ones the request gave.
          sb.append(keys(conn, keyCatalog.isEmpty() ? catalog : keyCatalog,
                  keySchema.isEmpty() ? schema : keySchema, keyTable));
        }
        for (Object[] row : rows) {
          sb.append("<ROW>");
          for (Object value : row) {
            // NULL and the empty string stay distinct: NULL becomes <V null="true"/>, and ""
            // becomes <V></V>.
            sb.append(value == null ? "<V null=\"true\"/>"
                    : "<V>" + CdbcServlet.escapeMarkup((String) value) + "</V>");
          }
          sb.append("</ROW>");
        }
        return sb.append("</DATA>").toString();
      }
    }
  }

  /**
   * Writes the column names and the rows that sql gives through CurlSerializer.
   */
  private void serialize(OutputStream out, Connection conn, String sql, int first, int count)
          throws SQLException, IOException {
    // executeQuery requires the statement to yield rows.
    try (Statement stmt = conn.createStatement(); ResultSet rs = stmt.executeQuery(sql)) {
      ResultSetMetaData rsmd = rs.getMetaData();
      String[] names = new String[rsmd.getColumnCount()];
      for (int i = 0; i < names.length; i++) {
        names[i] = rsmd.getColumnLabel(i + 1);
      }
      ArrayList<Object> data = new ArrayList<Object>();
      // The first element is the column-name array; the rows follow it.
      data.add(names);
      // With strings false, values keep their class where CurlSerializer writes it. A DECIMAL such
      // as 1.50 goes as the String "1.50".
      readRows(rs, first, count, false, false, data);
      CurlSerializer serializer = new CurlSerializer(out);
      serializer.write(data);
      serializer.close();
    }
  }

  /**
   * Adds the rows from index first (0-based; -1 means 0) on, at most count of them (-1: all the
   * rest), to rows, each an Object[] of its values: strings, or else values of the classes that
   * CurlSerializer writes, other values as their string. Returns the number of rows read: all of
   * the result when total is true.
   */
  private static int readRows(ResultSet rs, int first, int count, boolean total, boolean strings,
          List<? super Object[]> rows) throws SQLException {
    int columns = rs.getMetaData().getColumnCount();
    // Example: first=1 and count=1 give start 1 and end 2. Rows 0 and 1 are read and only row 1 is
    // kept. With total set, reading goes on to the last row, and 3 rows give 3.
    int start = Math.max(first, 0);
    int end = (count < 0) ? Integer.MAX_VALUE : start + count;
    int read = 0;
    // read < end is tested before rs.next(), so without total no row past the page is fetched.
    while ((total || read < end) && rs.next()) {
      if (read >= start && read < end) {
        Object[] row = new Object[columns];
        for (int i = 0; i < columns; i++) {
          Object value = strings ? rs.getString(i + 1) : rs.getObject(i + 1);
          // java.sql.Date, Time and Timestamp extend java.util.Date, so they pass through
          // unchanged.
          boolean written = value == null || value instanceof String || value instanceof Integer
                  || value instanceof Long || value instanceof Short || value instanceof Byte
                  || value instanceof Float || value instanceof Double || value instanceof Boolean
                  || value instanceof byte[] || value instanceof Date;
          row[i] = written ? value : value.toString();
        }
        rows.add(row);
      }
      read++;
    }
    return read;
  }

  /**
   * Sets the catalog and schema the statements run in, where they are given.
   */
  private static void use(Connection conn, String catalog, String schema) throws SQLException {
    if (catalog != null) {
      conn.setCatalog(catalog);
    }
    if (schema != null) {
      conn.setSchema(schema);
    }
  }

  /**
   * Returns the SELECT of all the table's rows, its name qualified by catalog and schema where
   * the driver takes them in statements, each name in the driver's identifier quotes.
   */
  private static String tableQuery(Connection conn, String catalog, String schema, String table)
          throws SQLException {
    DatabaseMetaData meta = conn.getMetaData();
    // JDBC gives a single space when the driver does not quote identifiers; trimming it leaves the
    // names unquoted.
    String quote = meta.getIdentifierQuoteString().trim();
    String name = quote + table + quote;
    // The schema is prefixed first and the catalog around it. Example: catalog c, schema s, table
    // t, quote " and separator "." give "c"."s"."t".
    if (schema != null && meta.supportsSchemasInDataManipulation()) {
      name = quote + schema + quote + "." + name;
    }
    if (catalog != null && meta.supportsCatalogsInDataManipulation()) {
      name = quote + catalog + quote + meta.getCatalogSeparator() + name;
    }
    return "SELECT * FROM " + name;
  }

  /**
   * The catalog asked for, or the connection's own.
   */
  private static String catalog(Connection conn, String catalog) throws SQLException {
    return (catalog != null) ? catalog : conn.getCatalog();
  }

  private static String attr(String name, String value) {
    return " " + name + "=\"" + CdbcServlet.escapeMarkup(value) + "\"";
  }

  /**
   * The answer as it is for XML, markup-escaped for the HTML page's PRE.
   */
  private String answer(String xml) {
    // On the HTML page the whole answer is escaped once more, so text already escaped inside it
    // shows escaped twice.
    return isXml ? xml : CdbcServlet.escapeMarkup(xml);
  }

  private String error(SQLException e) {
    // The message is escaped as element text before answer() escapes the whole answer again for
    // the page.
    return answer("<ERROR>" + CdbcServlet.escapeMarkup(e.getMessage()) + "</ERROR>");
  }
}
