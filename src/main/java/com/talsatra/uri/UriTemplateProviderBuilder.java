/*
 * Fluent contract for gathering templates, keyed by UriTemplateKey or by a bare QName, plus a host
 * prefix, and producing a UriTemplateProvider.
 */
package com.talsatra.uri;

import javax.xml.namespace.QName;

public interface UriTemplateProviderBuilder {
	UriTemplateProviderBuilder addUriTemplates(UriTemplateProvider uriTemplateProvider);

	UriTemplateProviderBuilder addUriTemplate(QName qName, UriTemplate uriTemplate);

	UriTemplateProviderBuilder addUriTemplate(UriTemplateKey key, UriTemplate uriTemplate);

	UriTemplateProviderBuilder hostPrefix(String hostPrefix);

	UriTemplateProvider build();
}
