/*
 * Splits templates into literal and expression components, and percent-decodes matched values.
 */
package com.talsatra.uri;

import com.google.common.collect.Lists;

import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.List;

public final class UriUtils {

	private UriUtils() {
	}

	/**
	 * Splits a template into its literal texts and {...} expressions, in template order.
	 */
	public static UriComponent[] tokenize(String template) {
		List<UriComponent> components = Lists.newArrayList();
		int pos = 0;
		int open;
		// Each pass adds the literal before the next '{', then the expression up to the first '}'
		// after it, so "/a/{b}" gives literal "/a/" and expression "b".
		while ((open = template.indexOf('{', pos)) >= 0) {
			if (open > pos)
				components.add(new UriComponentLiteral(template.substring(pos, open)));
			int close = template.indexOf('}', open);
			if (close < 0)
				throw new UriParseException("Unclosed expression at " + open + " in template " + template);
			String expression = template.substring(open + 1, close);
			UriOperator operator = UriOperator.EXPANDED;
			// Only operators with a one-character symbol are tried, so "+x" gives RESERVED with
			// expression "x", and an expression with no operator symbol stays EXPANDED.
			for (UriOperator candidate : UriOperator.values()) {
				if (!candidate.symbol.isEmpty() && expression.startsWith(candidate.symbol))
					operator = candidate;
			}
			components.add(new UriComponentVariable(operator, expression.substring(operator.symbol.length())));
			pos = close + 1;
		}
		// Text after the last '}' becomes a trailing literal; an empty template gives no
		// components.
		if (pos < template.length())
			components.add(new UriComponentLiteral(template.substring(pos)));
		return components.toArray(new UriComponent[0]);
	}

	/**
	 * Percent-decodes as UTF-8; a "+" stays a "+".
	 */
	public static String decode(String value) {
		// URLDecoder would read "+" as a space, so it is escaped first: "a+b%20c" decodes to "a+b
		// c".
		return URLDecoder.decode(value.replace("+", "%2B"), StandardCharsets.UTF_8);
	}
}
