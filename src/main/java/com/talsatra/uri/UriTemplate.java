package com.talsatra.uri;

import java.util.Map;

/**
 * A URI template (RFC 6570) that expands variables into a URI and matches a URI back to them.
 */
public interface UriTemplate {
	public String getTemplate();

	public String expand(Map<String, Object> values);

	public String expand(String k1, Object v1);

	/**
	 * A repeated name throws IllegalArgumentException.
	 */
	public String expand(String k1, Object v1, String k2, Object v2);

	public String expand(String k1, Object v1, String k2, Object v2, String k3, Object v3);

	public Map<String, Object> match(String uri);
}
