package com.talsatra.uri;

/**
 * Thrown when a template cannot be parsed, or a URI cannot be matched back to a template.
 */
public class UriParseException extends RuntimeException {
	private static final long serialVersionUID = 1L;

	public UriParseException(String message) {
		super(message);
	}
}
