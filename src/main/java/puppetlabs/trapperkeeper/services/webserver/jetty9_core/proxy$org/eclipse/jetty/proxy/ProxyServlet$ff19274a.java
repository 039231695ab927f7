/*
 * Routes each overridable ProxyServlet and servlet method through a Clojure fn map: the method
 * looks up the fn stored under its own name, calls it with this servlet first and then its own
 * arguments, and otherwise runs the inherited ProxyServlet behaviour. The map is the only shared
 * state. It is installed with __initClojureFnMappings, merged with __updateClojureFnMappings and
 * read back with __getClojureFnMappings, and each call reads it once. Primitive arguments are
 * boxed before a fn call, and primitive results are unboxed through Number or Boolean casts.
 * Serialization is refused in both directions, and checked exceptions from fns or super calls pass
 * out unchanged through rethrow.
 */
package puppetlabs.trapperkeeper.services.webserver.jetty9_core.proxy$org.eclipse.jetty.proxy;

import clojure.lang.IFn;
import clojure.lang.IPersistentMap;
import clojure.lang.IProxy;
import clojure.lang.Numbers;
import clojure.lang.RT;

import java.io.NotSerializableException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.util.Enumeration;
import java.util.Set;

import javax.servlet.ServletConfig;
import javax.servlet.ServletContext;
import javax.servlet.ServletRequest;
import javax.servlet.ServletResponse;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.eclipse.jetty.client.HttpClient;
import org.eclipse.jetty.client.api.ContentProvider;
import org.eclipse.jetty.client.api.Request;
import org.eclipse.jetty.client.api.Response;
import org.eclipse.jetty.proxy.ProxyServlet;
import org.eclipse.jetty.util.Callback;
import org.eclipse.jetty.util.log.Logger;

/**
 * Clojure proxy of ProxyServlet: every method calls the fn mapped under its name,
 * or falls back to the ProxyServlet implementation when no fn is mapped.
 */
