package com.talsatra.uri;

import java.util.Map;
import java.util.Set;

/**
 * Provides pairs of UriTemplateKeys - unique keys describing a resource, and the resource's corresponding <code>UriTemplate</code>s
 */
public interface UriTemplateProvider {
	public Map<UriTemplateKey, UriTemplate> getUriTemplates();

	public Map<UriTemplateKey, UriTemplate> getUriTemplates(UriTemplateKey... keys);

	/**
	 * Keys compare by UriTemplateKey equality, which treats null and empty rel, type and scope
	 * alike.
	 */
	public UriTemplate getUriTemplate(UriTemplateKey key);

	public UriTemplate getRelativeUriTemplate(UriTemplateKey key);

	public UriTemplate register(UriTemplateKey key, UriTemplate template);

	public void registerAll(Map<UriTemplateKey, UriTemplate> mappings);

	public Set<Map.Entry<UriTemplateKey, UriTemplate>> entries();
}
