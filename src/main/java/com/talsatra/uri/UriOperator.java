package com.talsatra.uri;

/**
 * The operators of RFC 6570, with the "first" and "sep" strings of its Appendix A.
 */
public enum UriOperator {
	LITERAL("", "", "", false),
	EXPANDED("", "", ",", false),
	RESERVED("+", "", ",", false),
	FRAGMENT("#", "#", ",", false),
	LABEL(".", ".", ".", false),
	PATH("/", "/", "/", false),
	PATH_PARAMETER(";", ";", ";", true),
	QUERY("?", "?", "&", true),
	QUERY_CONTINUATION("&", "&", "&", true);

	/**
	 * The character that follows "{" in the template; empty for plain expansion.
	 */
	final String symbol;
	private final String prefix;
	private final String separator;
	private final boolean named;

	private UriOperator(String symbol, String prefix, String separator, boolean named) {
		this.symbol = symbol;
		this.prefix = prefix;
		this.separator = separator;
		this.named = named;
	}

	public String getPrefix() {
		return prefix;
	}

	public String getSeparator() {
		return separator;
	}

	/**
	 * Separates the items of a list or map that is not exploded.
	 */
	public String getListSeparator() {
		return ",";
	}

	public boolean isNamed() {
		return named;
	}
}
