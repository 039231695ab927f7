/*
 * Tests a generated Jetty ProxyServlet subclass whose overridable methods can be replaced by
 * Clojure functions held in a map keyed by method name. Each test calls start to run one Jetty
 * server with two loopback connectors, the proxy servlet on one and the echoing Backend servlet on
 * the other. It then installs function maps through the init or update call and sends requests
 * with HttpURLConnection. The reply is reduced to status, X-Backend header and body, so a single
 * string shows which mapped or default behaviour ran. The @After method stops the server after
 * each test.
 */
package example;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import clojure.java.api.Clojure;
import clojure.lang.AFn;
import clojure.lang.IFn;
import clojure.lang.IPersistentMap;
import clojure.lang.PersistentHashMap;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.NotSerializableException;
import java.io.ObjectOutputStream;
import java.net.HttpURLConnection;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.Proxy;
import java.net.ServerSocket;
import java.net.URL;
import java.util.Scanner;

import javax.servlet.ServletConfig;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.eclipse.jetty.server.Connector;
import org.eclipse.jetty.server.Server;
import org.eclipse.jetty.server.ServerConnector;
import org.eclipse.jetty.server.handler.HandlerList;
import org.eclipse.jetty.servlet.ServletContextHandler;
import org.eclipse.jetty.servlet.ServletHolder;
import org.junit.After;
import org.junit.Test;

import puppetlabs.trapperkeeper.services.webserver.jetty9_core.proxy$org.eclipse.jetty.proxy.ProxyServlet$ff19274a;

public class ProxyServletTest
{
  /**
   * Used as filterServerResponseHeader: adds "!" to the X-Backend value and passes other headers
   * unchanged, so "yes!" in a reply shows the mapping ran.
   */
  private static final String FILTER = "(fn [this req resp name value] (if (= name \"X-Backend\") (str value \"!\") value))";

  private Server server;
  private ProxyServlet$ff19274a servlet;
  /**
   * Both are set by start once the connectors are bound, since neither connector is given a port.
   */
  private int frontPort;
  private String backend;

  /** Echoes what reached it, after two seconds when the path ends in /slow. */
  public static class Backend extends HttpServlet
  {
    protected void service(HttpServletRequest request, HttpServletResponse response) throws IOException
    {
      // The delay is longer than the 500 ms proxy timeout set in start, which errorResponses
      // relies on to get a 504.
      if (request.getRequestURI().endsWith("/slow")) {
        try {
          Thread.sleep(2000);
        } catch (InterruptedException e) {
          return;
        }
      }
      // 202 rather than 200, so a reply that really reached this servlet can be told apart.
      response.setStatus(202);
      response.setHeader("X-Backend", "yes");
      // A missing query, GET body or header is printed as "null", which the expected strings in
      // the tests depend on.
      response.getWriter().print(request.getMethod() + " " + request.getRequestURI() + "?" + request.getQueryString() + " " + request.getReader().readLine()
        + " " + request.getHeader("Via") + " " + request.getHeader("X-Forwarded-For") + " " + request.getHeader("X-This"));
    }
  }

  /** The servlet at /* as the example mounts it, and the backend on a second connector of the same server. */
  private void start(IPersistentMap fns) throws Exception
  {
    servlet = new ProxyServlet$ff19274a();
    // Mappings go in before server.start, so a mapped init runs during startup.
    if (fns != null) {
      servlet.__initClojureFnMappings(fns);
    }
    server = new Server();
    ServerConnector frontConnector = new ServerConnector(server);
    ServerConnector backConnector = new ServerConnector(server);
    frontConnector.setHost("127.0.0.1");
    backConnector.setHost("127.0.0.1");
    // Matched by the "@backend" virtual host below, so backContext answers only on this connector
    // and front requests fall through to the proxy context.
    backConnector.setName("backend");
    server.setConnectors(new Connector[] {frontConnector, backConnector});
    ServletContextHandler backContext = new ServletContextHandler();
    backContext.setVirtualHosts(new String[] {"@backend"});
    backContext.addServlet(Backend.class, "/*");
    ServletContextHandler context = new ServletContextHandler();
    ServletHolder holder = new ServletHolder(servlet);
    // The lifeCycle test reads this back from the ServletConfig.
    holder.setInitParameter("timeout", "500");
    context.addServlet(holder, "/*");
    server.setHandler(new HandlerList(backContext, context));
    server.start();
    // Ports are read only after start, because they are assigned at bind time.
    frontPort = frontConnector.getLocalPort();
    backend = "http://127.0.0.1:" + backConnector.getLocalPort();
  }

