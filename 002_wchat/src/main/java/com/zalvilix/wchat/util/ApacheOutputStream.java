/*
 * Counts bytes passing through single-byte writes and, when debugging, prints each newly reached
 * tenth of totalSize as a percentage.
 */
package com.zalvilix.wchat.util;

import java.io.FilterOutputStream;
import java.io.IOException;
import java.io.OutputStream;

public class ApacheOutputStream extends FilterOutputStream {
	private long transferred = 0;
	private long totalSize;

	public ApacheOutputStream(OutputStream out, long totalSize) {
		super(out);
		this.totalSize = totalSize;
		if (DebugConfig.DEBUG)
			System.out.println(totalSize);
	}

	public void setFileSize() {

	}

	@Override
	public void write(byte[] buffer, int offset, int length) throws IOException {
		// FilterOutputStream's array write forwards each byte to write(int), so these bytes are
		// counted too.
		super.write(buffer, offset, length);
	}

	private int preProgress = 0;
	private int currentProgress;

	@Override
	public void write(int oneByte) throws IOException {
		transferred += 1;
		// Example: totalSize 1000 gives steps of 100 bytes, so byte 250 yields 2 and prints "20%".
		// A totalSize under 10 makes the divisor zero and throws ArithmeticException.
		this.currentProgress = (int) (transferred / (totalSize / 10));
		if (this.currentProgress > preProgress) {
			if (DebugConfig.DEBUG)
				System.out.println(currentProgress + "0%");
			preProgress = this.currentProgress;
		}
		super.write(oneByte);
	}

	@Override
	public void flush() throws IOException {
		super.flush();
	}

	@Override
	public void close() throws IOException {
		super.close();
	}

}
