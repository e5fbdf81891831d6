/*
 * Serves GET and POST requests alike. It reads query parameters, builds a JdbcConnector for the
 * database named in the JNDI environment, and dispatches on the "op" parameter. Text results from
 * the connector are collected in a StringBuffer, wrapped in an HTML page that echoes the escaped
 * parameters unless XML output is chosen. For data-format serialize-4.0, table and query data are
 * written as binary straight into a byte buffer instead. All output is assembled in memory,
 * optionally gzip-compressed for XML, and then copied to the response with its exact length.
 */
package com.melvitra.cdbc;

import java.io.BufferedWriter;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.util.zip.GZIPOutputStream;

import javax.naming.Context;
import javax.naming.InitialContext;
import javax.naming.NamingException;
import javax.servlet.ServletException;
import javax.servlet.ServletOutputStream;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

public class CdbcServlet extends HttpServlet {

  /**
   * Shared by every instance; each init call adds one, and the HTML header shows the total.
   */
  static int servletCount = 0;

  public void init() throws ServletException {
    servletCount++;
  }

  /**
   * Parses an integer request parameter; returns -1 when missing or invalid.
   */
  private static int intParam(String sparam) {
    // Returns -1 when the parameter is absent or does not parse, so "12" gives 12 but null or
    // "abc" gives -1; an explicit "-1" cannot be told apart from a missing value.
    int iparam = -1;
    if (sparam != null) {
      try {
        iparam = Integer.parseInt(sparam);
      } catch (Exception ignore) {
      }
    }
    return iparam;
  }

  /**
   * Escapes markup characters so request values can be echoed safely.
   */
  static String escapeMarkup(String s) {
    // Null is returned unchanged, so string concatenation at the call site prints "null".
    if (s == null) {
      return null;
    }
    StringBuilder sb = new StringBuilder(s.length());
    // Each character is mapped once, so an existing entity is escaped again rather than kept:
    // "a&lt;" becomes "a&amp;lt;".
    for (int i = 0; i < s.length(); i++) {
      char c = s.charAt(i);
      switch (c) {
        case '&': sb.append("&amp;"); break;
        case '<': sb.append("&lt;"); break;
        case '>': sb.append("&gt;"); break;
        case '"': sb.append("&quot;"); break;
        case '\'': sb.append("&#39;"); break;
        default: sb.append(c);
      }
    }
    return sb.toString();
  }

