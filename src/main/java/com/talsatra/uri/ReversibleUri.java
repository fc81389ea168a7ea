/*
 * Exposes the expanded URI string of a reversible expansion.
 */
package com.talsatra.uri;

public interface ReversibleUri {
	public String getUri();
}
