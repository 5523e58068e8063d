/*
 * Multipart request entity that sums its parts' lengths and writes through ApacheOutputStream, so
 * the upload reports progress against that total.
 */
package com.zalvilix.wchat.util;

import java.io.IOException;
import java.io.OutputStream;

import org.apache.commons.httpclient.methods.multipart.MultipartRequestEntity;
import org.apache.commons.httpclient.methods.multipart.Part;
import org.apache.commons.httpclient.params.HttpMethodParams;

public class ApacheMultipartEntity extends MultipartRequestEntity {
	private long totalSize;

	public ApacheMultipartEntity(Part[] parts, HttpMethodParams params) {
		super(parts, params);

		for (Part part : parts) {
			try {
				// A part whose length throws is printed and left out of the total, so progress can
				// pass 100%.
				totalSize = totalSize + part.length();
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
	}

	@Override
	public void writeRequest(OutputStream out) throws IOException {
		super.writeRequest(new ApacheOutputStream(out, totalSize));
	}
}
