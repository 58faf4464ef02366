/*
 * Checks, as one ordered sequence, how GzipFilter picks its FilterConfig. A path to a missing file
 * yields no config, and a readable properties file becomes a config whose init parameters are
 * exactly its keys. A config object set directly is ignored while one is already held, and init
 * replaces it.
 */
package com.cj.gzipflt;

import static org.junit.Assert.*;

import java.io.*;
import java.lang.reflect.Proxy;
import java.util.Collections;

import javax.servlet.FilterConfig;

import org.junit.*;
import org.junit.rules.TemporaryFolder;

/** no_init is static: this sequence needs a JVM of its own, where no config was set yet. */
public class FilterConfigTest {
	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	@Test
	public void firstConfigIsKeptUntilInit() throws Exception {
		GzipFilter f = new GzipFilter();
		f.setFilterConfig(tmp.getRoot() + "/missing.properties");
		assertNull(f.getFilterConfig());

		File file = tmp.newFile("gzip.properties");
		try (Writer w = new FileWriter(file)) {
			w.write("minSize=7\nmimeExclude=image/png\n");
		}
		f.setFilterConfig(file.getPath());
		FilterConfig fromFile = f.getFilterConfig();
		assertEquals("7", fromFile.getInitParameter("minSize"));
		assertEquals("image/png", fromFile.getInitParameter("mimeExclude"));
		// Exactly the two keys written, so loading adds no other parameters.
		assertEquals(2, Collections.list(fromFile.getInitParameterNames()).size());

		// A dynamic proxy answering null to every method; only its identity is compared.
		FilterConfig other = (FilterConfig) Proxy.newProxyInstance(getClass().getClassLoader(),
				new Class<?>[] { FilterConfig.class }, (p, m, a) -> null);
		f.setFilterConfig(other);
		assertSame(fromFile, f.getFilterConfig());
		f.init(other);
		assertSame(other, f.getFilterConfig());
	}
}
