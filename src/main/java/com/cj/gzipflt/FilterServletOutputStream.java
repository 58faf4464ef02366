/*
 * Adapts an OutputStream to the ServletOutputStream type, handing single bytes and byte ranges
 * straight to it and reporting itself as always ready.
 */
package com.cj.gzipflt;

import java.io.IOException;
import java.io.OutputStream;

import javax.servlet.ServletOutputStream;
import javax.servlet.WriteListener;

/**
 * The servlet's output stream, writing every byte into the wrapper's buffer.
 */
public class FilterServletOutputStream extends ServletOutputStream {

	private OutputStream output;

	public FilterServletOutputStream(OutputStream output) {
		this.output = output;
	}

	@Override
	public void write(int b) throws IOException {
		output.write(b);
	}

	@Override
	public void write(byte[] b, int off, int len) throws IOException {
		output.write(b, off, len);
	}

	@Override
	public boolean isReady() {
		return true;
	}

	@Override
	public void setWriteListener(WriteListener listener) {
		try {
			// The listener is invoked at once on the registering thread, since isReady never
			// returns false; an IOException it throws goes to the same listener's onError.
			listener.onWritePossible();
		} catch (IOException e) {
			listener.onError(e);
		}
	}
}
