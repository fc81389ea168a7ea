/*
 * Tests that the factory's templates expand as RFC 6570 expects, refuse unclosed expressions,
 * match URIs back to string, list and map values, and that reversible expansions match back.
 */
package com.talsatra.uri;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

import com.google.common.collect.ImmutableList;
import com.google.common.collect.ImmutableMap;

import java.util.HashMap;
import java.util.Map;

import org.junit.Test;

public class UriTemplateFactoryImplTest {
	private final UriTemplateFactory factory = new UriTemplateFactoryImpl();

	/**
	 * The variables of RFC 6570 section 3.2, plus a value with a %XX triplet and one beyond ASCII.
	 */
	private static Map<String, Object> rfcValues() {
		// A HashMap is used because "undef" must map to null, which ImmutableMap refuses.
		Map<String, Object> values = new HashMap<String, Object>();
		values.put("hello", "Hello World!");
		values.put("half", "50%");
		values.put("var", "value");
		values.put("who", "fred");
		values.put("path", "/foo/bar");
		values.put("list", ImmutableList.of("red", "green", "blue"));
		values.put("keys", ImmutableMap.of("semi", ";", "dot", ".", "comma", ","));
		values.put("v", "6");
		values.put("x", "1024");
		values.put("y", "768");
		values.put("empty", "");
		values.put("empty_keys", ImmutableMap.of());
		values.put("undef", null);
		values.put("pct", "a%2Fb c");
		values.put("uni", "\u00fc");
		return values;
	}

	@Test
	public void expandGivesTheRfcResultsForEachOperator() {
		// In these cases "{+half}" gives "50%25" because a "%" without two hex digits is no
		// triplet, while "{+pct}" keeps its "%2F". "?{x,empty}" writes the separator before the
		// empty string, since only null or empty collections count as undefined. "{/list*,path:4}"
		// cuts "/foo/bar" to "/foo", and path expansion encodes its "/".
		String[][] cases = {
				{ "{var}", "value" }, { "{hello}", "Hello%20World%21" }, { "{uni}", "%C3%BC" }, { "O{undef}X", "OX" },
				{ "?{x,empty}", "?1024," }, { "{var:3}", "val" }, { "{list}", "red,green,blue" },
				{ "{keys}", "semi,%3B,dot,.,comma,%2C" }, { "{keys*}", "semi=%3B,dot=.,comma=%2C" },
				{ "{+hello}", "Hello%20World!" }, { "{+half}", "50%25" }, { "{+pct}", "a%2Fb%20c" },
				{ "{+path:6}/here", "/foo/b/here" }, { "{+keys}", "semi,;,dot,.,comma,," },
				{ "foo{#empty}", "foo#" }, { "{#x,hello,y}", "#1024,Hello%20World!,768" },
				{ "X{.list*}", "X.red.green.blue" }, { "X{.empty_keys}", "X" },
				{ "{/list*,path:4}", "/red/green/blue/%2Ffoo" }, { "{/var,undef}", "/value" },
				{ "{;v,empty,who}", ";v=6;empty;who=fred" }, { "{;list*}", ";list=red;list=green;list=blue" },
				{ "{;keys*}", ";semi=%3B;dot=.;comma=%2C" }, { "{?x,y,empty}", "?x=1024&y=768&empty=" },
				{ "{?keys}", "?keys=semi,%3B,dot,.,comma,%2C" }, { "{?list*}", "?list=red&list=green&list=blue" },
				{ "?fixed=yes{&x,undef}", "?fixed=yes&x=1024" }, { "{&var:3}", "&var=val" } };
		// The template is the assertion message, so a failure names its case.
		for (String[] c : cases)
			assertEquals(c[0], c[1], factory.build(c[0]).expand(rfcValues()));

		UriTemplate template = factory.build("/{a}/{b}{?c}");
		// c is absent, so the query expression adds nothing, not even "?".
		assertEquals("/1/2", template.expand("a", 1, "b", 2));
		assertEquals("/1/2?c=3", template.expand("a", 1, "b", 2, "c", 3));
		try {
			// Repeating a name in the pair overloads must throw IllegalArgumentException rather
			// than keep either value.
			template.expand("a", 1, "a", 2);
			fail("a repeated name in two pairs was taken");
		} catch (IllegalArgumentException expected) {
		}
		try {
			template.expand("a", 1, "b", 2, "b", 3);
			fail("a repeated name in three pairs was taken");
		} catch (IllegalArgumentException expected) {
		}
	}

