/*
 * Sets up the conjure.server.servlet namespace when the class initialises. It creates the Vars,
 * symbols, keywords and metadata maps it needs, switches into the namespace, runs the namespace's
 * loading step, and binds two Vars to function objects. The -service Var bound here is the one the
 * servlet class reads on each service call, so both service overloads reach servlet$_service
 * unless their overload-specific Vars are bound.
 */
package conjure.server;

import clojure.lang.AFn;
import clojure.lang.IFn;
import clojure.lang.IPersistentMap;
import clojure.lang.Keyword;
import clojure.lang.PersistentList;
import clojure.lang.RT;
import clojure.lang.Symbol;
import clojure.lang.Var;

import java.util.Arrays;

public class servlet__init {
	public static Var inNsVar;
	public static AFn nsSymbol;
	public static Var conjureServletVar;
	public static Keyword fileKeyword;
	public static Keyword lineKeyword;
	public static Object conjureServletLine;
	public static Keyword arglistsKeyword;
	public static Object conjureServletArglists;
	public static AFn conjureServletMeta;
	public static Var serviceVar;
	public static Object serviceLine;
	public static Object serviceArglists;
	public static AFn serviceMeta;
	
	static {
		try {
			__init0();

			// pushNSandLoader pushes thread bindings for the current namespace and class loader.
			// The finally pops them even when load throws, so the calling thread's bindings are
			// restored.
			clojure.lang.Compiler.pushNSandLoader(servlet__init.class.getClassLoader());
			try {
				load();
			} finally {
				Var.popThreadBindings();
			}
		} catch (Throwable t) {
			throw rethrow(t);
		}
	}
	
	/**
	 * Must run after __init0, whose fields it reads; in-ns makes conjure.server.servlet the
	 * current namespace before the loading step runs.
	 */
	public static void load() {
		((IFn) servlet__init.inNsVar.getRawRoot())
				.invoke(servlet__init.nsSymbol);

		(new servlet$loading__4784__auto__()).invoke();

		// Metadata is set before bindRoot, so the Var already carries its arglists, line and file
		// once it holds a function.
		servlet__init.conjureServletVar.setMeta((IPersistentMap) servlet__init.conjureServletMeta);
		servlet__init.conjureServletVar.bindRoot(new servlet$conjure_servlet());

		servlet__init.serviceVar.setMeta((IPersistentMap) servlet__init.serviceMeta);
		servlet__init.serviceVar.bindRoot(new servlet$_service());
	}
	public static void __init0() {
		servlet__init.inNsVar = RT.var("clojure.core", "in-ns");
		servlet__init.nsSymbol = Symbol.intern(null,
				"conjure.server.servlet");
		servlet__init.conjureServletVar = RT.var("conjure.server.servlet",
				"conjure-servlet");
		servlet__init.fileKeyword = RT.keyword(null, "file");
		servlet__init.lineKeyword = RT.keyword(null, "line");
		// These values become metadata; for example, conjureServletMeta maps :arglists to ([req]),
		// :line to 6 and :file to the source path given below.
		servlet__init.conjureServletLine =  Integer.valueOf(6);
		servlet__init.arglistsKeyword = RT.keyword(null, "arglists");
		servlet__init.conjureServletArglists = PersistentList.create(Arrays
				.asList(new Object[] { RT.vector(new Object[] { Symbol
						.intern(null, "req") }) }));
		servlet__init.conjureServletMeta = (AFn) RT.map(
				new Object[] {
						servlet__init.arglistsKeyword,
						servlet__init.conjureServletArglists,
						servlet__init.lineKeyword,
						servlet__init.conjureServletLine,
						servlet__init.fileKeyword, "conjure/server/servlet.clj" });
		servlet__init.serviceVar = RT.var("conjure.server.servlet",
				"-service");
		servlet__init.serviceLine = Integer.valueOf(18);
		servlet__init.serviceArglists = PersistentList.create(Arrays
				.asList(new Object[] { RT.vector(new Object[] {
						Symbol.intern(null, "servlet__88__auto__"),
						Symbol.intern(null, "request__89__auto__"),
						Symbol.intern(null, "response__90__auto__") }) }));
		servlet__init.serviceMeta = (AFn) RT.map(
				new Object[] {
						servlet__init.arglistsKeyword,
						servlet__init.serviceArglists,
						servlet__init.lineKeyword,
						servlet__init.serviceLine,
						servlet__init.fileKeyword, "conjure/server/servlet.clj" });
	}

	// Rethrows any throwable without declaring it.
	private static <T extends Throwable> RuntimeException rethrow(Throwable e) throws T {
		throw (T) e;
	}
}
