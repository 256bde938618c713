/*
 * Builds one ring service function per servlet instance by handing the conjure-servlet var to
 * ring.util.servlet/make-service-method, then forwards every servlet, request and response triple
 * to it.
 */
package conjure.server;

import clojure.lang.AFunction;
import clojure.lang.IFn;
import clojure.lang.RT;
import clojure.lang.Var;

/**
 * The servlet's service method, made from the conjure-servlet handler by
 * ring.util.servlet/make-service-method.
 */
public final class servlet$_service extends AFunction {
	/**
	 * Its root is read once, when an instance is built, so rebinding make-service-method
	 * afterwards leaves existing instances unchanged.
	 */
	public static final Var makeServiceMethodVar = RT.var("ring.util.servlet",
			"make-service-method");
	public static final Var conjureServletVar = RT.var("conjure.server.servlet",
			"conjure-servlet");

	// Made once from the var itself, not its value, so a handler rebound at runtime serves the
	// next request.
	private final IFn service = (IFn) ((IFn) makeServiceMethodVar.getRawRoot())
			.invoke(conjureServletVar);

	public Object invoke(Object servlet, Object request, Object response) {
		return service.invoke(servlet, request, response);
	}
}
