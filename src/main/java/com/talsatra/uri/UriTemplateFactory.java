/*
 * Builds plain or reversible templates from template strings.
 */
package com.talsatra.uri;

public interface UriTemplateFactory {
	public UriTemplate build(String template);

	public ReversibleUriTemplate buildReversible(String template);
}
