// Stands in for the servers the browser's code names, on this machine (JDK only):
//  - the ad-account login (util/SecureHttpClient, POST <ads>/ad_account_session): answers 200, a plain
//    stand-in for a sign-in service, not a rebuilt one;
//  - the diagnosis and crash-report servers (Diagnosis, POST <diagnosis>/browser_diagnoses;
//    ExceptionReporter, POST <reports>/browser_failures): each post is stored as received (body,
//    content type, X-From and X-Comment headers) and answered 200;
//  - the hot-topic RSS feed (HotTopicManager) and any web site: files under stubs/www, the feed at
//    /rss/burst_ranking-rss.xml; GET answers with Content-Length and an ETag, and a Range request whose
//    If-Match matches the ETag (or that has no If-Match) is answered 206 with the rest of the file.
// By hand: java stubs/java/com/talbeza/android/nflifebrowser/stubs/StandInServer.java [port [www-folder]]
// prints each post it receives and the -D settings that point the browser at it.
package com.talbeza.android.nflifebrowser.stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.Executors;

public class StandInServer {
  /** The settings the browser reads (system properties), each followed by the path it is given here. */
  private static final String[][] SETTINGS = {
    {"nflife.url.ads", "ad/"},
    {"nflife.url.diagnosis", "ad/"},
    {"nflife.url.reports", "ad/"},
    {"nflife.url.hottopics", "rss/burst_ranking-rss.xml"},
  };
  private static final String LOGIN_PATH = "/ad/ad_account_session";
  private static final String[] STORED_PATHS = {"/ad/browser_diagnoses", "/ad/browser_failures"};

  /** One post as received. */
  public static class Post {
    public final String path;
    public final String contentType;
    public final String xFrom;
    public final String xComment;
    public final byte[] body;

    Post(String path, String contentType, String xFrom, String xComment, byte[] body) {
      this.path = path;
      this.contentType = contentType;
      this.xFrom = xFrom;
      this.xComment = xComment;
      this.body = body;
    }

    public String bodyText() {
      return new String(body, StandardCharsets.UTF_8);
    }

    @Override
    public String toString() {
      return "POST " + path + "\nContent-Type: " + contentType + "\nX-From: " + xFrom
          + "\nX-Comment: " + xComment + "\n\n" + bodyText();
    }
  }

  private final HttpServer server_;
  private final File www_;
  private final List<Post> posts_ = new ArrayList<Post>();
  private final List<String> requests_ = new ArrayList<String>();
  private boolean print_;

  /** Starts on a free loopback port, serving stubs/www (relative to the working directory). */
  public static StandInServer start() throws IOException {
    return new StandInServer(0, new File("stubs/www"));
  }

  public StandInServer(int port, File www) throws IOException {
    www_ = www;
    server_ = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
    server_.createContext("/", this::handle);
    server_.setExecutor(Executors.newCachedThreadPool());
    server_.start();
  }

  public int port() {
    return server_.getAddress().getPort();
  }

  /** http://127.0.0.1:PORT/ */
  public String baseUrl() {
    return "http://" + server_.getAddress().getAddress().getHostAddress() + ":" + port() + "/";
  }

  /** Sets the four settings so that the browser talks to this server. */
  public void pointAppAtMe() {
    for (String[] setting : SETTINGS) {
      System.setProperty(setting[0], baseUrl() + setting[1]);
    }
  }

  /** Stops the server and clears the four settings. */
  public void stop() {
    for (String[] setting : SETTINGS) {
      System.clearProperty(setting[0]);
    }
    server_.stop(0);
  }

  /** The posts received so far whose path ends with the given name, e.g. "browser_diagnoses". */
  public synchronized List<Post> posts(String name) {
    List<Post> result = new ArrayList<Post>();
    for (Post post : posts_) {
      if (post.path.endsWith("/" + name)) {
        result.add(post);
      }
    }
    return result;
  }

  /** Every request line received so far, e.g. "GET /rss/burst_ranking-rss.xml". */
  public synchronized List<String> requests() {
    return new ArrayList<String>(requests_);
  }

