/*
 * Starts one embedded Jetty server for the whole class and drives the servlet through real HTTP
 * requests, comparing the exact XML or bytes it answers. startJetty must run first: it sets the
 * port that send builds every URL from, and it creates the PostgreSQL copy of cdbc_test once, with
 * only the key columns. createTable then rebuilds the default database's cdbc_test before each
 * test, so every test starts from the same three rows whatever earlier tests changed. Most
 * requests put XML first, which gives raw XML instead of the escaped HTML page.
 */
package com.melvitra.cdbc;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.Arrays;
import java.util.zip.GZIPInputStream;

import org.eclipse.jetty.plus.jndi.EnvEntry;
import org.eclipse.jetty.server.Server;
import org.eclipse.jetty.server.ServerConnector;
import org.eclipse.jetty.server.handler.ContextHandlerCollection;
import org.eclipse.jetty.webapp.Configuration;
import org.eclipse.jetty.webapp.WebAppContext;
import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * Sends requests to CdbcServlet, served from src/main/webapp in Jetty as mvn jetty:run serves it:
 * at / on MariaDB as web.xml says, at /pg with cdbc/database set to postgresql.
 */
public class CdbcServletTest {

  private static Server server;
  /**
   * Read back from the connector after start, because the server is created on port 0, which lets
   * the system pick any free port.
   */
  private static int port;

  /**
   * Ends in & so the next parameter can follow it directly.
   */
  private static final String XML = "respond-with=text/xml&";
  /**
   * The COLUMN elements that every full-row DATA answer on cdbc_test starts with, in the table's
   * column order.
   */
  private static final String DATA_COLUMNS = "<COLUMN name=\"id\" type=\"INTEGER\"/>"
          + "<COLUMN name=\"region\" type=\"VARCHAR\"/><COLUMN name=\"name\" type=\"VARCHAR\"/>"
          + "<COLUMN name=\"price\" type=\"DECIMAL\"/>";
  /**
   * Keys come in KEY_SEQ order, region before id as in PRIMARY KEY (region, id), not in column
   * order.
   */
  private static final String KEYS =
          "<KEYS table=\"cdbc_test\"><KEY column=\"region\" seq=\"1\"/><KEY column=\"id\" seq=\"2\"/></KEYS>";

  @BeforeClass
  public static void startJetty() throws Exception {
    server = new Server(0);
    // Adds the JNDI configurations after FragmentConfiguration so that the web apps can read
    // environment entries such as the one bound below.
    Configuration.ClassList.setServerDefault(server).addAfter(
            "org.eclipse.jetty.webapp.FragmentConfiguration",
            "org.eclipse.jetty.plus.webapp.EnvConfiguration",
            "org.eclipse.jetty.plus.webapp.PlusConfiguration");
    WebAppContext pg = webApp("/pg");
    // The last argument lets this entry override a value the web app declares, so /pg uses
    // PostgreSQL while / keeps what web.xml says.
    new EnvEntry(pg, "cdbc/database", "postgresql", true);
    server.setHandler(new ContextHandlerCollection(webApp("/"), pg));
    server.start();
    port = ((ServerConnector) server.getConnectors()[0]).getLocalPort();
    // The PostgreSQL table holds only the key columns, which is enough for keysInKeyOrder to check
    // the key order there.
    exec("/pg", "DROP TABLE IF EXISTS cdbc_test");
    exec("/pg", "CREATE TABLE cdbc_test (id INT NOT NULL, region VARCHAR(10) NOT NULL, PRIMARY KEY (region, id))");
  }

  private static WebAppContext webApp(String contextPath) {
    WebAppContext webApp = new WebAppContext("src/main/webapp", contextPath);
    // Serves the compiled main classes, so they must already be built into target/classes.
    webApp.setExtraClasspath("target/classes");
    return webApp;
  }

  @AfterClass
  public static void stopJetty() throws Exception {
    server.stop();
  }

  @Before
  public void createTable() throws IOException {
    // Dropping first makes the rebuild work whether or not the table is still there.
    exec("", "DROP TABLE IF EXISTS cdbc_test");
    exec("", "CREATE TABLE cdbc_test (id INT NOT NULL, region VARCHAR(10) NOT NULL, name VARCHAR(40),"
            + " price DECIMAL(5,2), PRIMARY KEY (region, id))");
    // Row 2 holds NULLs and row 3 an empty name, so answers can tell null from empty; the
    // DECIMAL(5,2) scale turns 1.5 into 1.50.
    exec("", "INSERT INTO cdbc_test VALUES (1, 'eu', 'Ann', 1.5), (2, 'eu', NULL, NULL), (3, 'us', '', 2)");
  }

