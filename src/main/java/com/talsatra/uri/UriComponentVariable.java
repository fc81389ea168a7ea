package com.talsatra.uri;

import com.google.common.base.Joiner;
import com.google.common.collect.Lists;
import com.google.common.net.PercentEscaper;

import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * One {...} expression of a template: an operator and its variables, expanded as RFC 6570 section
 * 3.2 sets out.
 */
public class UriComponentVariable implements UriComponent {
	private static final PercentEscaper UNRESERVED_ESCAPER = new PercentEscaper("-._~", false);
	private static final PercentEscaper RESERVED_ESCAPER = new PercentEscaper("-._~:/?#[]@!$&'()*+,;=", false);
	private static final Pattern PERCENT_TRIPLET = Pattern.compile("%[0-9A-Fa-f]{2}");

	/**
	 * One variable of the expression, e.g. "list*" or "var:3".
	 */
	static class ComponentVar {
		final String name;
		final boolean explode;
		/**
		 * The prefix modifier, or 0 without one.
		 */
		final int maxLength;

		ComponentVar(String spec) {
			explode = spec.endsWith("*");
			int colon = spec.indexOf(':');
			if (explode) {
				name = spec.substring(0, spec.length() - 1);
				maxLength = 0;
			} else {
				name = colon < 0 ? spec : spec.substring(0, colon);
				maxLength = colon < 0 ? 0 : Integer.parseInt(spec.substring(colon + 1));
			}
		}
	}

	private final UriOperator operator;
	private final String expression;
	final ComponentVar[] vars;

	/**
	 * The expression is written without braces and operator, e.g. "a,b*,c:3".
	 */
	public UriComponentVariable(UriOperator operator, String expression) {
		this.operator = operator;
		this.expression = expression;
		String[] specs = expression.split(",");
		vars = new ComponentVar[specs.length];
		for (int i = 0; i < specs.length; i++)
			vars[i] = new ComponentVar(specs[i]);
	}

	public UriOperator operator() {
		return operator;
	}

	@Override
	public String rawValue() {
		return expression;
	}

	@Override
	public String resolvedValue(Map<String, Object> values) {
		return reversibleValue(values).getUri();
	}

	/**
	 * Gives one end offset per variable: each variable's span is the prefix (for the first defined
	 * value) or the separator (for later ones), then its value, and is empty where it is undefined.
	 */
	@Override
	public ReversibleUri reversibleValue(Map<String, Object> values) {
		StringBuilder uri = new StringBuilder();
		int[] bounds = new int[vars.length];
		boolean first = true;
		for (int i = 0; i < vars.length; i++) {
			String value = expand(vars[i], values.get(vars[i].name));
			if (value != null) {
				uri.append(first ? operator.getPrefix() : operator.getSeparator()).append(value);
				first = false;
			}
			bounds[i] = uri.length();
		}
		return new ReversibleUriImpl(uri.toString(), bounds);
	}

	/**
	 * Expands one variable; null, an empty list and an empty map are undefined and give null.
	 */
	private String expand(ComponentVar var, Object value) {
		if (value == null)
			return null;
		List<String> items = Lists.newArrayList();
		if (value instanceof Collection) {
			for (Object item : (Collection<?>) value)
				items.add(var.explode && operator.isNamed() ? pair(var.name, String.valueOf(item)) : encode(String.valueOf(item)));
		} else if (value instanceof Map) {
			for (Map.Entry<?, ?> entry : ((Map<?, ?>) value).entrySet()) {
				String key = encode(String.valueOf(entry.getKey()));
				if (var.explode)
					items.add(pair(key, String.valueOf(entry.getValue())));
				else
					items.add(key + operator.getListSeparator() + encode(String.valueOf(entry.getValue())));
			}
		} else {
			String text = String.valueOf(value);
			if (var.maxLength > 0 && text.codePointCount(0, text.length()) > var.maxLength)
				text = text.substring(0, text.offsetByCodePoints(0, var.maxLength));
			return operator.isNamed() ? pair(var.name, text) : encode(text);
		}
		if (items.isEmpty())
			return null;
		if (var.explode)
			return Joiner.on(operator.getSeparator()).join(items);
		return (operator.isNamed() ? var.name + "=" : "") + Joiner.on(operator.getListSeparator()).join(items);
	}

	/**
	 * "name=value"; an empty value leaves out the "=" for path parameters.
	 */
	private String pair(String name, String value) {
		return name + (value.isEmpty() && operator == UriOperator.PATH_PARAMETER ? "" : "=") + encode(value);
	}

	/**
	 * Percent-encodes all but unreserved characters; reserved and fragment expansion also keep
	 * reserved characters and existing %XX triplets.
	 */
	private String encode(String text) {
		if (operator != UriOperator.RESERVED && operator != UriOperator.FRAGMENT)
			return UNRESERVED_ESCAPER.escape(text);
		StringBuilder encoded = new StringBuilder();
		Matcher triplet = PERCENT_TRIPLET.matcher(text);
		int pos = 0;
		while (triplet.find()) {
			encoded.append(RESERVED_ESCAPER.escape(text.substring(pos, triplet.start()))).append(triplet.group());
			pos = triplet.end();
		}
		return encoded.append(RESERVED_ESCAPER.escape(text.substring(pos))).toString();
	}

	/**
	 * The expression as written in the template.
	 */
	@Override
	public String toString() {
		return "{" + operator.symbol + expression + "}";
	}
}
