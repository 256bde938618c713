/*
 * Starts one embedded Jetty server on a free loopback port for the whole class, maps the servlet
 * class to every path, and drives it over HTTP or through the holder's live instance. Tests rebind
 * the namespace's vars to change behaviour between requests; bind keeps each var's first root so
 * restore puts it back after every test. record appends each call to calls, letting a test check
 * which var ran and with which arguments.
 */
package conjure.server;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.fail;

import clojure.java.api.Clojure;
import clojure.lang.IFn;
import clojure.lang.ISeq;
import clojure.lang.RT;
import clojure.lang.RestFn;
import clojure.lang.Var;

import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.eclipse.jetty.server.Server;
import org.eclipse.jetty.server.ServerConnector;
import org.eclipse.jetty.servlet.ServletContextHandler;
import org.eclipse.jetty.servlet.ServletHolder;
import org.junit.After;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/** Every test goes through the servlet that embedded Jetty loads, and restores the vars it binds. */
public class ServletTest {
	private static Server server;
	private static ServletHolder holder;
	private static int port;

	/**
	 * Instance fields, so each test method starts with empty maps because JUnit creates a new
	 * instance per test.
	 */
	private final Map<Var, Object> saved = new LinkedHashMap<>();
	private final List<Object> calls = new ArrayList<>();

	@BeforeClass
	public static void start() throws Exception {
		server = new Server();
		ServerConnector connector = new ServerConnector(server);
		connector.setHost("127.0.0.1");
		// Port 0 lets the OS pick a free port; the real one is only known after start, hence the
		// later getLocalPort.
		connector.setPort(0);
		server.addConnector(connector);
		ServletContextHandler context = new ServletContextHandler();
		holder = context.addServlet(servlet.class, "/*");
		server.setHandler(context);
		server.start();
		port = connector.getLocalPort();
	}

	@AfterClass
	public static void stop() throws Exception {
		server.stop();
	}

	@After
	public void restore() {
		// An unbound var's root is its Unbound marker, and binding that back leaves it unbound.
		saved.forEach(Var::bindRoot);
	}

	@Test
	public void servesEachRequestThroughTheHandler() throws Exception {
		assertEquals("200 GET /hello", request("GET", "/hello"));
		assertEquals("200 POST /orders/7", request("POST", "/orders/7"));
		// split drops any charset parameter appended to the content type.
		assertEquals("text/plain", connect("GET", "/hello").getContentType().split(";")[0]);
		Object meta = var("conjure-servlet").meta();
		assertEquals(6, RT.get(meta, RT.keyword(null, "line")));
		assertEquals("conjure/server/servlet.clj", RT.get(meta, RT.keyword(null, "file")));
	}

	@Test
	public void reboundVarsServeTheNextRequest() throws Exception {
		bind("conjure-servlet", eval("(fn [req] {:status 201 :body (str \"new \" (:uri req))})"));
		assertEquals("201 new /hello", request("GET", "/hello"));

		// With -service nil, GET is no longer routed through the handler, and the test expects 405
		// until -doGet is bound.
		bind("-service", null);
		assertEquals(405, connect("GET", "/hello").getResponseCode());
		bind("-doGet", eval("(fn [_ _ response] (.print (.getWriter response) \"doGet\"))"));
		assertEquals("200 doGet", request("GET", "/hello"));
	}

	@Test
	public void typedNamesWinOverSharedNames() throws Exception {
		servlet s = servlet();
		Throwable t = new Throwable();
		bind("-log", record("-log"));
		bind("-log-String", record("-log-String"));
		bind("-init", record("-init"));
		bind("-init-void", record("-init-void"));
		// One argument reaches -log-String while two reach -log, and init() prefers -init-void;
		// the untyped bindings must stay unused.
		s.log("one");
		s.log("two", t);
		s.init();
		assertEquals(Arrays.asList(Arrays.asList("-log-String", s, "one"),
				Arrays.asList("-log", s, "two", t), Arrays.asList("-init-void", s)), calls);
	}

	@Test
	public void mainNeedsItsVarAndSpreadsTheArguments() {
		try {
			// Without a -main root, main throws UnsupportedOperationException naming the missing
			// var.
			servlet.main(new String[] { "a" });
			fail("main ran with -main unbound");
		} catch (UnsupportedOperationException e) {
			assertEquals("conjure.server.servlet/-main not defined", e.getMessage());
		}
		bind("-main", record("-main"));
		// Each string becomes its own argument, so calls gets ("-main" "a" "b"), with no servlet
		// instance since main is static.
		servlet.main(new String[] { "a", "b" });
		assertEquals(Arrays.asList(Arrays.asList("-main", "a", "b")), calls);
	}

	@Test
	public void resultsAreConvertedAsDescribed() throws Exception {
		servlet s = servlet();
		bind("-getLastModified", eval("(fn [_ _] 1.5)"));
		bind("-hashCode", eval("(fn [_] 4294967297)"));
		bind("-getInitParameter", eval("(fn [_ _] nil)"));
		// 1.5 becomes 1L, and 4294967297, which is 2^32 + 1, keeps only its low 32 bits when made
		// an int, giving 1.
		assertEquals(1L, s.getLastModified(null));
		assertEquals(1, s.hashCode());
		assertNull(s.getInitParameter("any"));
	}

	private static servlet servlet() throws Exception {
		return (servlet) holder.getServlet();
	}

	private static Var var(String name) {
		return RT.var("conjure.server.servlet", name);
	}

	private static Object eval(String code) {
		return Clojure.var("clojure.core", "eval").invoke(Clojure.read(code));
	}

	/** Binds the var's root, keeping the old root for restore. */
	private void bind(String name, Object value) {
		Var var = var(name);
		// putIfAbsent keeps the root from before the first bind, so binding one var twice in a
		// test still restores the original.
		saved.putIfAbsent(var, var.getRawRoot());
		var.bindRoot(value);
	}

	/** A function that records its name and arguments in calls. */
	private IFn record(String name) {
		return new RestFn() {
			public int getRequiredArity() {
				return 0;
			}

			protected Object doInvoke(Object args) {
				// args holds every argument since the required arity is 0; with none, args is null
				// and the entry is just the name, e.g. ("-init-void" s) lists only the servlet.
				calls.add(RT.cons(name, (ISeq) args));
				return null;
			}
		};
	}

	private HttpURLConnection connect(String method, String path) throws IOException {
		HttpURLConnection c = (HttpURLConnection) new URL("http://127.0.0.1:" + port + path).openConnection();
		c.setRequestMethod(method);
		return c;
	}

	private String request(String method, String path) throws IOException {
		HttpURLConnection c = connect(method, path);
		try (InputStream in = c.getInputStream()) {
			// ISO_8859_1 maps each byte to one char, so ASCII bodies compare exactly;
			// getInputStream throws for error statuses, which is why the 405 check uses connect
			// instead.
			return c.getResponseCode() + " " + new String(in.readAllBytes(), StandardCharsets.ISO_8859_1);
		}
	}
}
