/*
 * Stand-in for the image library's controller builder, under the short names that the screens
 * call. The built controller is the builder with its request.
 */
package com.facebook.drawee.a.a;

import com.facebook.imagepipeline.l.b_2;

public final class c_2 {

	public b_2 request;

	/** The picture to show. */
	public c_2 a(b_2 request) {
		this.request = request;
		return this;
	}

	/** Whether a tap retries a failed load; nothing is retried here. */
	public c_2 a(boolean tapToRetry) {
		return this;
	}

	/** The controller shown before; the new one replaces it. */
	public c_2 a(c_2 oldController) {
		return this;
	}

	/** Builds the controller. */
	public c_2 c() {
		return this;
	}
}
