/*
 * Output stream filter that counts bytes written and, when DEBUG is on, prints progress in tenths
 * of totalSize.
 */
package com.zalvilix.wchat.util;

import java.io.FilterOutputStream;
import java.io.IOException;
import java.io.OutputStream;

public class ApacheOutputStream extends FilterOutputStream {
	private long transferred;

	public ApacheOutputStream(OutputStream out, long totalSize) {
		super(out);
		transferred = 0;
		this.totalSize = totalSize;

		if (DebugConfig.DEBUG)
			System.out.println(totalSize);
	}

	public void setFileSize() {
	}

	@Override
	public void write(byte[] buffer, int offset, int length) throws IOException {
		// FilterOutputStream writes the array one byte at a time through write(int), so bulk
		// writes are counted too.
		super.write(buffer, offset, length);
	}

	private int preProgress = 0;
	private int currentProgress;
	private long totalSize;

	public void write(int oneByte) throws IOException {
		transferred++;
		// With totalSize 1000 the step is 100, so after 250 bytes progress is 2 and "20%" prints
		// once; below 10 bytes the step is 0 and nothing prints.
		long step = totalSize / 10;
		if (step > 0) {
			currentProgress = (int) (transferred / step);
		}

		if (currentProgress > preProgress) {
			if (DebugConfig.DEBUG)
				System.out.println(currentProgress + "0%");
			preProgress = currentProgress;
		}
		super.write(oneByte);
	}

	public void flush() throws IOException {
		super.flush();
	}

	public void close() throws IOException {
		super.close();
	}
}
