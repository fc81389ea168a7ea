package com.talsatra.uri;

/**
 * An expanded URI with the end offset of each literal and each variable, in template order.
 */
public class ReversibleUriImpl implements ReversibleUri {
	private final String uri;
	private final int[] bounds;

	public ReversibleUriImpl(String uri, int[] bounds) {
		this.uri = uri;
		this.bounds = bounds;
	}

	@Override
	public String getUri() {
		return uri;
	}

	public int[] getBounds() {
		return bounds;
	}
}
