/*
 * Ring handler that echoes the request line: it reads :request-method and :uri from the request
 * map and returns a 200 text/plain response whose body joins them.
 */
package conjure.server;

import clojure.lang.AFn;
import clojure.lang.AFunction;
import clojure.lang.IFn;
import clojure.lang.Keyword;
import clojure.lang.RT;
import clojure.lang.Var;

/**
 * The namespace's ring handler. It answers every request with its method in capitals, a space and
 * its uri, such as "GET /hello".
 */
public final class servlet$conjure_servlet extends AFunction {
	public static final Keyword requestMethodKeyword = RT.keyword(null, "request-method");
	public static final Keyword uriKeyword = RT.keyword(null, "uri");
	public static final Var nameVar = RT.var("clojure.core", "name");
	public static final Var strVar = RT.var("clojure.core", "str");
	public static final Keyword statusKeyword = RT.keyword(null, "status");
	public static final Object status = Long.valueOf(200);
	public static final Keyword headersKeyword = RT.keyword(null, "headers");
	/**
	 * Built once at class load and shared by every response this handler returns.
	 */
	public static final AFn headers = (AFn) RT.map(new Object[] { "Content-Type",
			"text/plain" });
	public static final Keyword bodyKeyword = RT.keyword(null, "body");

	public Object invoke(Object req) {
		// name turns a keyword such as :post into "post", which the next line upper-cases.
		Object method = ((IFn) nameVar.getRawRoot()).invoke(requestMethodKeyword.invoke(req));
		// str joins the three parts, so a POST to /orders/7 gives "POST /orders/7"; a nil uri
		// prints as nothing.
		Object body = ((IFn) strVar.getRawRoot()).invoke(((String) method).toUpperCase(), " ",
				uriKeyword.invoke(req));
		return RT.map(new Object[] { statusKeyword, status, headersKeyword, headers, bodyKeyword,
				body });
	}
}
