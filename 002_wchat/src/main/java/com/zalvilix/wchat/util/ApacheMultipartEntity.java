/*
 * Multipart request entity that tracks upload progress. The constructor sums every part's length
 * into totalSize. writeRequest wraps the output in ApacheOutputStream with that total so written
 * bytes are counted.
 */
package com.zalvilix.wchat.util;

import java.io.IOException;
import java.io.OutputStream;

import org.apache.commons.httpclient.methods.multipart.MultipartRequestEntity;
import org.apache.commons.httpclient.methods.multipart.Part;
import org.apache.commons.httpclient.params.HttpMethodParams;

/**
 * This is a special Message Entity that allows to keep the progress of the
 * upload.
 */
public class ApacheMultipartEntity extends MultipartRequestEntity {
	private long totalSize;

	public ApacheMultipartEntity(Part[] parts, HttpMethodParams methodParams) {
		super(parts, methodParams);
		for (Part p : parts) {
			try {
				// A part whose length throws IOException is left out of the total, so progress is
				// measured against a smaller size.
				totalSize += p.length();
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
	}

	@Override
	public void writeRequest(OutputStream out) throws IOException {
		super.writeRequest(new ApacheOutputStream(out, this.totalSize));
	}

}