  private void handle(HttpExchange exchange) throws IOException {
    String method = exchange.getRequestMethod();
    String path = exchange.getRequestURI().getPath();
    byte[] body = readAll(exchange.getRequestBody());
    synchronized (this) {
      requests_.add(method + " " + path);
    }
    try {
      if ("POST".equals(method)) {
        handlePost(exchange, path, body);
      } else if ("GET".equals(method)) {
        handleFile(exchange, path);
      } else {
        send(exchange, 405, null);
      }
    } finally {
      exchange.close();
    }
  }

  private void handlePost(HttpExchange exchange, String path, byte[] body) throws IOException {
    if (LOGIN_PATH.equals(path)) {
      send(exchange, 200, null);
      return;
    }
    for (String stored : STORED_PATHS) {
      if (stored.equals(path)) {
        Post post = new Post(path, exchange.getRequestHeaders().getFirst("Content-Type"),
            exchange.getRequestHeaders().getFirst("X-From"),
            exchange.getRequestHeaders().getFirst("X-Comment"), body);
        synchronized (this) {
          posts_.add(post);
        }
        if (print_) {
          System.out.println(post + "\n");
        }
        send(exchange, 200, null);
        return;
      }
    }
    send(exchange, 404, null);
  }

  private void handleFile(HttpExchange exchange, String path) throws IOException {
    File file = new File(www_, path);
    if (path.contains("..") || !file.isFile()) {
      send(exchange, 404, null);
      return;
    }
    byte[] data = Files.readAllBytes(file.toPath());
    String etag = "\"" + Integer.toHexString(Arrays.hashCode(data)) + "-" + data.length + "\"";
    exchange.getResponseHeaders().set("Content-Type", contentType(file.getName()));
    exchange.getResponseHeaders().set("ETag", etag);
    String range = exchange.getRequestHeaders().getFirst("Range");
    String ifMatch = exchange.getRequestHeaders().getFirst("If-Match");
    int start = 0;
    int status = 200;
    if (range != null && range.matches("bytes=\\d+-")) {
      if (ifMatch != null && !ifMatch.equals(etag)) {
        send(exchange, 412, null);
        return;
      }
      start = Integer.parseInt(range.substring(6, range.length() - 1));
      if (start > data.length) {
        exchange.getResponseHeaders().set("Content-Range", "bytes */" + data.length);
        send(exchange, 416, null);
        return;
      }
      status = 206;
      exchange.getResponseHeaders().set("Content-Range",
          "bytes " + start + "-" + (data.length - 1) + "/" + data.length);
    }
    send(exchange, status, Arrays.copyOfRange(data, start, data.length));
  }

  private static void send(HttpExchange exchange, int status, byte[] body) throws IOException {
    if (body == null) {
      body = new byte[0];
    }
    // A fixed length makes the server send Content-Length (0 would mean chunked).
    exchange.sendResponseHeaders(status, body.length == 0 ? -1 : body.length);
    if (body.length > 0) {
      OutputStream out = exchange.getResponseBody();
      out.write(body);
      out.close();
    }
  }

  private static String contentType(String name) {
    if (name.endsWith(".html") || name.endsWith(".htm")) {
      return "text/html; charset=UTF-8";
    } else if (name.endsWith(".xml")) {
      return "text/xml; charset=UTF-8";
    } else if (name.endsWith(".txt")) {
      return "text/plain; charset=UTF-8";
    } else if (name.endsWith(".png")) {
      return "image/png";
    }
    return "application/octet-stream";
  }

  private static byte[] readAll(InputStream in) throws IOException {
    ByteArrayOutputStream out = new ByteArrayOutputStream();
    byte[] buffer = new byte[4096];
    int n;
    while ((n = in.read(buffer)) > 0) {
      out.write(buffer, 0, n);
    }
    return out.toByteArray();
  }

  public static void main(String[] args) throws IOException {
    int port = args.length > 0 ? Integer.parseInt(args[0]) : 0;
    File www = new File(args.length > 1 ? args[1] : "stubs/www");
    StandInServer server = new StandInServer(port, www);
    server.print_ = true;
    System.out.println("Stand-in at " + server.baseUrl() + " serving " + www.getAbsolutePath());
    System.out.print("Settings:");
    for (String[] setting : SETTINGS) {
      System.out.print(" -D" + setting[0] + "=" + server.baseUrl() + setting[1]);
    }
    System.out.println();
  }
}