public class ProxyServlet$ff19274a extends ProxyServlet
  implements IProxy
{
  /**
   * Holds method-name keys mapped to fns. It is volatile, so a map installed or merged on one
   * thread is seen by request threads. A method reads it once per call, so that call works against
   * a single map value. Before the map is installed it is null, and RT.get on null yields null, so
   * every method falls back to the inherited behaviour.
   */
  private volatile IPersistentMap __clojureFnMap;

  /**
   * Java serialization calls this private hook when an instance is written, so writing any
   * instance fails with NotSerializableException instead of trying to serialize the fn map.
   */
  private void writeObject(ObjectOutputStream out)
  {
    try {
      // The catch below hands this to rethrow, so the checked exception leaves the method as is
      // without a throws clause.
      throw new NotSerializableException("puppetlabs.trapperkeeper.services.webserver.jetty9_core.proxy$org.eclipse.jetty.proxy.ProxyServlet$ff19274a");
    } catch (Throwable thrown) {
      throw rethrow(thrown);
    }
  }

  /**
   * The matching hook for reading, so deserializing a stream that claims to hold this class fails
   * the same way.
   */
  private void readObject(ObjectInputStream in)
  {
    try {
      throw new NotSerializableException("puppetlabs.trapperkeeper.services.webserver.jetty9_core.proxy$org.eclipse.jetty.proxy.ProxyServlet$ff19274a");
    } catch (Throwable thrown) {
      throw rethrow(thrown);
    }
  }

  /**
   * A mapped fn receives this servlet as its first argument, then the Java arguments in their
   * declared order, here (servlet, request, response).
   */
  public Response.Listener newProxyResponseListener(HttpServletRequest request, HttpServletResponse response)
  {
    Object fn = RT.get(this.__clojureFnMap, "newProxyResponseListener");
    // The fn's result must be a Response.Listener, so a fn returning any other type fails with a
    // ClassCastException.
    return fn != null ? (Response.Listener)((IFn)fn).invoke(this, request, response) : super.newProxyResponseListener(request, response);
  }

  public void addProxyHeaders(HttpServletRequest request, Request proxyRequest)
  {
    // For void methods the fn's return value is ignored, and only its side effects on proxyRequest
    // matter.
    Object fn = RT.get(this.__clojureFnMap, "addProxyHeaders");
    if (fn != null) {
      ((IFn)fn).invoke(this, request, proxyRequest);
    } else {
      super.addProxyHeaders(request, proxyRequest);
    }
  }

  public boolean hasContent(HttpServletRequest request)
  {
    Object fn = RT.get(this.__clojureFnMap, "hasContent");
    // The fn must return a real Boolean. If it returns nil, the unboxing throws
    // NullPointerException. If it returns another truthy Clojure value such as a keyword, the cast
    // throws ClassCastException.
    return fn != null ? ((Boolean)((IFn)fn).invoke(this, request)).booleanValue() : super.hasContent(request);
  }

  public int proxyResponseStatus(Throwable failure)
  {
    Object fn = RT.get(this.__clojureFnMap, "proxyResponseStatus");
    // Any Number result is narrowed with intValue, so a fn returning the Clojure long 502 yields
    // the int 502.
    return fn != null ? ((Number)((IFn)fn).invoke(this, failure)).intValue() : super.proxyResponseStatus(failure);
  }

  public void copyRequestHeaders(HttpServletRequest request, Request proxyRequest)
  {
    Object fn = RT.get(this.__clojureFnMap, "copyRequestHeaders");
    if (fn != null) {
      ((IFn)fn).invoke(this, request, proxyRequest);
    } else {
      super.copyRequestHeaders(request, proxyRequest);
    }
  }

  /**
   * A mapped equals fn receives (this, other). The base Object identity check is used only when no
   * fn is mapped under "equals".
   */
  public boolean equals(Object other)
  {
    Object fn = RT.get(this.__clojureFnMap, "equals");
    return fn != null ? ((Boolean)((IFn)fn).invoke(this, other)).booleanValue() : super.equals(other);
  }

  public void onClientRequestFailure(HttpServletRequest request, Request proxyRequest, HttpServletResponse response, Throwable failure)
  {
    Object fn = RT.get(this.__clojureFnMap, "onClientRequestFailure");
    if (fn != null) {
      ((IFn)fn).invoke(this, request, proxyRequest, response, failure);
    } else {
      super.onClientRequestFailure(request, proxyRequest, response, failure);
    }
  }

  public void onProxyResponseFailure(HttpServletRequest request, HttpServletResponse response, Response serverResponse, Throwable failure)
  {
    Object fn = RT.get(this.__clojureFnMap, "onProxyResponseFailure");
    if (fn != null) {
      ((IFn)fn).invoke(this, request, response, serverResponse, failure);
    } else {
      super.onProxyResponseFailure(request, response, serverResponse, failure);
    }
  }

  public Object clone()
  {
    try {
      Object fn = RT.get(this.__clojureFnMap, "clone");
      // The fn's result is returned without a cast. The base clone can throw the checked
      // CloneNotSupportedException, which the catch passes on unchanged.
      return fn != null ? ((IFn)fn).invoke(this) : super.clone();
    } catch (Throwable thrown) {
      throw rethrow(thrown);
    }
  }

  public int clientRequestStatus(Throwable failure)
  {
    Object fn = RT.get(this.__clojureFnMap, "clientRequestStatus");
    // Like proxyResponseStatus, the fn's numeric result becomes the status int, for example 504
    // from a Long 504.
    return fn != null ? ((Number)((IFn)fn).invoke(this, failure)).intValue() : super.clientRequestStatus(failure);
  }

  public void log(String message, Throwable failure)
  {
    // Shares the "log" key with log(String), so one fn serves both: it gets (servlet, message,
    // failure) here and (servlet, message) there, and must accept both arities.
    Object fn = RT.get(this.__clojureFnMap, "log");
    if (fn != null) {
      ((IFn)fn).invoke(this, message, failure);
    } else {
      super.log(message, failure);
    }
  }

  public void onProxyResponseSuccess(HttpServletRequest request, HttpServletResponse response, Response serverResponse)
  {
    Object fn = RT.get(this.__clojureFnMap, "onProxyResponseSuccess");
    if (fn != null) {
      ((IFn)fn).invoke(this, request, response, serverResponse);
    } else {
      super.onProxyResponseSuccess(request, response, serverResponse);
    }
  }

  public void init()
  {
    try {
      // The no-arg and ServletConfig overloads share the "init" key, so a fn mapped under "init"
      // must accept both 1 and 2 arguments.
      Object fn = RT.get(this.__clojureFnMap, "init");
      if (fn != null) {
        ((IFn)fn).invoke(this);
      } else {
        super.init();
      }
    } catch (Throwable thrown) {
      throw rethrow(thrown);
    }
  }

  public void init(ServletConfig config)
  {
    try {
      // With no fn mapped, the servlet-standard super.init(config) stores the config and then
      // calls init(), which checks the map again. With a fn mapped, super.init(config) never runs,
      // so the config is not stored unless the fn does that itself.
      Object fn = RT.get(this.__clojureFnMap, "init");
      if (fn != null) {
        ((IFn)fn).invoke(this, config);
      } else {
        super.init(config);
      }
    } catch (Throwable thrown) {
      throw rethrow(thrown);
    }
  }

  public void destroy()
  {
    // Not wrapped in try because the base destroy declares no checked exceptions.
    Object fn = RT.get(this.__clojureFnMap, "destroy");
    if (fn != null) {
      ((IFn)fn).invoke(this);
    } else {
      super.destroy();
    }
  }

  public void doGet(HttpServletRequest request, HttpServletResponse response)
  {
    try {
      // The HTTP verb handlers are wrapped because their base versions declare ServletException
      // and IOException. Wrapping lets those, or anything a fn throws, propagate without being
      // declared here.
      Object fn = RT.get(this.__clojureFnMap, "doGet");
      if (fn != null) {
        ((IFn)fn).invoke(this, request, response);
      } else {
        super.doGet(request, response);
      }
    } catch (Throwable thrown) {
      throw rethrow(thrown);
    }
  }

  public void doOptions(HttpServletRequest request, HttpServletResponse response)
  {
    try {
      Object fn = RT.get(this.__clojureFnMap, "doOptions");
      if (fn != null) {
        ((IFn)fn).invoke(this, request, response);
      } else {
        super.doOptions(request, response);
      }
    } catch (Throwable thrown) {
      throw rethrow(thrown);
    }
  }

  public void log(String message)
  {
    Object fn = RT.get(this.__clojureFnMap, "log");
    if (fn != null) {
      ((IFn)fn).invoke(this, message);
    } else {
      super.log(message);
    }
  }

  public Set getBlackListHosts()
  {
    Object fn = RT.get(this.__clojureFnMap, "getBlackListHosts");
    return fn != null ? (Set)((IFn)fn).invoke(this) : super.getBlackListHosts();
  }

  public Set getWhiteListHosts()
  {
    Object fn = RT.get(this.__clojureFnMap, "getWhiteListHosts");
    return fn != null ? (Set)((IFn)fn).invoke(this) : super.getWhiteListHosts();
  }

  public void onResponseContent(HttpServletRequest request, HttpServletResponse response, Response serverResponse, byte[] buffer, int offset, int length, Callback callback)
  {
    // offset and length are boxed with Integer.valueOf. A fn therefore sees, for example, Integer
    // 0 and Integer 512 and must slice buffer itself.
    Object fn = RT.get(this.__clojureFnMap, "onResponseContent");
    if (fn != null) {
      ((IFn)fn).invoke(this, request, response, serverResponse, buffer, Integer.valueOf(offset), Integer.valueOf(length), callback);
    } else {
      super.onResponseContent(request, response, serverResponse, buffer, offset, length, callback);
    }
  }

  public HttpClient newHttpClient()
  {
    Object fn = RT.get(this.__clojureFnMap, "newHttpClient");
    // The cast means a fn returning something other than an HttpClient fails here with
    // ClassCastException rather than later in the proxy.
    return fn != null ? (HttpClient)((IFn)fn).invoke(this) : super.newHttpClient();
  }

  public void doPost(HttpServletRequest request, HttpServletResponse response)
  {
    try {
      Object fn = RT.get(this.__clojureFnMap, "doPost");
      if (fn != null) {
        ((IFn)fn).invoke(this, request, response);
      } else {
        super.doPost(request, response);
      }
    } catch (Throwable thrown) {
      throw rethrow(thrown);
    }
  }

  public void doTrace(HttpServletRequest request, HttpServletResponse response)
  {
    try {
      Object fn = RT.get(this.__clojureFnMap, "doTrace");
      if (fn != null) {
        ((IFn)fn).invoke(this, request, response);
      } else {
        super.doTrace(request, response);
      }
    } catch (Throwable thrown) {
      throw rethrow(thrown);
    }
  }

  public void sendProxyRequest(HttpServletRequest request, HttpServletResponse response, Request proxyRequest)
  {
    // Overriding this lets a fn send, alter or skip proxyRequest. When a fn is mapped the base
    // send does not happen.
    Object fn = RT.get(this.__clojureFnMap, "sendProxyRequest");
    if (fn != null) {
      ((IFn)fn).invoke(this, request, response, proxyRequest);
    } else {
      super.sendProxyRequest(request, response, proxyRequest);
    }
  }

  public void doHead(HttpServletRequest request, HttpServletResponse response)
  {
    try {
      Object fn = RT.get(this.__clojureFnMap, "doHead");
      if (fn != null) {
        ((IFn)fn).invoke(this, request, response);
      } else {
        super.doHead(request, response);
      }
    } catch (Throwable thrown) {
      throw rethrow(thrown);
    }
  }

  public String filterServerResponseHeader(HttpServletRequest request, Response serverResponse, String headerName, String headerValue)
  {
    Object fn = RT.get(this.__clojureFnMap, "filterServerResponseHeader");
    // The String cast accepts nil, so a fn may return null as the header value.
    return fn != null ? (String)((IFn)fn).invoke(this, request, serverResponse, headerName, headerValue) : super.filterServerResponseHeader(request, serverResponse, headerName, headerValue);
  }

  public int getRequestId(HttpServletRequest request)
  {
    Object fn = RT.get(this.__clojureFnMap, "getRequestId");
    // The result is narrowed with intValue, so a fn returning the long 4294967297 yields the int
    // 1.
    return fn != null ? ((Number)((IFn)fn).invoke(this, request)).intValue() : super.getRequestId(request);
  }

  public void doDelete(HttpServletRequest request, HttpServletResponse response)
  {
    try {
      Object fn = RT.get(this.__clojureFnMap, "doDelete");
      if (fn != null) {
        ((IFn)fn).invoke(this, request, response);
      } else {
        super.doDelete(request, response);
      }
    } catch (Throwable thrown) {
      throw rethrow(thrown);
    }
  }

  public void service(HttpServletRequest request, HttpServletResponse response)
  {
    try {
      // Shares the "service" key with service(ServletRequest, ServletResponse), so a mapped fn
      // handles both entry points with the same (servlet, request, response) arguments.
      Object fn = RT.get(this.__clojureFnMap, "service");
      if (fn != null) {
        ((IFn)fn).invoke(this, request, response);
      } else {
        super.service(request, response);
      }
    } catch (Throwable thrown) {
      throw rethrow(thrown);
    }
  }

  public ContentProvider proxyRequestContent(HttpServletRequest request, HttpServletResponse response, Request proxyRequest)
  {
    try {
      Object fn = RT.get(this.__clojureFnMap, "proxyRequestContent");
      // Wrapped in try because the base version declares IOException. The fn's result must be a
      // ContentProvider or null.
      return fn != null ? (ContentProvider)((IFn)fn).invoke(this, request, response, proxyRequest) : super.proxyRequestContent(request, response, proxyRequest);
    } catch (Throwable thrown) {
      throw rethrow(thrown);
    }
  }

  public void onContinue(HttpServletRequest request, Request proxyRequest)
  {
    Object fn = RT.get(this.__clojureFnMap, "onContinue");
    if (fn != null) {
      ((IFn)fn).invoke(this, request, proxyRequest);
    } else {
      super.onContinue(request, proxyRequest);
    }
  }

  public ServletConfig getServletConfig()
  {
    Object fn = RT.get(this.__clojureFnMap, "getServletConfig");
    // The fn mapped here fully replaces the config lookup. It does not affect what
    // init(ServletConfig) stores.
    return fn != null ? (ServletConfig)((IFn)fn).invoke(this) : super.getServletConfig();
  }

  /** Rethrows any throwable without declaring it. */
  private static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T {
    // T is inferred as RuntimeException at each call site, so the unchecked cast never fails and
    // the original throwable is thrown unchanged. The method never returns, and its return type
    // only lets callers write throw rethrow(...) to satisfy flow analysis.
    throw (T) thrown;
  }

  public void doPut(HttpServletRequest request, HttpServletResponse response)
  {
    try {
      Object fn = RT.get(this.__clojureFnMap, "doPut");
      if (fn != null) {
        ((IFn)fn).invoke(this, request, response);
      } else {
        super.doPut(request, response);
      }
    } catch (Throwable thrown) {
      throw rethrow(thrown);
    }
  }

  public void setTimeout(long timeout)
  {
    Object fn = RT.get(this.__clojureFnMap, "setTimeout");
    if (fn != null) {
      ((IFn)fn).invoke(this, Numbers.num(timeout));
    } else {
      super.setTimeout(timeout);
    }
  }

  public String getInitParameter(String name)
  {
    Object fn = RT.get(this.__clojureFnMap, "getInitParameter");
    // A fn mapped under "getInitParameter" answers for every name, including names the base config
    // would have supplied.
    return fn != null ? (String)((IFn)fn).invoke(this, name) : super.getInitParameter(name);
  }

  public String getServletName()
  {
    Object fn = RT.get(this.__clojureFnMap, "getServletName");
    return fn != null ? (String)((IFn)fn).invoke(this) : super.getServletName();
  }

  public Logger createLogger()
  {
    Object fn = RT.get(this.__clojureFnMap, "createLogger");
    // The fn's result must be a Jetty Logger.
    return fn != null ? (Logger)((IFn)fn).invoke(this) : super.createLogger();
  }

  public Set findConnectionHeaders(HttpServletRequest request)
  {
    Object fn = RT.get(this.__clojureFnMap, "findConnectionHeaders");
    // The raw Set type means element types are not checked here.
    return fn != null ? (Set)((IFn)fn).invoke(this, request) : super.findConnectionHeaders(request);
  }

  public String toString()
  {
    Object fn = RT.get(this.__clojureFnMap, "toString");
    return fn != null ? (String)((IFn)fn).invoke(this) : super.toString();
  }

  public void sendProxyResponseError(HttpServletRequest request, HttpServletResponse response, int status)
  {
    Object fn = RT.get(this.__clojureFnMap, "sendProxyResponseError");
    if (fn != null) {
      ((IFn)fn).invoke(this, request, response, Integer.valueOf(status));
    } else {
      super.sendProxyResponseError(request, response, status);
    }
  }

  public HttpClient createHttpClient()
  {
    try {
      Object fn = RT.get(this.__clojureFnMap, "createHttpClient");
      // Wrapped in try because the base version declares ServletException. The fn must return an
      // HttpClient.
      return fn != null ? (HttpClient)((IFn)fn).invoke(this) : super.createHttpClient();
    } catch (Throwable thrown) {
      throw rethrow(thrown);
    }
  }

  public String getViaHost()
  {
    Object fn = RT.get(this.__clojureFnMap, "getViaHost");
    return fn != null ? (String)((IFn)fn).invoke(this) : super.getViaHost();
  }

  public void addXForwardedHeaders(HttpServletRequest request, Request proxyRequest)
  {
    Object fn = RT.get(this.__clojureFnMap, "addXForwardedHeaders");
    if (fn != null) {
      ((IFn)fn).invoke(this, request, proxyRequest);
    } else {
      super.addXForwardedHeaders(request, proxyRequest);
    }
  }

  public boolean validateDestination(String host, int port)
  {
    Object fn = RT.get(this.__clojureFnMap, "validateDestination");
    // The port is boxed as an Integer, so a fn sees arguments like (servlet, "example.org", 8080)
    // and must return a Boolean.
    return fn != null ? ((Boolean)((IFn)fn).invoke(this, host, Integer.valueOf(port))).booleanValue() : super.validateDestination(host, port);
  }

  public String getHostHeader()
  {
    Object fn = RT.get(this.__clojureFnMap, "getHostHeader");
    return fn != null ? (String)((IFn)fn).invoke(this) : super.getHostHeader();
  }

  public void service(ServletRequest request, ServletResponse response)
  {
    try {
      // With no fn mapped, the servlet-standard super.service casts to the HTTP types and calls
      // the overload above. That overload checks "service" again and then reaches the per-verb
      // methods, each of which has its own map lookup.
      Object fn = RT.get(this.__clojureFnMap, "service");
      if (fn != null) {
        ((IFn)fn).invoke(this, request, response);
      } else {
        super.service(request, response);
      }
    } catch (Throwable thrown) {
      throw rethrow(thrown);
    }
  }

  public void addViaHeader(HttpServletRequest request, Request proxyRequest)
  {
    // Shares the "addViaHeader" key with addViaHeader(Request), so one fn receives either
    // (servlet, request, proxyRequest) or (servlet, proxyRequest).
    Object fn = RT.get(this.__clojureFnMap, "addViaHeader");
    if (fn != null) {
      ((IFn)fn).invoke(this, request, proxyRequest);
    } else {
      super.addViaHeader(request, proxyRequest);
    }
  }

  public Request newProxyRequest(HttpServletRequest request, String rewrittenTarget)
  {
    Object fn = RT.get(this.__clojureFnMap, "newProxyRequest");
    // The fn receives the already rewritten target string and must return a Jetty client Request.
    return fn != null ? (Request)((IFn)fn).invoke(this, request, rewrittenTarget) : super.newProxyRequest(request, rewrittenTarget);
  }

  public void onServerResponseHeaders(HttpServletRequest request, HttpServletResponse response, Response serverResponse)
  {
    Object fn = RT.get(this.__clojureFnMap, "onServerResponseHeaders");
    if (fn != null) {
      ((IFn)fn).invoke(this, request, response, serverResponse);
    } else {
      super.onServerResponseHeaders(request, response, serverResponse);
    }
  }

  public void onProxyRewriteFailed(HttpServletRequest request, HttpServletResponse response)
  {
    Object fn = RT.get(this.__clojureFnMap, "onProxyRewriteFailed");
    if (fn != null) {
      ((IFn)fn).invoke(this, request, response);
    } else {
      super.onProxyRewriteFailed(request, response);
    }
  }

  public ServletContext getServletContext()
  {
    Object fn = RT.get(this.__clojureFnMap, "getServletContext");
    return fn != null ? (ServletContext)((IFn)fn).invoke(this) : super.getServletContext();
  }

  public long getTimeout()
  {
    Object fn = RT.get(this.__clojureFnMap, "getTimeout");
    // Any Number is widened or narrowed with longValue, so an Integer 60000 result becomes 60000L.
    return fn != null ? ((Number)((IFn)fn).invoke(this)).longValue() : super.getTimeout();
  }

  public int hashCode()
  {
    Object fn = RT.get(this.__clojureFnMap, "hashCode");
    // A fn mapped under "hashCode" replaces the identity hash, and the map gives no link between
    // it and the "equals" fn.
    return fn != null ? ((Number)((IFn)fn).invoke(this)).intValue() : super.hashCode();
  }

  public boolean expects100Continue(HttpServletRequest request)
  {
    Object fn = RT.get(this.__clojureFnMap, "expects100Continue");
    return fn != null ? ((Boolean)((IFn)fn).invoke(this, request)).booleanValue() : super.expects100Continue(request);
  }

  public HttpClient getHttpClient()
  {
    Object fn = RT.get(this.__clojureFnMap, "getHttpClient");
    return fn != null ? (HttpClient)((IFn)fn).invoke(this) : super.getHttpClient();
  }

  public long getLastModified(HttpServletRequest request)
  {
    Object fn = RT.get(this.__clojureFnMap, "getLastModified");
    // The result is read with longValue, so a fn returning -1 yields -1L.
    return fn != null ? ((Number)((IFn)fn).invoke(this, request)).longValue() : super.getLastModified(request);
  }

  public Enumeration getInitParameterNames()
  {
    Object fn = RT.get(this.__clojureFnMap, "getInitParameterNames");
    return fn != null ? (Enumeration)((IFn)fn).invoke(this) : super.getInitParameterNames();
  }

  public void addViaHeader(Request proxyRequest)
  {
    Object fn = RT.get(this.__clojureFnMap, "addViaHeader");
    if (fn != null) {
      ((IFn)fn).invoke(this, proxyRequest);
    } else {
      super.addViaHeader(proxyRequest);
    }
  }

  public String rewriteTarget(HttpServletRequest request)
  {
    Object fn = RT.get(this.__clojureFnMap, "rewriteTarget");
    // A fn mapped under "rewriteTarget" decides the proxied target for each request, and its
    // String becomes the rewrittenTarget passed to newProxyRequest.
    return fn != null ? (String)((IFn)fn).invoke(this, request) : super.rewriteTarget(request);
  }

  public String getServletInfo()
  {
    Object fn = RT.get(this.__clojureFnMap, "getServletInfo");
    return fn != null ? (String)((IFn)fn).invoke(this) : super.getServletInfo();
  }

  public void __initClojureFnMappings(IPersistentMap map)
  {
    // Replaces the whole map, dropping any earlier entries. It must run before
    // __updateClojureFnMappings, because an update calls cons on the current map.
    this.__clojureFnMap = map;
  }

  public void __updateClojureFnMappings(IPersistentMap map)
  {
    // cons with a map argument merges it in, so keys in the new map replace existing fns of the
    // same name and all other keys stay. For example, merging {"log" f} keeps "doGet" and swaps
    // only "log".
    this.__clojureFnMap = (IPersistentMap)this.__clojureFnMap.cons(map);
  }

  public IPersistentMap __getClojureFnMappings()
  {
    // Returns the current map value, or null if mappings were never installed.
    return this.__clojureFnMap;
  }
}