	@Test(expected = UriParseException.class)
	public void unclosedExpressionIsRefused() {
		// The missing '}' must surface as UriParseException.
		factory.build("/users/{id").expand("id", 1);
	}

	@Test
	public void matchGivesBackTheVariables() {
		// Matched values come back as strings, so id is "42", not a number.
		assertEquals(ImmutableMap.of("id", "42", "page", "2", "size", "10"),
				factory.build("http://example.com/users/{id}/posts{?page,size}").match("http://example.com/users/42/posts?page=2&size=10"));
		assertEquals(ImmutableMap.of("a", "x", "b", "y"), factory.build("/{a}/{b}").match("/x/y"));
		// Percent-encoding is undone, a "+" stays as it is.
		assertEquals(ImmutableMap.of("q", "a+b c/d"), factory.build("/s{?q}").match("/s?q=a+b%20c%2Fd"));
		// A prefix-limited variable after an exploded one takes the last chunk.
		assertEquals(ImmutableMap.of("list", ImmutableList.of("red", "green"), "path", "/foo"),
				factory.build("{/list*,path:4}").match("/red/green/%2Ffoo"));
		// Adjacent components with one operator are matched as one, however many there are.
		assertEquals(ImmutableMap.of("a", "1", "b", "2", "c", "3"), factory.build("/x{/a}{/b}{/c}/y").match("/x/1/2/3/y"));
		// A named exploded map takes only the chunks between the variables around it.
		assertEquals(ImmutableMap.of("x", "0", "map", ImmutableMap.of("a", "1", "b", "2"), "y", "3"),
				factory.build("{?x,map*,y}").match("?x=0&a=1&b=2&y=3"));
		// With no chunks before y, the exploded map is left out of the result.
		assertEquals(ImmutableMap.of("y", "3"), factory.build("{?map*,y}").match("?y=3"));
		// A path parameter with an empty value has no '='.
		assertEquals(ImmutableMap.of("keys", ImmutableMap.of("x", "1", "y", "")), factory.build("{;keys*}").match(";x=1;y"));
	}

	@Test(expected = UriParseException.class)
	public void matchRefusesAUriThatDoesNotFit() {
		// The host and path literals differ, so match throws rather than returning a partial map.
		factory.build("http://example.com/users/{id}").match("http://example.org/people/42");
	}

	@Test
	public void reversibleExpansionMatchesBack() {
		ReversibleUriTemplate template = factory.buildReversible("/users/{id}{/list*}{?page,size}{#frag}");
		Map<String, Object> values = new HashMap<String, Object>();
		// Plain expansion encodes the comma in "a,b" as %2C and path expansion encodes the "/" in
		// "y/z" as %2F, so decoding gives both values back exactly.
		values.put("id", "a,b");
		values.put("list", ImmutableList.of("x", "y/z"));
		values.put("page", "2");
		// size is null and frag is absent, so neither "&size" nor "#" appears in the expansion.
		values.put("size", null);
		ReversibleUri uri = template.expand(values);
		assertEquals("/users/a%2Cb/x/y%2Fz?page=2", uri.getUri());

		Map<String, Object> matched = template.match(uri);
		// Undefined variables are absent from the matched map.
		assertEquals(ImmutableMap.of("id", "a,b", "list", ImmutableList.of("x", "y/z"), "page", "2"), matched);
	}

	@Test(expected = UriParseException.class)
	public void reversibleMatchRefusesBoundsOfAnotherTemplate() {
		ReversibleUri uri = factory.buildReversible("/users/{id}").expand(ImmutableMap.<String, Object> of("id", "1"));
		// Bounds recorded for "/users/{id}" do not fit a template with more variables, which must
		// throw UriParseException.
		factory.buildReversible("/users/{id}/{x,y}").match(uri);
	}
}