  public void doGet(HttpServletRequest request,
          HttpServletResponse response) throws IOException, ServletException {

    String characterEncoding = "utf-8";
    // The request encoding only affects parameter decoding if it is set before the first
    // getParameter call, so this line must stay ahead of the reads below.
    request.setCharacterEncoding(characterEncoding);
    // Creates a session if the client has none.
    request.getSession(true);

    JdbcConnector jdbcConnector = new JdbcConnector(getDbServer());

    String dataFormat = (request.getParameter("data-format") == null) ?
            "xml"
            : request.getParameter("data-format");
    String respondWith = request.getParameter("respond-with");
    if (respondWith != null) {
      // Only a respond-with parameter changes the mode, and only "text/xml" in any letter case
      // selects XML; otherwise the connector's initial value is kept.
      jdbcConnector.isXml = respondWith.equalsIgnoreCase("text/xml");
    }

    String op = request.getParameter("op");
    String table = request.getParameter("table");
    String catalog = request.getParameter("catalog");
    String schema = request.getParameter("schema");
    if (schema == null) {
      // When the request names no schema, the connector supplies one for the configured server;
      // getDbServer repeats its JNDI lookup here.
      schema = jdbcConnector.getDefaultSchema(getDbServer());
    }
    String query = request.getParameter("query");
    int first = intParam(request.getParameter("first"));
    int count = intParam(request.getParameter("count"));
    // Flag parameters are enabled only by the exact lowercase string "true"; "TRUE" or "1" leave
    // them false.
    boolean update = "true".equals(request.getParameter("update"));
    boolean total = "true".equals(request.getParameter("total"));
    String compress = request.getParameter("compress");
    boolean mod = "true".equals(request.getParameter("mod"));

    // contentType and Writer must be set before the first call to
    // getWriter();
    if (jdbcConnector.isXml) {
      response.setContentType("text/xml; charset=" + characterEncoding);
    } else {
      response.setContentType("text/html; charset=" + characterEncoding);
    }

    StringBuffer buf = new StringBuffer();

    // The HTML preamble echoes every supplied parameter through escapeMarkup, while first and
    // count are printed only when they differ from the -1 sentinel.
    if (! jdbcConnector.isXml) {
      buf.append("<!DOCTYPE HTML PUBLIC \"-//W3C//DTD HTML 4.01 Transitional//EN\">");
      buf.append("<HTML>");
      buf.append("<HEAD><TITLE>Jdbc - Cdbc</TITLE></HEAD>");
      buf.append("<BODY font-size=\"x-small\">");
      buf.append("This is " + this.getClass());
      buf.append("<BR>Servlets: " + servletCount);
      buf.append("<BR>transaction-control: " + jdbcConnector.getTransactionControl());
      if (schema != null) {
        buf.append("<BR>default-schema: " + escapeMarkup(schema));
      }
      buf.append("<P>Init param:" + getServletConfig().getInitParameter("param"));
      buf.append("<BR>" + "<CODE>" + "op=" + escapeMarkup(op));
      if (catalog != null) {
        buf.append("&catalog=" + escapeMarkup(catalog));
      }
      if (table != null) {
        buf.append("&table=" + escapeMarkup(table));
      }
      if (schema != null) {
        buf.append("&schema=" + escapeMarkup(schema));
      }
      if (query != null) {
        buf.append("&query=" + escapeMarkup(query));
      }
      if (first != -1) {
        buf.append("&first=" + first);
      }
      if (count != -1) {
        buf.append("&count=" + count);
      }
      if (compress != null) {
        buf.append("&compress=" + escapeMarkup(compress));
      }
      if (update) {
        buf.append("&update=true");
      }
      if (total) {
        buf.append("&total=true");
      }
      if (mod) {
        buf.append("&mod=true");
      }
      buf.append("</CODE>");

      buf.append("<PRE>");
    }
    ServletOutputStream outputStream = response.getOutputStream();

    // The response is built in memory first and then copied to the servlet stream.
    ByteArrayOutputStream outputBuffer = new ByteArrayOutputStream();

    // With no op the body is just a version banner.
    if (op == null) {
      buf.append("<CDBC>CDBC 1.1.0 2007-05-01 0000</CDBC>");
    } else {
      // In serialize mode the connector writes binary into outputBuffer, and buf receives only the
      // error text for an unknown op.
      if (dataFormat.equalsIgnoreCase("serialize-4.0")) {
        if (op.equalsIgnoreCase("getTableData")) {
          jdbcConnector.serializeTableData(outputBuffer, catalog, schema,
                  table, first, count);
        } else if (op.equalsIgnoreCase("getQueryData")) {
          jdbcConnector.serializeQueryData(outputBuffer, catalog, schema,
                  query, first, count);
        } else {
          buf.append("<ERROR>Unrecognized request op='" + escapeMarkup(op) + "'" + "&data-format='" + escapeMarkup(dataFormat) + "'</ERROR>");
        }
      } else {

        if (op.equalsIgnoreCase("getDBInfo")) {
          buf.append(jdbcConnector.getDBInfo(catalog, schema));
        } else if (op.equalsIgnoreCase("getColumns")) {
          buf.append(jdbcConnector.getColumnsInfo(catalog, schema, table));
        } else if (op.equalsIgnoreCase("getDBKeyInfo")) {
          buf.append(jdbcConnector.getDBKeyInfo(catalog, schema, table));
        } else if (op.equalsIgnoreCase("getTableData")) {
          buf.append(jdbcConnector.getTableData(catalog, schema, table, update,
                  first, count, total));
        } else if (op.equalsIgnoreCase("getQueryData")) {
          buf.append(jdbcConnector.getQueryData(catalog, schema, query, update,
                  first, count, total));
        } else if (op.equalsIgnoreCase("doUpdate") || op.equalsIgnoreCase("doExec")) {
          buf.append(jdbcConnector.getQueryData(catalog, schema, query, update,
                  first, count, total));
        } else {
          buf.append("<ERROR>Unrecognized request op='" + escapeMarkup(op) + "'</ERROR>");
        }

      }
    }

    if (!jdbcConnector.isXml) {
      buf.append("</PRE>");
      buf.append("</BODY>");
      buf.append("</HTML>");
    }

    // Text in buf is written only outside serialize mode or when the serializer produced nothing.
    // If serialized bytes exist, the HTML wrapper built in buf is dropped.
    if (!dataFormat.equalsIgnoreCase("serialize-4.0") || outputBuffer.size() == 0) {
      // Compression applies only to XML output with compress exactly "gzip"; HTML is never
      // compressed.
      if (!jdbcConnector.isXml || ((compress == null) || !compress.equals("gzip"))) {
        OutputStreamWriter out = new OutputStreamWriter(outputBuffer, characterEncoding);
        writeResponse(out, buf.toString());
      } else {
        GZIPOutputStream gzos = new GZIPOutputStream(outputBuffer);
        OutputStreamWriter out = new OutputStreamWriter(gzos, characterEncoding);
        writeResponse(out, buf.toString());
        // finish writes the gzip trailer into outputBuffer, so its size is complete before it is
        // measured below.
        gzos.finish();
        gzos.close();
      }
    }

    // Write to buffer first, then copy to response.
    response.setContentLength(outputBuffer.size());
    // Because the body was buffered, the declared content length matches the bytes copied here.
    outputBuffer.writeTo(outputStream);
    outputBuffer.close();
    outputStream.close();
  }

  protected void doPost(HttpServletRequest req, HttpServletResponse res)
          throws ServletException, IOException {
    // POST is handled exactly like GET, so parameters may come from either the query string or a
    // form body.
    doGet(req, res);
  }

  /**
   * Looks up the database server name in the JNDI environment; defaults to "mysql".
   */
  protected String getDbServer() {
    // Reads the "cdbc/database" entry under java:comp/env; any naming failure, including a missing
    // entry, falls back to "mysql".
    String dbServer = null;
    String dbServerKey = "cdbc/database";
    InitialContext initialContext;
    try {
      initialContext = new InitialContext();
      Context context = (Context) initialContext.lookup("java:comp/env");
      dbServer = (String) context.lookup(dbServerKey);
    } catch (NamingException ex) {
      dbServer = "mysql";
    }
    return dbServer;
  }

  private void writeResponse(OutputStreamWriter out, String s) throws IOException {
    Writer w = new BufferedWriter(out);
    w.write(s);
    // The flush pushes buffered characters through the OutputStreamWriter into the underlying
    // stream, which the caller relies on before measuring or finishing it; the writer is not
    // closed here.
    w.flush();
  }
}