  private static byte[] send(String path, String params, boolean post) throws IOException {
    // GET puts the parameters in the query string; for POST they go in the body, and enabling
    // output makes HttpURLConnection send a POST.
    HttpURLConnection http = (HttpURLConnection) new URL("http://localhost:" + port + path + "/cdbc"
            + (post ? "" : "?" + params)).openConnection();
    if (post) {
      http.setDoOutput(true);
      http.getOutputStream().write(params.getBytes("UTF-8"));
    }
    // Any status but 200 fails the test, so SQL errors must also come back with 200.
    assertEquals(200, http.getResponseCode());
    ByteArrayOutputStream out = new ByteArrayOutputStream();
    try (InputStream in = http.getInputStream()) {
      byte[] b = new byte[4096];
      // Stops at -1 at the end of the stream.
      for (int n; (n = in.read(b)) > 0; ) {
        out.write(b, 0, n);
      }
    }
    return out.toByteArray();
  }

  private static String get(String path, String params) throws IOException {
    return new String(send(path, params, false), "UTF-8");
  }

  private static String query(String sql) throws IOException {
    // URL-encodes the SQL so that its spaces, quotes and operators reach the servlet unchanged.
    return "query=" + URLEncoder.encode(sql, "UTF-8");
  }

  private static String exec(String path, String sql) throws IOException {
    // doExec runs any statement, so this one helper both sets up tables and reads them back as
    // DATA.
    return get(path, XML + "op=doExec&" + query(sql));
  }

  @Test
  public void versionBanner() throws IOException {
    assertEquals("<CDBC>CDBC 1.1.0 2007-05-01 0000</CDBC>", get("", "respond-with=text/xml"));
    // The op holds markup, so the page must echo it escaped inside CODE and inside the ERROR
    // message.
    String page = get("", "op=%3Cb%3E");
    assertTrue(page, page.contains("Servlets: 1<BR>transaction-control: auto-commit<P>Init param:cdbc"));
    assertTrue(page, page.contains("<CODE>op=&lt;b&gt;</CODE>"));
    assertTrue(page, page.contains("<PRE><ERROR>Unrecognized request op='&lt;b&gt;'</ERROR></PRE>"));
  }

  @Test
  public void dbInfoListsTheTables() throws IOException {
    // matches needs the whole string to match, hence the .* on both sides of the table; the
    // version only has to be non-empty.
    assertTrue(get("", XML + "op=getDBInfo").matches(
            "<DBINFO product=\"MariaDB\" version=\"[^\"]+\">.*<TABLE name=\"cdbc_test\" type=\"TABLE\"/>.*</DBINFO>"));
    assertTrue(get("/pg", XML + "op=getDBInfo&catalog=cdbc").matches(
            "<DBINFO product=\"PostgreSQL\" .*<TABLE name=\"cdbc_test\" type=\"TABLE\"/>.*"));
  }

  @Test
  public void columnsInTheirOrder() throws IOException {
    // The sizes are the COLUMN_SIZE values: 10 for INT, the declared lengths for VARCHAR, and the
    // precision 5 for DECIMAL(5,2).
    assertEquals("<COLUMNS table=\"cdbc_test\">"
            + "<COLUMN name=\"id\" type=\"INTEGER\" type-name=\"INT\" size=\"10\" nullable=\"false\"/>"
            + "<COLUMN name=\"region\" type=\"VARCHAR\" type-name=\"VARCHAR\" size=\"10\" nullable=\"false\"/>"
            + "<COLUMN name=\"name\" type=\"VARCHAR\" type-name=\"VARCHAR\" size=\"40\" nullable=\"true\"/>"
            + "<COLUMN name=\"price\" type=\"DECIMAL\" type-name=\"DECIMAL\" size=\"5\" nullable=\"true\"/>"
            + "</COLUMNS>", get("", XML + "op=getColumns&table=cdbc_test"));
  }

  @Test
  public void keysInKeyOrder() throws IOException {
    assertEquals(KEYS, get("", XML + "op=getDBKeyInfo&table=cdbc_test"));
    assertEquals(KEYS, get("/pg", XML + "op=getDBKeyInfo&table=cdbc_test"));
  }

