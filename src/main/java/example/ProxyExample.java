package example;

import clojure.lang.AFn;
import clojure.lang.PersistentHashMap;

import javax.servlet.http.HttpServletRequest;

import org.eclipse.jetty.server.Server;
import org.eclipse.jetty.servlet.ServletContextHandler;
import org.eclipse.jetty.servlet.ServletHolder;

import puppetlabs.trapperkeeper.services.webserver.jetty9_core.proxy$org.eclipse.jetty.proxy.ProxyServlet$ff19274a;

/**
 * Hosts the proxy servlet at /* in a Jetty server on the given port. With a backend URL, a
 * "rewriteTarget" fn sends every request there; without one, nothing is mapped and the servlet
 * forward-proxies as ProxyServlet does.
 */
public class ProxyExample
{
  public static void main(String[] args) throws Exception
  {
    if (args.length < 1) {
      System.err.println("usage: ProxyExample <port> [<backend-url>]");
      System.exit(2);
    }
    ProxyServlet$ff19274a servlet = new ProxyServlet$ff19274a();
    if (args.length > 1) {
      servlet.__initClojureFnMappings(PersistentHashMap.create("rewriteTarget", new RewriteTarget(args[1])));
    }
    ServletContextHandler context = new ServletContextHandler();
    context.addServlet(new ServletHolder(servlet), "/*");
    Server server = new Server(Integer.parseInt(args[0]));
    server.setHandler(context);
    server.start();
    // Blocks main until the server stops.
    server.join();
  }

  /** The backend URL followed by the request's URI and query. */
  static class RewriteTarget extends AFn
  {
    private final String backend;

    RewriteTarget(String backend)
    {
      this.backend = backend;
    }

    public Object invoke(Object servlet, Object request)
    {
      HttpServletRequest http = (HttpServletRequest)request;
      String query = http.getQueryString();
      return backend + http.getRequestURI() + (query == null ? "" : "?" + query);
    }
  }
}
