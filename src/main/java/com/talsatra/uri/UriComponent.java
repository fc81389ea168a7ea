package com.talsatra.uri;

import java.util.Map;

/**
 * A part of a template: literal text or one {...} expression. Components compare by identity, so a
 * template may hold two equal ones.
 */
public interface UriComponent {
	public String rawValue();

	public String resolvedValue(Map<String, Object> values);

	public ReversibleUri reversibleValue(Map<String, Object> values);
}
