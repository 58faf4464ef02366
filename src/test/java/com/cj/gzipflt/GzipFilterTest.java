/*
 * Starts an embedded Jetty server on a free loopback port, with one servlet under every path and
 * GzipFilter instances mapped to path prefixes with different init parameters. It then fetches
 * pages over HTTP and checks whether each came back gzip-encoded. get verifies the encoding and
 * Content-Length and decodes the body, which is compared with body(n). The server is shared by
 * every test in the class.
 */
package com.cj.gzipflt;

import static org.junit.Assert.*;

import java.io.*;
import java.net.*;
import java.util.EnumSet;
import java.util.zip.GZIPInputStream;

import javax.servlet.*;
import javax.servlet.http.*;

import org.eclipse.jetty.server.*;
import org.eclipse.jetty.servlet.*;
import org.junit.*;

public class GzipFilterTest {
	static Server server;
	static ServletContextHandler ctx;

	/** Writes "n" pieces with type "t", by getWriter() when "w" is given; /fwd/ forwards to /err/. */
	static HttpServlet content = new HttpServlet() {
		protected void doGet(HttpServletRequest req, HttpServletResponse resp) throws ServletException, IOException {
			if (req.getPathInfo().startsWith("/fwd")) {
				// This attribute carries a JSP exception; the test expects the filter to leave
				// such a response uncompressed.
				if (req.getParameter("e") != null)
					req.setAttribute("javax.servlet.jsp.jspException", new Exception());
				req.getRequestDispatcher("/err/").forward(req, resp);
				return;
			}
			if (req.getParameter("t") != null)
				resp.setContentType(req.getParameter("t"));
			String s = body(Integer.parseInt(req.getParameter("n")));
			if (req.getParameter("w") != null)
				resp.getWriter().print(s);
			else
				resp.getOutputStream().write(s.getBytes("UTF-8"));
		}
	};

	static String body(int n) {
		StringBuilder b = new StringBuilder();
		// Each piece is 8 characters and 12 UTF-8 bytes, so n=2 gives 24 bytes and n=20 gives 240,
		// on either side of the minSize of 100 used under /min/.
		while (n-- > 0)
			b.append("gzip 压缩 ");
		return b.toString();
	}

	static void map(String path, DispatcherType type, String... params) {
		FilterHolder h = new FilterHolder(GzipFilter.class);
		for (int i = 0; i < params.length; i += 2)
			h.setInitParameter(params[i], params[i + 1]);
		ctx.addFilter(h, path, EnumSet.of(type));
	}

	@BeforeClass
	public static void start() throws Exception {
		// Port 0 lets the system pick a free port; open reads the bound port back from the first
		// connector.
		server = new Server(new InetSocketAddress("127.0.0.1", 0));
		ctx = new ServletContextHandler();
		ctx.addServlet(new ServletHolder(content), "/*");
		map("/a/*", DispatcherType.REQUEST);
		map("/min/*", DispatcherType.REQUEST, "minSize", "100");
		map("/bad/*", DispatcherType.REQUEST, "minSize", "abc");
		map("/inc/*", DispatcherType.REQUEST, "mimeInclude", "text/html");
		map("/exc/*", DispatcherType.REQUEST, "mimeExclude", "image/png");
		map("/err/*", DispatcherType.FORWARD);
		server.setHandler(ctx);
		server.start();
	}

	@AfterClass
	public static void stop() throws Exception {
		server.stop();
	}

	static HttpURLConnection open(String path) throws IOException {
		int port = ((ServerConnector) server.getConnectors()[0]).getLocalPort();
		return (HttpURLConnection) new URL("http://127.0.0.1:" + port + path).openConnection();
	}

	static byte[] read(InputStream in) throws IOException {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		for (int b; (b = in.read()) >= 0;)
			out.write(b);
		return out.toByteArray();
	}

	/** Requests path as a gzip client, checks encoding and length, returns the text in its declared charset. */
	static String get(String path, boolean zipped) throws IOException {
		HttpURLConnection c = open(path);
		c.setRequestProperty("Accept-Encoding", "gzip");
		byte[] b = read(c.getInputStream());
		assertEquals(zipped ? "gzip" : null, c.getContentEncoding());
		// Content-Length must equal the bytes actually received, so a header still carrying the
		// uncompressed size would fail here.
		assertEquals(b.length, c.getContentLength());
		if (zipped)
			b = read(new GZIPInputStream(new ByteArrayInputStream(b)));
		String t = String.valueOf(c.getContentType());
		// Decodes with whatever follows "charset=" in Content-Type, such as GBK, and falls back to
		// UTF-8; String.valueOf turns a missing header into "null", which has no charset.
		return new String(b, t.contains("charset=") ? t.substring(t.indexOf("charset=") + 8) : "UTF-8");
	}

	@Test
	public void compressesOnlyForGzipClients() throws IOException {
		assertEquals(body(20), get("/a/?n=20", true));
		HttpURLConnection c = open("/a/?n=20");
		assertNull(c.getContentEncoding());
		assertEquals(body(20), new String(read(c.getInputStream()), "UTF-8"));
	}

	@Test
	public void minSize() throws IOException {
		assertEquals(body(2), get("/min/?n=2", false));
		assertEquals(body(20), get("/min/?n=20", true));
		// A non-numeric minSize does not stop a 24-byte body from being compressed.
		assertEquals(body(2), get("/bad/?n=2", true));
	}

	@Test
	public void mimeInclude() throws IOException {
		assertEquals(body(20), get("/inc/?n=20&t=text/html", true));
		// A charset parameter after the type still counts as text/html.
		assertEquals(body(20), get("/inc/?n=20&t=text/html;charset=UTF-8", true));
		assertEquals(body(20), get("/inc/?n=20&t=text/plain", false));
		// With no content type set, the include list leaves the body plain.
		assertEquals(body(20), get("/inc/?n=20", false));
	}

	@Test
	public void mimeExclude() throws IOException {
		assertEquals(body(20), get("/exc/?n=20&t=image/png", false));
		assertEquals(body(20), get("/exc/?n=20&t=image/png;q=1", false));
		assertEquals(body(20), get("/exc/?n=20&t=text/html", true));
		assertEquals(body(20), get("/exc/?n=20", true));
	}

	@Test
	public void jspErrorIsNotCompressed() throws IOException {
		assertEquals(body(20), get("/fwd/?n=20&e=1", false));
		assertEquals(body(20), get("/fwd/?n=20", true));
	}

	@Test
	public void writerContentArrivesWhole() throws IOException {
		assertEquals(body(20), get("/a/?n=20&w=1&t=text/html;charset=UTF-8", true));
		// In GBK each ideograph takes two bytes, so body(2) is 20 bytes, under the 100-byte
		// minimum, and must arrive whole through the writer in that charset.
		assertEquals(body(2), get("/min/?n=2&w=1&t=text/html;charset=GBK", false));
	}
}
