/*
 * Lets each lifecycle, request and Object method of an HttpServlet be supplied by a function held
 * in a Clojure Var of the conjure.server.servlet namespace. Loading the class interns one Var per
 * method name and then loads the namespace, which may bind those Vars. Every override reads its
 * Var at call time. If the Var holds a function, the override calls it with this followed by the
 * Java arguments; otherwise it defers to HttpServlet. Rebinding a Var therefore changes the
 * servlet's behaviour on the next call without rebuilding the class.
 */
package conjure.server;

import clojure.lang.IFn;
import clojure.lang.RT;
import clojure.lang.Var;

import java.io.IOException;
import java.util.Enumeration;

import javax.servlet.ServletConfig;
import javax.servlet.ServletContext;
import javax.servlet.ServletException;
import javax.servlet.ServletRequest;
import javax.servlet.ServletResponse;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
 * Instances hold no fields of their own: all dispatch state lives in the shared static Vars, so
 * every instance in the JVM calls the same functions.
 */
public class servlet extends HttpServlet {

// Vars in the Clojure namespace that may implement each method; unbound or nil falls back to HttpServlet.
private final static Var mainVar =
              Var.internPrivate("conjure.server.servlet", "-main");
private final static Var getServletContextVar =
              Var.internPrivate("conjure.server.servlet", "-getServletContext");
private final static Var getInitParameterVar =
              Var.internPrivate("conjure.server.servlet", "-getInitParameter");
private final static Var doPutVar =
              Var.internPrivate("conjure.server.servlet", "-doPut");
private final static Var logVar =
              Var.internPrivate("conjure.server.servlet", "-log");
private final static Var getInitParameterNamesVar =
              Var.internPrivate("conjure.server.servlet", "-getInitParameterNames");
private final static Var doHeadVar =
              Var.internPrivate("conjure.server.servlet", "-doHead");
private final static Var doGetVar =
              Var.internPrivate("conjure.server.servlet", "-doGet");
private final static Var doPostVar =
              Var.internPrivate("conjure.server.servlet", "-doPost");
private final static Var toStringVar =
              Var.internPrivate("conjure.server.servlet", "-toString");
private final static Var initVar =
              Var.internPrivate("conjure.server.servlet", "-init");
private final static Var getServletConfigVar =
              Var.internPrivate("conjure.server.servlet", "-getServletConfig");
private final static Var doOptionsVar =
              Var.internPrivate("conjure.server.servlet", "-doOptions");
private final static Var getLastModifiedVar =
              Var.internPrivate("conjure.server.servlet", "-getLastModified");
private final static Var serviceVar =
              Var.internPrivate("conjure.server.servlet", "-service");
private final static Var doDeleteVar =
              Var.internPrivate("conjure.server.servlet", "-doDelete");
private final static Var getServletNameVar =
              Var.internPrivate("conjure.server.servlet", "-getServletName");
private final static Var doTraceVar =
              Var.internPrivate("conjure.server.servlet", "-doTrace");
private final static Var destroyVar =
              Var.internPrivate("conjure.server.servlet", "-destroy");
private final static Var hashCodeVar =
              Var.internPrivate("conjure.server.servlet", "-hashCode");
private final static Var cloneVar =
              Var.internPrivate("conjure.server.servlet", "-clone");
private final static Var getServletInfoVar =
              Var.internPrivate("conjure.server.servlet", "-getServletInfo");
private final static Var equalsVar =
              Var.internPrivate("conjure.server.servlet", "-equals");
/**
 * The -log-String and -log-String-Throwable Vars are tried before the shared -log Var. Without
 * them, a single -log function must accept both two arguments (servlet, message) and three
 * (servlet, message, throwable).
 */
private final static Var logStringVar =
              Var.internPrivate("conjure.server.servlet", "-log-String");
private final static Var logStringThrowableVar =
              Var.internPrivate("conjure.server.servlet", "-log-String-Throwable");
/**
 * -init serves both init overloads: it receives (this) from init() and (this, config) from
 * init(ServletConfig), so it needs both arities unless the overload-specific Vars are bound.
 */
private final static Var initVoidVar =
              Var.internPrivate("conjure.server.servlet", "-init-void");
private final static Var initServletConfigVar =
              Var.internPrivate("conjure.server.servlet", "-init-ServletConfig");
/**
 * -service is the fallback for both service overloads, and each calls it with the servlet, request
 * and response.
 */
private final static Var serviceHttpRequestHttpResponseVar =
              Var.internPrivate("conjure.server.servlet", "-service-HttpServletRequest-HttpServletResponse");
private final static Var serviceServletRequestServletResponseVar =
              Var.internPrivate("conjure.server.servlet", "-service-ServletRequest-ServletResponse");
// Loads the Clojure namespace that binds the implementation vars.
static {
	// Runs after the field initialisers above, because static initialisers execute in textual
	// order, so the Vars already exist when the namespace binds them. A failure here stops the
	// class from initialising.
	RT.var("clojure.core", "load").invoke("/conjure/server/servlet");
}

@Override
public void init() throws ServletException {
  Object f;

  // Tries -init-void, then -init; only when both are unbound or nil does HttpServlet's own
  // no-argument init run.
  f = initVoidVar.isBound() ? initVoidVar.get() : null;
  if(f == null)
    {
      f = initVar.isBound() ? initVar.get() : null;
      if(f == null)
        {
          super.init();
          // Returning here keeps the invoke below from running with a null function.
          return;
        }
    }

  (((clojure.lang.IFn)f)).invoke(this);
}

@Override
public void doOptions(HttpServletRequest request, HttpServletResponse response) throws ServletException, IOException {
  Object f;

  // Each doXxx method has exactly one Var and no shared fallback Var, unlike init, service and
  // log.
  f = doOptionsVar.isBound() ? doOptionsVar.get() : null;
  if(f != null)
    {
      (((clojure.lang.IFn)f)).invoke(this, request, response);
    }
  else
    {
      super.doOptions(request, response);
    }
}

@Override
public String getInitParameter(String name){
  Object f;

  f = getInitParameterVar.isBound() ? getInitParameterVar.get() : null;
  // The result is cast to String, so the function must return a string or nil; nil comes back to
  // the caller as an absent parameter.
  return (f != null) ? ((String) (((clojure.lang.IFn)f)).invoke(this, name))
                     : super.getInitParameter(name);
}

@Override
public void service(HttpServletRequest request, HttpServletResponse response) throws ServletException, IOException {
  Object f;

  // The HTTP-typed overload looks for its own Var first and then for the shared -service.
  f = serviceHttpRequestHttpResponseVar.isBound() ? serviceHttpRequestHttpResponseVar.get() : null;
  if(f == null)
    {
      f = serviceVar.isBound() ? serviceVar.get() : null;
      if(f == null)
        {
          // HttpServlet's service picks doGet, doPost, doPut and the other doXxx methods by HTTP
          // method. Each of those overrides below then consults its own Var, so with no service
          // function bound, requests are still routed per method.
          super.service(request, response);
          return;
        }
    }

  (((clojure.lang.IFn)f)).invoke(this, request, response);
}

@Override
public boolean equals(Object other){
  Object f;

  f = equalsVar.isBound() ? equalsVar.get() : null;
  // The result is unboxed from Boolean, so the function must return a Boolean rather than some
  // other truthy value.
  return (f != null) ? ((Boolean) (((clojure.lang.IFn)f)).invoke(this, other))
                     : super.equals(other);
}

@Override
public void doDelete(HttpServletRequest request, HttpServletResponse response) throws ServletException, IOException {
  Object f;

  f = doDeleteVar.isBound() ? doDeleteVar.get() : null;
  if(f != null)
    {
      (((clojure.lang.IFn)f)).invoke(this, request, response);
    }
  else
    {
      super.doDelete(request, response);
    }
}

@Override
public String toString(){
  Object f;

  f = toStringVar.isBound() ? toStringVar.get() : null;
  return (f != null) ? ((String) (((clojure.lang.IFn)f)).invoke(this))
                     : super.toString();
}

@Override
public void service(ServletRequest request, ServletResponse response) throws ServletException, IOException {
  Object f;

  // This is the entry point the container calls. The -service-ServletRequest-ServletResponse Var
  // wins, then -service; only when both are unbound or nil does HttpServlet cast to the HTTP types
  // and call the overload above.
  f = serviceServletRequestServletResponseVar.isBound() ? serviceServletRequestServletResponseVar.get() : null;
  if(f == null)
    {
      f = serviceVar.isBound() ? serviceVar.get() : null;
      if(f == null)
        {
          super.service(request, response);
          return;
        }
    }

  (((clojure.lang.IFn)f)).invoke(this, request, response);
}

@Override
public void doTrace(HttpServletRequest request, HttpServletResponse response) throws ServletException, IOException {
  Object f;

  f = doTraceVar.isBound() ? doTraceVar.get() : null;
  if(f != null)
    {
      (((clojure.lang.IFn)f)).invoke(this, request, response);
    }
  else
    {
      super.doTrace(request, response);
    }
}

@Override
public void destroy(){
  Object f;

  // The Var is read when the container takes the servlet out of service, so a function bound after
  // startup still runs here.
  f = destroyVar.isBound() ? destroyVar.get() : null;
  if(f != null)
    {
      (((clojure.lang.IFn)f)).invoke(this);
    }
  else
    {
      super.destroy();
    }
}

@Override
public long getLastModified(HttpServletRequest request){
  Object f;

  f = getLastModifiedVar.isBound() ? getLastModifiedVar.get() : null;
  // The function may return any Number, and longValue narrows it, so 1.5 becomes 1. HttpServlet's
  // default is -1, meaning the modification time is unknown.
  return (f != null) ? ((Number) (((clojure.lang.IFn)f)).invoke(this, request)).longValue()
                     : super.getLastModified(request);
}

@Override
public void doPut(HttpServletRequest request, HttpServletResponse response) throws ServletException, IOException {
  Object f;

  f = doPutVar.isBound() ? doPutVar.get() : null;
  if(f != null)
    {
      (((clojure.lang.IFn)f)).invoke(this, request, response);
    }
  else
    {
      super.doPut(request, response);
    }
}

@Override
public Object clone() throws CloneNotSupportedException {
  Object f;

  f = cloneVar.isBound() ? cloneVar.get() : null;
  // Whatever the function returns is handed back unchanged, without a cast to this class.
  return (f != null) ? (((clojure.lang.IFn)f)).invoke(this)
                     : super.clone();
}

@Override
public String getServletName(){
  Object f;

  f = getServletNameVar.isBound() ? getServletNameVar.get() : null;
  return (f != null) ? ((String) (((clojure.lang.IFn)f)).invoke(this))
                     : super.getServletName();
}

@Override
public ServletContext getServletContext(){
  Object f;

  f = getServletContextVar.isBound() ? getServletContextVar.get() : null;
  return (f != null) ? ((ServletContext) (((clojure.lang.IFn)f)).invoke(this))
                     : super.getServletContext();
}

@Override
public Enumeration getInitParameterNames(){
  Object f;

  f = getInitParameterNamesVar.isBound() ? getInitParameterNamesVar.get() : null;
  return (f != null) ? ((Enumeration) (((clojure.lang.IFn)f)).invoke(this))
                     : super.getInitParameterNames();
}

@Override
public void init(ServletConfig config) throws ServletException {
  Object f;

  // Tries -init-ServletConfig, then -init. Only super.init(config) stores the config for later
  // getServletConfig calls and then calls the no-argument init above, so a bound function takes
  // over both steps.
  f = initServletConfigVar.isBound() ? initServletConfigVar.get() : null;
  if(f == null)
    {
      f = initVar.isBound() ? initVar.get() : null;
      if(f == null)
        {
          super.init(config);
          return;
        }
    }

  (((clojure.lang.IFn)f)).invoke(this, config);
}

@Override
public int hashCode(){
  Object f;

  f = hashCodeVar.isBound() ? hashCodeVar.get() : null;
  // intValue keeps the low 32 bits, so a returned long of 4294967297 gives a hash of 1.
  return (f != null) ? ((Number) (((clojure.lang.IFn)f)).invoke(this)).intValue()
                     : super.hashCode();
}

@Override
public void log(String message){
  Object f;

  // Uses the same fallback order as the two-argument log below, and both share -log.
  f = logStringVar.isBound() ? logStringVar.get() : null;
  if(f == null)
    {
      f = logVar.isBound() ? logVar.get() : null;
      if(f == null)
        {
          super.log(message);
          return;
        }
    }

  (((clojure.lang.IFn)f)).invoke(this, message);
}

@Override
public void log(String message, Throwable throwable){
  Object f;

  f = logStringThrowableVar.isBound() ? logStringThrowableVar.get() : null;
  if(f == null)
    {
      f = logVar.isBound() ? logVar.get() : null;
      if(f == null)
        {
          super.log(message, throwable);
          return;
        }
    }

  (((clojure.lang.IFn)f)).invoke(this, message, throwable);
}

@Override
public String getServletInfo(){
  Object f;

  f = getServletInfoVar.isBound() ? getServletInfoVar.get() : null;
  return (f != null) ? ((String) (((clojure.lang.IFn)f)).invoke(this))
                     : super.getServletInfo();
}

@Override
public void doHead(HttpServletRequest request, HttpServletResponse response) throws ServletException, IOException {
  Object f;

  f = doHeadVar.isBound() ? doHeadVar.get() : null;
  if(f != null)
    {
      (((clojure.lang.IFn)f)).invoke(this, request, response);
    }
  else
    {
      // Without a function, HttpServlet answers HEAD by running doGet against a response that
      // discards the body, so -doGet also governs HEAD requests.
      super.doHead(request, response);
    }
}

@Override
public ServletConfig getServletConfig(){
  Object f;

  f = getServletConfigVar.isBound() ? getServletConfigVar.get() : null;
  return (f != null) ? ((ServletConfig) (((clojure.lang.IFn)f)).invoke(this))
                     : super.getServletConfig();
}

@Override
public void doGet(HttpServletRequest request, HttpServletResponse response) throws ServletException, IOException {
  Object f;

  f = doGetVar.isBound() ? doGetVar.get() : null;
  if(f != null)
    {
      (((clojure.lang.IFn)f)).invoke(this, request, response);
    }
  else
    {
      // HttpServlet's default doGet replies with an error saying GET is not supported.
      super.doGet(request, response);
    }
}

@Override
public void doPost(HttpServletRequest request, HttpServletResponse response) throws ServletException, IOException {
  Object f;

  f = doPostVar.isBound() ? doPostVar.get() : null;
  if(f != null)
    {
      (((clojure.lang.IFn)f)).invoke(this, request, response);
    }
  else
    {
      super.doPost(request, response);
    }
}

/**
 * Unlike the instance methods, main has no HttpServlet fallback, so without a -main function the
 * call throws. The arguments are applied as a seq; an empty array gives a nil seq, so -main is
 * then called with no arguments.
 */
public static void main(String[] args){
  Object main;

  main = mainVar.isBound() ? mainVar.get() : null;
  if(main != null) {
      (((clojure.lang.IFn)main)).applyTo(RT.seq(args));
    }
  else {
      throw new UnsupportedOperationException("conjure.server.servlet/-main not defined");
    }
}

}