  @Test
  public void tableDataTellsNullFromEmpty() throws IOException {
    // With no first or count the whole table comes back, and with no update there is no KEYS
    // element.
    assertEquals("<DATA first=\"0\" count=\"3\">" + DATA_COLUMNS
            + "<ROW><V>1</V><V>eu</V><V>Ann</V><V>1.50</V></ROW>"
            + "<ROW><V>2</V><V>eu</V><V null=\"true\"/><V null=\"true\"/></ROW>"
            + "<ROW><V>3</V><V>us</V><V></V><V>2.00</V></ROW></DATA>",
            get("", XML + "op=getTableData&table=cdbc_test&catalog=cdbc"));
  }

  @Test
  public void queryDataPagedWithTotalAndKeys() throws IOException {
    // first=1&count=1 returns only the second row, while total=true keeps reading, so all 3 rows
    // are counted; update=true adds KEYS for the table of the first column.
    assertEquals("<DATA first=\"1\" count=\"1\" total=\"3\">" + DATA_COLUMNS + KEYS
            + "<ROW><V>2</V><V>eu</V><V null=\"true\"/><V null=\"true\"/></ROW></DATA>",
            get("", XML + "op=getQueryData&first=1&count=1&total=true&update=true&"
                    + query("SELECT * FROM cdbc_test ORDER BY id")));
  }

  @Test
  public void doUpdateChangesTheRow() throws IOException {
    // The count is 1 because only one row has id 2, and the SELECT after it confirms the change.
    assertEquals("<UPDATE count=\"1\"/>", get("", XML + "op=doUpdate&"
            + query("UPDATE cdbc_test SET name = 'Bo' WHERE id = 2")));
    assertEquals("<DATA first=\"0\" count=\"1\"><COLUMN name=\"name\" type=\"VARCHAR\"/>"
            + "<ROW><V>Bo</V></ROW></DATA>", exec("", "SELECT name FROM cdbc_test WHERE id = 2"));
  }

  @Test
  public void failingSqlAnswersTheError() throws IOException {
    // The driver's message comes back inside ERROR, with its apostrophes escaped as &#39;.
    String error = exec("", "SELECT * FROM no_such_table");
    assertTrue(error, error.matches("<ERROR>.*Table &#39;cdbc.no_such_table&#39; doesn&#39;t exist</ERROR>"));
    // Without XML the page escapes the answer once more, so the quote and the < in the table name
    // show up as &amp;quot; and &amp;lt;.
    String page = get("/pg", "op=getQueryData&" + query("SELECT * FROM \"no<table\""));
    assertTrue(page, page.contains("<PRE>&lt;ERROR&gt;ERROR: relation &amp;quot;no&amp;lt;table&amp;quot;"
            + " does not exist"));
  }

  @Test
  public void gzipAndPostGiveTheSameXml() throws IOException {
    String params = XML + "op=getTableData&table=cdbc_test";
    String xml = get("", params);
    // The buffer is twice the XML's length; if it fills, read returns 0 and the loop ends.
    GZIPInputStream in = new GZIPInputStream(new ByteArrayInputStream(send("", params + "&compress=gzip", false)));
    byte[] b = new byte[xml.length() * 2];
    int n = 0;
    for (int r; (r = in.read(b, n, b.length - n)) > 0; ) {
      n += r;
    }
    assertEquals(xml, new String(b, 0, n, "UTF-8"));
    // The same parameters sent as a POST body must give the same XML as the GET.
    assertEquals(xml, new String(send("", params, true), "UTF-8"));
  }

  @Test
  public void serializedRows() throws IOException {
    // This data-format gives the binary output of CurlSerializer instead of XML, and count=1 keeps
    // it to the first row.
    byte[] answer = send("", "data-format=serialize-4.0&op=getTableData&table=cdbc_test&first=0&count=1", false);
    assertArrayEquals(new byte[] {(byte) 0xAB, (byte) 0x98, 0x77, 0x61}, Arrays.copyOf(answer, 4));
    assertEquals(0, answer[answer.length - 1]);
    // the row: 1 as an Int, then "eu", "Ann" and the DECIMAL "1.50" as Strings
    byte[] row = {21, 1, 8, 2, 'e', 'u', 8, 3, 'A', 'n', 'n', 8, 4, '1', '.', '5', '0', 0};
    assertArrayEquals(row, Arrays.copyOfRange(answer, answer.length - row.length, answer.length));
  }
}