  @After
  public void stop() throws Exception
  {
    // Null when a test never called start, as in serializationRefused.
    if (server != null) {
      server.stop();
    }
  }

  private static IFn fn(String source)
  {
    // The source is evaluated, so it must yield a function.
    return (IFn)Clojure.var("clojure.core", "eval").invoke(Clojure.read(source));
  }

  /**
   * Arguments alternate key and value; keys are Java method names as strings.
   */
  private static IPersistentMap map(Object... keyvals)
  {
    return PersistentHashMap.create(keyvals);
  }

  /** Status, X-Backend header and body of the response. */
  private String send(Proxy proxy, String method, String url, String body) throws IOException
  {
    HttpURLConnection connection = (HttpURLConnection)new URL(url).openConnection(proxy);
    connection.setRequestMethod(method);
    if (body != null) {
      connection.setDoOutput(true);
      connection.getOutputStream().write(body.getBytes("UTF-8"));
    }
    int status = connection.getResponseCode();
    // For statuses of 400 and up getInputStream throws, so the error stream is used; it may be
    // null when there is no body.
    InputStream in = status < 400 ? connection.getInputStream() : connection.getErrorStream();
    // The "\A" delimiter makes the whole stream one token, and an empty stream gives "".
    Scanner scanner = new Scanner(in == null ? new ByteArrayInputStream(new byte[0]) : in, "UTF-8").useDelimiter("\\A");
    return status + " " + connection.getHeaderField("X-Backend") + " " + (scanner.hasNext() ? scanner.next() : "");
  }

  private String get(String path) throws IOException
  {
    return send(Proxy.NO_PROXY, "GET", "http://127.0.0.1:" + frontPort + path, null);
  }

  @Test
  public void reverseProxyThroughMappedFns() throws Exception
  {
    start(null);
    // Mapping addProxyHeaders replaces the default, so the backend sees no Via or X-Forwarded-For
    // header, only X-This with the servlet's class name.
    servlet.__initClojureFnMappings(map("rewriteTarget", new ProxyExample.RewriteTarget(backend),
      "addProxyHeaders", fn("(fn [this req preq] (.header preq \"X-This\" (.getSimpleName (class this))))"),
      "filterServerResponseHeader", fn(FILTER)));
    assertEquals("202 yes! GET /echo?a=1 null null null ProxyServlet$ff19274a", get("/echo?a=1"));
    // With no query the backend prints "?null", and the POST body line comes back as "hello".
    assertEquals("202 yes! POST /echo?null hello null null ProxyServlet$ff19274a", send(Proxy.NO_PROXY, "POST", "http://127.0.0.1:" + frontPort + "/echo", "hello"));
  }

  @Test
  public void fallbackForwardProxy() throws Exception
  {
    start(null);
    // No mappings: the client sends an absolute URL through the proxy, and the default behaviour
    // forwards it and adds Via and X-Forwarded-For.
    Proxy proxy = new Proxy(Proxy.Type.HTTP, new InetSocketAddress("127.0.0.1", frontPort));
    String reply = send(proxy, "GET", backend + "/f?b=2", null);
    assertTrue(reply, reply.matches("202 yes GET /f\\?b=2 null 1\\.1 \\S+ 127\\.0\\.0\\.1 null"));
  }

