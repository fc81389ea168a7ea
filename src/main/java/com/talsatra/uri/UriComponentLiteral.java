/*
 * Literal template text that expands to itself whatever the values, as one span ending at the
 * text's length.
 */
package com.talsatra.uri;

import java.util.Map;

public class UriComponentLiteral implements UriComponent {
	private final String text;

	public UriComponentLiteral(String text) {
		this.text = text;
	}

	@Override
	public String rawValue() {
		return text;
	}

	@Override
	public String resolvedValue(Map<String, Object> values) {
		return text;
	}

	@Override
	public ReversibleUri reversibleValue(Map<String, Object> values) {
		// There is one bound, the text length, so "/users/" gives {7}.
		return new ReversibleUriImpl(text, new int[] { text.length() });
	}
}
