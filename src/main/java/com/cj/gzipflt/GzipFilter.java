/*
 * Gzips response bodies for clients whose Accept-Encoding mentions gzip. doFilter runs the rest of
 * the chain against a CharWrapper, takes the buffered body, then applies the optional minSize,
 * mimeInclude and mimeExclude parameters to decide whether to send it compressed, with
 * Content-Encoding and the compressed length, or unchanged. Parameters come from the FilterConfig
 * given to init, or to setFilterConfig, which can also build one from a properties file.
 */
package com.cj.gzipflt;

import java.io.ByteArrayOutputStream;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Collections;
import java.util.Enumeration;
import java.util.Properties;
import java.util.zip.GZIPOutputStream;

import javax.servlet.Filter;
import javax.servlet.FilterChain;
import javax.servlet.FilterConfig;
import javax.servlet.ServletContext;
import javax.servlet.ServletException;
import javax.servlet.ServletRequest;
import javax.servlet.ServletResponse;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

public class GzipFilter implements Filter {
	private static final String MIN_SIZE = "minSize";
	private static final String MIME_INCLUDE = "mimeInclude";
	private static final String MIME_EXCLUDE = "mimeExclude";
	/**
	 * Static, so shared by all instances; once init has run, setFilterConfig(FilterConfig) no
	 * longer replaces the config.
	 */
	private static boolean no_init = true;

	private FilterConfig config = null;

	public GzipFilter() {
		
	}

	@Override
	public void doFilter(ServletRequest request, ServletResponse response, FilterChain chain)
			throws ServletException, IOException {
		HttpServletRequest req = (HttpServletRequest) request;
		HttpServletResponse resp = (HttpServletResponse) response;
		if (!isGzip(req)) {
			chain.doFilter(req,resp);
			return;
		}
		// A config must be set before the first compressible request reaches here.
		String minSize = this.config.getInitParameter(MIN_SIZE);
		String mimeInclude=this.config.getInitParameter(MIME_INCLUDE);
		String mimeExclude=this.config.getInitParameter(MIME_EXCLUDE);
		//给servlet装饰响应
		CharWrapper wrapper = new CharWrapper(resp);
		chain.doFilter(req,wrapper);
		// 得到内容
		byte[] content = wrapper.getData();		
		//得到头类型
		String mimeType=wrapper.getContentType();
		// 不带参数(如charset)的类型，用于匹配
		String baseType=(mimeType==null)?null:mimeType.split(";", 2)[0].trim();
		if(content==null)
			return;
		boolean gzip=true;
		// 配置了最小长度时，检查内容长度
		if (minSize != null) {
			// 得到配置的最小长度
			int minSize_val=-1;
			// An unparseable value leaves -1, which no length is below, so the size check then
			// never blocks compression; with "1024", a 500-byte body goes out uncompressed.
			try{
				minSize_val=Integer.parseInt(minSize);
			}catch(Exception e){
				
			}
			//如果内容长度小于最小长度
			if(content.length<minSize_val)
				//放行
				gzip=false;
		}
		
		// Matches by substring: "text/html; charset=UTF-8" gives baseType "text/html", found in
		// "text/html,text/css", so it is compressed; a body with no content type is not.
		if(gzip&&mimeInclude!=null){
			if(mimeType==null)
				gzip=false;
			else
				gzip=(mimeInclude.indexOf(baseType)>=0)?true:false;
		}
		
		// A listed type is sent uncompressed; a body with no content type is still compressed.
		if(gzip&&mimeExclude!=null){
			if(mimeType==null)
				gzip=true;
			else
				gzip=(mimeExclude.indexOf(baseType)<0)?true:false;
		}
		
		// Uncompressed path copies the type and the exact byte length back to the real response.
		if(gzip==false){
			//放行
			if(mimeType!=null)
				resp.setContentType(mimeType);
			resp.setContentLength(content.length);
			OutputStream outStr=resp.getOutputStream();
			outStr.write(content);
			outStr.flush();
			outStr.close();
			return;
		}
		//产生存放数据输出流对象
		ByteArrayOutputStream output = new ByteArrayOutputStream();
		// 产生gzip流
		GZIPOutputStream gout = new GZIPOutputStream(output);
		//将内容写入
		gout.write(content);		
		// Closing writes the gzip trailer, so it must precede toByteArray or the data would be
		// incomplete.
		try{
			//刷新
			gout.flush();
			//关闭
			gout.close();	
			output.flush();
			output.close();
		}catch(Exception e){
		}
		//得到gzip后的内容
		byte[] out=output.toByteArray();
		//设置响应头为gzip
		resp.setHeader("Content-Encoding", "gzip");
		// 写一个长度给浏览器
		resp.setContentLength(out.length);
		// 写到浏览器
		OutputStream totalOut=resp.getOutputStream();
		totalOut.write(out);
		totalOut.flush();
		totalOut.close();
	}

	/**
	 * 这个过滤器初始化只调用一次
	 */
	@Override
	public void init(FilterConfig config) throws ServletException {
		this.config = config;
		no_init = false;
	}

	public void setFilterConfig(FilterConfig config) {
		if(no_init){
			no_init = false;
			this.config = config;	
		}
	}

	/**
	 * 从properties文件读取初始化参数
	 */
	public void setFilterConfig(String path) {
		final Properties props = new Properties();
		// If the file cannot be read, the current config is left unchanged.
		try (InputStream in = new FileInputStream(path)) {
			props.load(in);
		} catch (IOException e) {
			return;
		}
		// Init parameters are read from the loaded properties; the servlet context is null.
		setFilterConfig(new FilterConfig() {
			public String getFilterName() {
				return path;
			}

			public ServletContext getServletContext() {
				return null;
			}

			public String getInitParameter(String name) {
				return props.getProperty(name);
			}

			public Enumeration<String> getInitParameterNames() {
				return Collections.enumeration(props.stringPropertyNames());
			}
		});
	}

	public FilterConfig getFilterConfig() {
		return this.config;
	}

	@Override
	public void destroy() {
	}

	private boolean isGzip(HttpServletRequest req) {
		String header = req.getHeader("Accept-Encoding");
		if (header == null)
			return false;
		//JSP页面出错时不压缩
		if (req.getAttribute("javax.servlet.jsp.jspException") != null)
			return false;
		// Any occurrence counts, for example "deflate, gzip".
		if (header.indexOf("gzip") >= 0)
			return true;
		return false;
	}

}