  @Test
  public void mappingsChangeAtRunTime() throws Exception
  {
    start(null);
    IPersistentMap fns = map("rewriteTarget", new ProxyExample.RewriteTarget(backend + "/a"), "filterServerResponseHeader", fn(FILTER));
    servlet.__initClojureFnMappings(fns);
    // The getter returns the same map object that init was given.
    assertSame(fns, servlet.__getClojureFnMappings());
    assertTrue(get("/x").startsWith("202 yes! GET /a/x"));
    // Update keeps filterServerResponseHeader from the earlier map, so the reply still has "yes!".
    servlet.__updateClojureFnMappings(map("rewriteTarget", new ProxyExample.RewriteTarget(backend + "/b")));
    assertTrue(get("/x").startsWith("202 yes! GET /b/x"));
    // Init replaces the whole map, so the filter is gone and the header reads "yes".
    servlet.__initClojureFnMappings(map("rewriteTarget", new ProxyExample.RewriteTarget(backend + "/c")));
    assertTrue(get("/x").startsWith("202 yes GET /c/x"));
    try {
      // Update on a servlet that was never initialised throws NullPointerException.
      new ProxyServlet$ff19274a().__updateClojureFnMappings(fns);
      fail("update before init");
    } catch (NullPointerException expected) {
    }
  }

  @Test
  public void errorResponses() throws Exception
  {
    start(null);
    int closed;
    // The port is bound and then released, so nothing listens there and the proxied request fails
    // with 502.
    try (ServerSocket socket = new ServerSocket(0, 1, InetAddress.getByName("127.0.0.1"))) {
      closed = socket.getLocalPort();
    }
    servlet.__initClojureFnMappings(map("rewriteTarget", new ProxyExample.RewriteTarget("http://127.0.0.1:" + closed)));
    assertTrue(get("/x").startsWith("502 "));
    // The mapped function's return value becomes the error status.
    servlet.__updateClojureFnMappings(map("proxyResponseStatus", fn("(fn [this failure] 599)")));
    assertTrue(get("/x").startsWith("599 "));
    // A rewriteTarget that returns nil makes the proxy answer 403.
    servlet.__initClojureFnMappings(map("rewriteTarget", fn("(fn [this req])")));
    assertTrue(get("/x").startsWith("403 "));
    servlet.__initClojureFnMappings(map("rewriteTarget", new ProxyExample.RewriteTarget(backend)));
    // The backend sleeps 2000 ms, longer than the 500 ms timeout, giving 504.
    assertTrue(get("/slow").startsWith("504 "));
  }

  @Test
  public void lifeCycle() throws Exception
  {
    final Object[] seen = new Object[2];
    // The mapped init receives the servlet and its ServletConfig as its two arguments.
    start(map("init", new AFn()
    {
      public Object invoke(Object self, Object config)
      {
        seen[0] = self;
        seen[1] = config;
        return null;
      }
    }, "destroy", fn("(fn [this])")));
    assertSame(servlet, seen[0]);
    assertEquals("500", ((ServletConfig)seen[1]).getInitParameter("timeout"));
    server.stop();
    // A new servlet with no mappings shows the default lifecycle starting and stopping the
    // HttpClient with the server.
    start(null);
    assertTrue(servlet.getHttpClient().isStarted());
    server.stop();
    assertTrue(servlet.getHttpClient().isStopped());
  }

  @Test(expected = NotSerializableException.class)
  public void serializationRefused() throws Exception
  {
    ProxyServlet$ff19274a servlet = new ProxyServlet$ff19274a();
    // Once any method is mapped, writeObject must throw NotSerializableException.
    servlet.__initClojureFnMappings(map("toString", fn("(fn [this] \"mapped\")")));
    new ObjectOutputStream(new ByteArrayOutputStream()).writeObject(servlet);
  }
}
