/*
 * Wires a factory, two keyed templates and a host prefix into a provider, then prints each result
 * so the calls can be seen end to end.
 */
package com.talsatra.uri.example;

import com.talsatra.uri.UriTemplate;
import com.talsatra.uri.UriTemplateFactory;
import com.talsatra.uri.UriTemplateFactoryImpl;
import com.talsatra.uri.UriTemplateKey;
import com.talsatra.uri.UriTemplateProvider;
import com.talsatra.uri.UriTemplateProviderBuilderImpl;
import com.talsatra.uri.UriTemplateUtils;

import javax.xml.namespace.QName;

/**
 * Builds a provider of templates, expands one, takes a relative one, matches a URI and prints the
 * Link string.
 */
public class UriTemplateExample {
	public static void main(String[] args) {
		String types = "http://www.types-vendor.example/ae/types/2009";
		UriTemplateFactory factory = new UriTemplateFactoryImpl();
		UriTemplateKey user = UriTemplateKey.builder(new QName(types, "User")).setRel("self").build();
		UriTemplateKey posts = UriTemplateKey.builder(new QName(types, "Post")).setRel("list").build();

		UriTemplateProvider provider = new UriTemplateProviderBuilderImpl()
				.addUriTemplate(user, factory.build("http://example.com/users/{id}"))
				.addUriTemplate(posts, factory.build("http://example.com/users/{id}/posts{?page,size}"))
				.hostPrefix("http://example.com")
				.build();

		UriTemplate postsTemplate = provider.getUriTemplate(posts);
		System.out.println("expanded: " + postsTemplate.expand("id", 42, "page", 2, "size", 10));
		// The relative template is "/users/{id}", so "ann b" gives "/users/ann%20b".
		System.out.println("relative: " + provider.getRelativeUriTemplate(user).expand("id", "ann b"));
		// Gives id 7, page 3 and size 20, each as a string.
		System.out.println("matched:  " + postsTemplate.match("http://example.com/users/7/posts?page=3&size=20"));
		// One Link entry per key, in the order added.
		System.out.println("links:    " + UriTemplateUtils.buildUriTemplateString(provider.getUriTemplates()));
	}
}
