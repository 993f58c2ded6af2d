/*
 * Stand-in for the update server (CDN), which cannot be had here: a static file server for a
 * folder on 127.0.0.1. GET only, with Content-Length; 404 for a missing file; the query ignored.
 * Bodies go out at most at the given bytes per second (0: no limit), like a real network.
 *   java ... com.dalsatra.stub.CdnSunucu FOLDER [PORT [BYTES_PER_SECOND]]
 */
package com.dalsatra.stub;

import com.sun.net.httpserver.HttpServer;
import java.io.File;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.util.concurrent.Executors;

public final class CdnSunucu {
  public static void main(String[] a) throws Exception {
    HttpServer s = baslat(new File(a[0]), a.length > 1 ? Integer.parseInt(a[1]) : 0,
        a.length > 2 ? Long.parseLong(a[2]) : 0);
    System.out.println("http://127.0.0.1:" + s.getAddress().getPort() + "/");
  }

  /** Serves kok on 127.0.0.1:port (0: a free port), hiz bytes a second at most (0: no limit). */
  public static HttpServer baslat(File kok, int port, long hiz) throws Exception {
    HttpServer s = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
    s.createContext("/", x -> {
      File f = new File(kok, x.getRequestURI().getPath());
      boolean var = "GET".equals(x.getRequestMethod()) && f.isFile();
      byte[] b = var ? Files.readAllBytes(f.toPath()) : new byte[0];
      x.sendResponseHeaders(var ? 200 : 404, var ? b.length : -1);
      try (OutputStream o = x.getResponseBody()) {
        for (int i = 0; i < b.length; i += 16384) {
          o.write(b, i, Math.min(16384, b.length - i));
          if (hiz > 0) uyu(16384 * 1000L / hiz);
        }
      }
    });
    s.setExecutor(Executors.newCachedThreadPool(r -> {
      Thread t = new Thread(r, "cdn");
      t.setDaemon(true);
      return t;
    }));
    s.start();
    return s;
  }

  private static void uyu(long ms) {
    try {
      Thread.sleep(ms);
    } catch (InterruptedException e) {
      Thread.currentThread().interrupt();
    }
  }
}
