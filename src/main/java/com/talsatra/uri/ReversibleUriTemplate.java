package com.talsatra.uri;

import java.util.Map;

/**
 * A template whose expansions record where each value lies, so they can be matched back exactly.
 */
public interface ReversibleUriTemplate {
	public ReversibleUri expand(Map<String, Object> values);

	public Map<String, Object> match(ReversibleUri uri);
}
