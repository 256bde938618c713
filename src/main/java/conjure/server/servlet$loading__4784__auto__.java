/*
 * Runs the namespace's loading steps: refers all of clojure.core, then loads and refers
 * ring.util.servlet, whose make-service-method the service function needs. The refer and use roots
 * are read on every call, not cached.
 */
package conjure.server;

import clojure.lang.AFn;
import clojure.lang.AFunction;
import clojure.lang.Compiler;
import clojure.lang.IFn;
import clojure.lang.RT;
import clojure.lang.Symbol;
import clojure.lang.Var;

/**
 * The namespace's loading function: it refers clojure.core and uses ring.util.servlet.
 */
public final class servlet$loading__4784__auto__ extends AFunction {
	public static final Var referVar = RT.var("clojure.core", "refer");
	public static final AFn coreSymbol = Symbol.intern(null, "clojure.core");
	public static final Var useVar = RT.var("clojure.core", "use");
	public static final AFn ringServletSymbol = Symbol.intern(null,
			"ring.util.servlet");

	public Object invoke() {
		// Compiler.LOADER is bound to this class's loader, so the namespaces that use loads are
		// looked up where this namespace was found. The finally pops it even when use throws.
		Var.pushThreadBindings(RT.map(new Object[] { Compiler.LOADER,
				getClass().getClassLoader() }));
		try {
			((IFn) referVar.getRawRoot()).invoke(coreSymbol);
			// The result of use becomes this function's return value; if refer throws, use never
			// runs.
			return ((IFn) useVar.getRawRoot()).invoke(ringServletSymbol);
		} finally {
			Var.popThreadBindings();
		}
	}
}
