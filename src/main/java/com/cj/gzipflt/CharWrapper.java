/*
 * Buffers everything a servlet writes into an in-memory byte array instead of the real response,
 * so a filter can read the whole body afterwards through getData. Every call to getOutputStream
 * returns a new FilterServletOutputStream over that one buffer, and getWriter's writer is built on
 * top of it; content length and type are kept locally as well as passed on.
 */
package com.cj.gzipflt;

import java.io.ByteArrayOutputStream;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;

import javax.servlet.ServletOutputStream;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpServletResponseWrapper;

public class CharWrapper extends HttpServletResponseWrapper {
	
	private ByteArrayOutputStream output;
	private int contentLength;
	private String contentType;
	private PrintWriter pw;

	public CharWrapper(HttpServletResponse response) {
		super(response);
		//产生存放数据输出流对象
		output = new ByteArrayOutputStream();
	}
	
	/**
	 * Flushes the writer first so text it still holds reaches the buffer; without this, output
	 * written through getWriter could be missing from the returned bytes.
	 */
	public byte[] getData(){
		try{
			if(pw != null)
				pw.flush();
			output.flush();
		}catch(Exception e){
			
		}
		return output.toByteArray();
	}
	
	public ServletOutputStream getOutputStream(){
		return new FilterServletOutputStream(output);
	}

	public PrintWriter getWriter(){
		if(pw != null)
			return pw;
		try {
			// Encodes in the response's charset; the one writer is kept, and getData() flushes it.
			pw = new PrintWriter(new OutputStreamWriter(getOutputStream(),getCharacterEncoding()),true);
		} catch (Exception e) {
			// Reached if building the encoding writer throws; this writer encodes with the
			// platform default charset.
			pw = new PrintWriter(getOutputStream(), true);
		}
		return pw;
	}

	@Override
	public void setContentLength(int len) {
		this.contentLength = len;
		super.setContentLength(len);
	}

	/**
	 * Returns 0 if setContentLength was never called.
	 */
	public int getContentLength() {
		return contentLength;
	}
	
	@Override
	public void setContentType(String type) {
		this.contentType = type;
		super.setContentType(type);
	}

	public String getContentType() {
		return contentType;
	}
}
