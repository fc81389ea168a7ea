/*
 * Collects registrations in insertion order in a LinkedHashMap, where a later entry with an equal
 * key replaces the earlier one. build() passes that map and the host prefix to
 * UriTemplateProviderImpl. addUriTemplates copies entries only from UriTemplateProviderImpl
 * instances, and any other provider adds nothing.
 */
package com.talsatra.uri;

import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;

import javax.xml.namespace.QName;

public class UriTemplateProviderBuilderImpl implements UriTemplateProviderBuilder {

	private final Map<UriTemplateKey, UriTemplate> uriTemplates = new LinkedHashMap<UriTemplateKey, UriTemplate>();
	private String hostPrefix;

	public UriTemplateProviderBuilder addUriTemplates(UriTemplateProvider uriTemplateProvider) {
		if (uriTemplateProvider instanceof UriTemplateProviderImpl) {
			UriTemplateProviderImpl impl = (UriTemplateProviderImpl) uriTemplateProvider;
			Iterator<Map.Entry<UriTemplateKey, UriTemplate>> it = impl.iterator();
			while (it.hasNext()) {
				Map.Entry<UriTemplateKey, UriTemplate> next = it.next();
				addUriTemplate(next.getKey(), next.getValue());
			}
		}
		return this;
	}

	public UriTemplateProviderBuilder addUriTemplate(QName qName, UriTemplate uriTemplate) {
		// A QName-only key has null rel, type and scope, so it equals any other key with the same
		// QName whose optional fields are null or empty.
		uriTemplates.put(UriTemplateKey.builder(qName).build(), uriTemplate);
		return this;
	}

	public UriTemplateProviderBuilder addUriTemplate(UriTemplateKey key, UriTemplate uriTemplate) {
		uriTemplates.put(key, uriTemplate);
		return this;
	}

	public UriTemplateProviderBuilder hostPrefix(String hostPrefix) {
		this.hostPrefix = hostPrefix;
		return this;
	}

	public UriTemplateProvider build() {
		return new UriTemplateProviderImpl(uriTemplates, hostPrefix);
	}

}
