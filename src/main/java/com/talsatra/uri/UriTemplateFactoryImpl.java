/*
 * Expands URI templates by filling in variable values, and reverses a URI back into variable
 * values. UriTemplateImpl expands by tokenizing the template and joining each component's resolved
 * value. It matches by finding literal segments in the URI and handing the text between them to
 * the pending variable components. ReversibleUriTemplateImpl expands through expandReversibly into
 * a ReversibleUri that records an end offset for every literal and variable. It matches by slicing
 * the URI at those offsets. Both match paths turn slices into values through the shared decode
 * method, which returns a string, list or map depending on the operator and explode flag.
 */
package com.talsatra.uri;

import com.talsatra.uri.UriComponentVariable.ComponentVar;
import com.google.common.collect.Maps;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

public class UriTemplateFactoryImpl implements UriTemplateFactory {

	/**
	 * Template whose expansion remembers where each piece ended. match only accepts a
	 * ReversibleUri produced by this factory, because it casts to ReversibleUriImpl to read those
	 * bounds.
	 */
	class ReversibleUriTemplateImpl implements ReversibleUriTemplate {

		final private String template;

		public ReversibleUriTemplateImpl(String template) {
			this.template = template;
		}

		public ReversibleUri expand(Map<String, Object> values) {
			return expandReversibly(template, values);
		}

		/**
		 * Walks the tokens in step with the bounds. Each non-variable token uses one bound, and a
		 * variable token uses one bound per variable, so the count must equal bounds.length. Each
		 * bound is an end offset into uri, and pos is the start of the current slice.
		 */
		public Map<String, Object> match(ReversibleUri u) {
			String uri = u.getUri();
			int[] bounds = ((ReversibleUriImpl) u).getBounds();

			int pos = 0;
			Map<String, Object> map = new LinkedHashMap<String, Object>();
			UriComponent[] tokens = UriUtils.tokenize(this.template);
			if (length(tokens) != bounds.length)
				throw new UriParseException("Tokens of " + this.template + " do not match bounds " + Arrays.asList(bounds));

			int boundPos = 0;
			Map<String, Object> truncated = new HashMap<String, Object>();
			for (int ind = 0, max = tokens.length; ind < max; ind++) {
				UriComponent token = tokens[ind];
				int next = bounds[boundPos++];
				if (token instanceof UriComponentVariable) {
					UriComponentVariable component = (UriComponentVariable) token;
					UriOperator op = component.operator();

					if (op == UriOperator.LITERAL) {
						pos = next;
						continue;
					}

					boolean hadValue = false;
					for (int i = 0, m = component.vars.length; i < m; i++) {
						// An empty slice means the variable produced no text. For named operators,
						// every exploded variable of the component is then recorded as an empty
						// list.
						if (pos == next) {
							if (op.isNamed()) {
								for (ComponentVar var : component.vars) {
									if (var.explode)
										map.put(var.name, new ArrayList<String>());
								}
							}
							if (i < m - 1)
								next = bounds[boundPos++];
							continue;
						}

						ComponentVar var = component.vars[i];
						String resolved = uri.substring(pos, next);

						// EXPANDED and RESERVED values carry no leading character before the first
						// value, only a comma before later ones. For every other operator the
						// slice's first character is dropped.
						switch (op) {
						case EXPANDED:
						case RESERVED:
							if (!hadValue) // extra values must be separated by a comma
								break;
						default:
							resolved = resolved.substring(1);
							break;
						}

						hadValue = true;

						// When a name with a maxLength is seen more than once, truncated keeps the
						// longest decoded value. A value already in map takes precedence when the
						// two are merged after the loop.
						if (var.maxLength > 0) {
							Object was = truncated.put(var.name, decode(resolved, op, var));
							if (was != null && String.valueOf(was).length() > resolved.length())
								truncated.put(var.name, was);
						} else {
							map.put(var.name, decode(resolved, op, var));
						}
						pos = next;
						if (i < m - 1) {
							next = bounds[boundPos++];
						}
					}
				}
				// After a token, pos moves to that token's last bound, so the next slice starts
				// where it ended.
				pos = next;
			}

			for (String key : truncated.keySet()) {
				if (!map.containsKey(key))
					map.put(key, truncated.get(key));
			}

			return map;
		}

		/**
		 * Expected number of bounds: one per literal plus one per variable. For example, a literal
		 * followed by a component with vars x and y gives 3.
		 */
		private int length(UriComponent[] tokens) {
			int length = 0;
			for (UriComponent token : tokens) {
				if (token instanceof UriComponentVariable)
					length += ((UriComponentVariable) token).vars.length;
				else
					length++;
			}
			return length;
		}

	}

	/**
	 * Template that is re-tokenized on every expand and match call. Matching relies only on
	 * literal text and operator prefixes, not on recorded offsets.
	 */
	class UriTemplateImpl implements UriTemplate {
		final private String template;

		public UriTemplateImpl(String template) {
			this.template = template;
		}

		@Override
		public String getTemplate() {
			return this.template;
		}

		@Override
		public String expand(Map<String, Object> values) {
			return expand(this.template, values);
		}

		@Override
		public String expand(String k1, Object v1) {
			return expand(Collections.singletonMap(k1, v1));
		}

		@Override
		public String expand(String k1, Object v1, String k2, Object v2) {
			// Uses put so that passing the same key twice fails instead of silently keeping the
			// last value.
			Map<String, Object> map = Maps.newHashMap();
			put(k1, v1, map);
			put(k2, v2, map);
			return expand(map);
		}

		@Override
		public String expand(String k1, Object v1, String k2, Object v2, String k3, Object v3) {
			Map<String, Object> map = Maps.newHashMap();
			put(k1, v1, map);
			put(k2, v2, map);
			put(k3, v3, map);
			return expand(map);
		}

		private void put(String key, Object value, Map<String, Object> map) {
			if (map.containsKey(key))
				throw new IllegalArgumentException("Duplicate \"" + key + "\" with value " + value);
			map.put(key, value);
		}

		/**
		 * Tokens are kept in template order; a component equal to an earlier one is added to the
		 * set only once. Variables are queued until the next literal is found, and then the text
		 * before that literal is split among them.
		 */
		public Map<String, Object> match(String uri) throws UriParseException {
			final Map<String, Object> map = new LinkedHashMap<String, Object>();
			LinkedHashSet<UriComponent> components = new LinkedHashSet<UriComponent>();
			for (UriComponent c : UriUtils.tokenize(this.template))
				components.add(c);

			String original = uri;

			// We consume non-literals in a batch, and consume them once we hit the next literal
			LinkedList<UriComponentVariable> vars = new LinkedList<UriComponentVariable>();
			for (UriComponent component : components) {
				if (component instanceof UriComponentLiteral) {
					// indexOf looks only in the text not yet consumed. A literal that is absent
					// there but present in the original URI was swallowed earlier, so the URI is
					// reported as unreversible rather than as malformed.
					int pos = uri.indexOf(component.rawValue());
					if (pos == -1) {
						if (original.indexOf(component.rawValue()) == -1)
							throw new UriParseException("Component literal was missed due to incorrect String consumption for \"" + component.rawValue() + "\" @ pos " + pos + " in " + uri + " for template " + this.template);
						throwUnreversible(uri, original);
					}

					/*
					 * If the literal runs past the end of the remaining uri there can be no match.
					 */
					int len = component.rawValue().length();
					if (pos + len > uri.length()) {
						throwUnreversible(uri, original);
					}

					/*
					 * If we got a final literal which does not match the template exactly we also can't reverse.
					 */
					if (!uri.substring(pos, pos + len).equals(component.rawValue())) {
						throwUnreversible(uri, original);
					}

					// Text before the literal belongs to the queued variables. When pos is 0, the
					// queue is cleared without giving those variables any map entry.
					if (pos > 0) {
						consumeComponents(map, vars, uri.substring(0, pos));
						uri = uri.substring(pos);
					}
					vars.clear();
					uri = uri.substring(len);
				} else {
					vars.add((UriComponentVariable) component);
				}
			}

			// Variables after the last literal take whatever text remains.
			consumeComponents(map, vars, uri);
			return map;
		}

		// components can hold one or more variables
		private void consumeComponents(Map<String, Object> map, LinkedList<UriComponentVariable> components, String uri) {
			if (components.size() == 0)
				return;

			// First consolidate all vars with same operators
			int ind = 0;
			while (++ind < components.size()) {
				UriComponentVariable before = components.get(ind - 1);
				UriComponentVariable after = components.get(ind);

				if (before.operator() == after.operator()) {
					UriComponentVariable merged = new UriComponentVariable(before.operator(), before.rawValue() + ((before.rawValue().length() > 0) ? "," : "") + after.rawValue());
					components.remove(ind);
					components.remove(ind - 1);
					components.add(ind - 1, merged);
					ind--; // the merged component is compared with the next one
				}
			}

			if (components.size() == 1) {
				// shortcut processing
				consumeComponent(map, components.get(0), uri);
				return;
			}

			// Each component takes the text up to the first occurrence of the next component's
			// prefix. That is why a following EXPANDED component is rejected at the check below.
			while (components.size() > 0) {
				// We will do a full match and exit
				if (components.size() == 1) {
					consumeComponent(map, components.remove(0), uri);
					return;
				}

				// bite off the first component
				UriComponentVariable var = components.remove(0);
				// look at the next component to set boundaries
				UriComponentVariable next = components.get(0);

				if (next.operator() == UriOperator.EXPANDED)
					throw new UriParseException("Cannot reverse a uri which uses plain expansion in groups of component variables, as we cannot find component boundaries.\nProblem area: " + var + next + "\nProblem template: " + this.template);

				// We should find the next component separator
				int nextStart = uri.indexOf(next.operator().getPrefix());

				// Bail out if we failed to find the next component, since we can't continue then
				if (nextStart == -1)
					throw new UriParseException("Unable to reverse uri; component " + next + " was not found after " + var + " in uri " + uri);

				// The current component takes everything up to the prefix of the next one
				consumeComponent(map, var, uri.substring(0, nextStart));
				// The remaining text starts with the next component's prefix, which
				// consumeComponent checks for and strips.
				uri = uri.substring(nextStart);
			}

			return;
		}

		/**
		 * Reverses one component from its own slice of the URI. Empty text leaves unnamed
		 * variables unset and gives named ones empty lists. A single variable is decoded after its
		 * prefix is stripped. Several variables are split on the operator separator, with limit
		 * 100 so that trailing empty chunks are kept.
		 */
		private void consumeComponent(Map<String, Object> map, UriComponentVariable component, String uri) {
			UriOperator op = component.operator();

			if (uri.length() == 0) {
				if (op.isNamed()) {
					for (ComponentVar var : component.vars) {
						map.put(var.name, new ArrayList<String>());
					}
				}
				return;
			}
			if (!uri.startsWith(op.getPrefix()) && op.getPrefix().length() > 0) {
				throw new UriParseException("Unable to reverse var " + component + " in " + uri + "; " + "value does not start with expected " + component.operator().getPrefix());
			}

			if (component.vars.length == 1) {
				// A maxLength variable that already has a value keeps it instead of being
				// overwritten by this slice.
				if (component.vars[0].maxLength > 0 && map.containsKey(component.vars[0].name)) {
					return;
				}
				consumeVar(map, op, component.vars[0], uri.substring(op.getPrefix().length()));
				return;
			}

			// OK, this is a more complicated uri
			Map<String, Object> truncated = new HashMap<String, Object>();
			String[] chunks;
			if (op == UriOperator.RESERVED || op == UriOperator.EXPANDED) {
				chunks = uri.split("[" + component.operator().getSeparator() + "]", 100); // note that we do not trim trailing match
			} else {
				chunks = uri.substring(1).split("[" + component.operator().getSeparator() + "]", 100); // note that we do not trim trailing match
			}

			boolean hasExplode = false;
			int skipped = 0;
			// For named operators, skipped counts variables whose chunk does not start with their
			// name, so the chunk index is ind - skipped. For example, with vars a, b, c and chunks
			// "a=1" and "c=3", a takes chunk 0, b is skipped, and c takes chunk 1.
			for (int ind = 0, max = component.vars.length; ind < max; ind++) {
				if (ind - skipped == chunks.length) {
					break;
				}
				UriComponentVariable.ComponentVar var = component.vars[ind];
				// Trailing variables after the exploded one are filled from the end of the chunks.
				// The exploded variable gets the middle range. For example, with vars a, b* and c
				// and chunks 1, 2, 3, 4: a takes 1, c takes 4, and b is decoded from 2 and 3
				// rejoined with the separator.
				if (var.explode) {
					hasExplode = true;
					int removed = 0;
					// Trailing variables of a named operator that are absent leave their chunk to the
					// exploded one.
					int absent = 0;
					while (true) {
						// Stops when chunks run out; trailing variables not yet reached stay absent.
						if (!(ind + removed + 1 < max) || chunks.length - removed + absent == ind - skipped)
							break;
						removed++;
						UriComponentVariable.ComponentVar next = component.vars[component.vars.length - removed];
						if (next.explode)
							throw new UriParseException("Cannot reverse a uri which contains multiple explode components in the same section: " + op.getPrefix() + " " + var.name + " and " + next.name);
						if (next.maxLength > 0) {
							Object val = decode(chunks[chunks.length - removed + absent], op, next);
							Object old = truncated.get(next.name);
							if (old == null) {
								truncated.put(next.name, val);
							} else if (val.toString().length() > old.toString().length()) {
								truncated.put(next.name, val);
							}
						} else if (op.isNamed() && !chunks[chunks.length - removed + absent].startsWith(next.name)) {
							absent++;
						} else {
							consumeVar(map, op, next, chunks[chunks.length - removed + absent]);
						}
					}
					// OK, we can now consume the full range of chunks that are from ind up to chunks.length - removed + absent
					StringBuilder rebuilt = new StringBuilder();
					int start = ind - skipped;
					int end = (chunks.length - removed + absent);
					if (end == start) // no chunk is left, so the exploded variable is absent
						break;
					String[] explodeBits = new String[end - start];
					System.arraycopy(chunks, start, explodeBits, 0, explodeBits.length);

					for (int i = 0, m = explodeBits.length; i < m; i++) {
						String bit = explodeBits[i];
						rebuilt.append(bit);
						if (i < m - 1)
							rebuilt.append(op.getSeparator());
					}
					Object exploded = decode(rebuilt.toString(), op, var);
					if (exploded instanceof Map) {
						if (((Map) exploded).size() > 0)
							map.put(var.name, exploded);
						// Breaking here is correct because the variables after the exploded one
						// were already filled from the end. Empty lists and maps are not stored.
						break;
					}
					if (exploded instanceof List) {
						if (((List) exploded).size() > 0)
							map.put(var.name, exploded);
						break;
					}
					map.put(var.name, exploded);
					break;
				}

				if (var.maxLength > 0) {
					Object val = decode(chunks[ind - skipped], op, var);
					Object old = truncated.get(var.name);
					if (old == null) {
						truncated.put(var.name, val);
					} else if (val.toString().length() > old.toString().length()) {
						truncated.put(var.name, val);
					}
				} else if (op.isNamed() && !chunks[ind - skipped].startsWith(var.name)) {
					skipped++;
				} else {
					consumeVar(map, op, var, chunks[ind - skipped]);
				}
			}
			// Without an explode, surplus chunks are appended as a list to the last variable. For
			// example, vars x and y with chunks 1, 2, 3 give y the list ["2", "3"].
			if (!hasExplode && chunks.length > component.vars.length) {
				ComponentVar last = component.vars[component.vars.length - 1];
				Object was = map.get(last.name);
				List<Object> asList;
				if (was instanceof List)
					asList = (List<Object>) was;
				else {
					asList = new ArrayList<Object>();
					asList.add(was);
				}
				for (int i = component.vars.length; i < chunks.length; i++) {
					asList.add(UriUtils.decode(chunks[i]));
				}
				map.put(last.name, asList);
			}

			for (String key : truncated.keySet()) {
				if (!map.containsKey(key))
					map.put(key, truncated.get(key));
			}

		}

		private void consumeVar(Map<String, Object> map, UriOperator op, UriComponentVariable.ComponentVar var, String uri) {
			map.put(var.name, decode(uri, op, var));
		}

		/**
		 * Never returns normally; callers rely on that and do not return after calling it.
		 */
		private void throwUnreversible(String uri, String original) {
			if (original == null)
				original = "";
			else
				original = " (from " + original + ")";
			throw new UriParseException("Unparsable uri section: " + uri + original + "\ntemplate: " + this.template);
		}

		public String expand(String template, Map<String, Object> values) {
			StringBuilder b = new StringBuilder();
			for (UriComponent component : UriUtils.tokenize(template)) {
				b.append(component.resolvedValue(values));
			}
			return b.toString();
		}

		@Override
		public String toString() {
			return this.template;
		}

	}

	/**
	 * With explode, a value that starts with "name=" has every "name=" removed and becomes a list.
	 * For example, "v=a" + separator + "v=b" gives [a, b]. An unnamed operator whose first bit has
	 * no key also gives a list, or a plain string when there is one item. Anything else becomes an
	 * ordered key-to-value map.
	 */
	@SuppressWarnings({ "unchecked", "rawtypes" })
	Object decode(String value, UriOperator op, UriComponentVariable.ComponentVar var) {
		if (var.explode) {
			boolean isReuseKey = value.startsWith(var.name + "=");
			if (isReuseKey)
				value = value.replaceAll(var.name + "=", "");
			String[] bits = value.split("[" + op.getSeparator() + "]", 100);
			if (isReuseKey || !op.isNamed() && (bits[0].indexOf('=') <= 0)) {
				List<String> items = new ArrayList<String>(bits.length);
				for (String bit : bits)
					items.add(UriUtils.decode(bit));
				if (items.size() == 1)
					return items.iterator().next();
				return items;
			}

			Map<String, String> items = new LinkedHashMap<String, String>();
			String name = null;
			for (int i = 0, m = bits.length; i < m; i++) {
				String bit = bits[i];
				int ind = bit.indexOf('=');
				// Past path parameters, a bit without '=' continues the previous key; only empty or
				// separator-only values grow by one separator.
				if (ind < 0 && op == UriOperator.PATH_PARAMETER) { // an empty path parameter has no '='
					name = bit;
					items.put(UriUtils.decode(name), "");
				} else if (ind < 0) { // no key in this bit, so it continues the previous value
					if ("".equals(items.get(name)))
						items.put(name, op.getSeparator());
					else if (items.get(name).matches("[" + op.getSeparator() + "]+"))
						items.put(name, items.get(name) + op.getSeparator());
				} else {
					name = bit.substring(0, ind);
					items.put(UriUtils.decode(name), UriUtils.decode(bit.substring(ind + 1)));
				}
			}
			/*
			 * A named operator with a single entry under the last read key yields only that entry's value.
			 */
			if (items.size() == 1 && op.isNamed() && items.containsKey(name)) {
				return items.values().iterator().next();
			}
			return items;
		}
		// Without explode, the value splits on the list separator. For a named operator, a lone
		// bare name means an empty value, and otherwise the text up to the first '=' is dropped.
		// For example, "x=abc" becomes "abc".
		String[] bits = value.split(op.getListSeparator(), 100);
		if (bits.length == 1) {
			if (op.isNamed()) {
				// a bare variable name means an empty value, otherwise drop the "name=" part
				if (bits[0].equals(var.name)) {
					bits[0] = "";
				} else {
					bits[0] = bits[0].substring(bits[0].indexOf('=') + 1);
				}
			}
			return UriUtils.decode(bits[0]);
		}
		List<String> items = new ArrayList<String>(bits.length);
		if (op.isNamed()) {
			if (!value.startsWith(var.name))
				throw new UriParseException("Value " + value + " expected to start with " + var.name);
			bits[0] = bits[0].substring(bits[0].indexOf('=') + 1);
		}
		for (String bit : bits)
			items.add(UriUtils.decode(bit));
		return items;
	}

	/**
	 * Each component reports bounds relative to its own text. Adding the current URI length makes
	 * them absolute before they are flattened. For example, "/a" with bounds [2] followed by
	 * "?x=1" with bounds [4] gives final bounds [2, 6].
	 */
	ReversibleUri expandReversibly(String template, Map<String, Object> values) {
		StringBuilder uri = new StringBuilder();
		UriComponent[] tokens = UriUtils.tokenize(template);
		int[][] bounds = new int[tokens.length][];
		int size = 0;
		for (int ind = 0; ind < tokens.length; ind++) {
			UriComponent component = tokens[ind];
			ReversibleUriImpl val = (ReversibleUriImpl) component.reversibleValue(values);
			bounds[ind] = val.getBounds();
			for (int i = 0, m = val.getBounds().length; i < m; i++) {
				bounds[ind][i] += uri.length();
			}
			uri.append(val.getUri());
			size += val.getBounds().length;
		}

		/*
		 * We have all the different sections identified. We need gather them all into an array and create a final ReversibleUri.
		 */
		int[] bound = new int[size];
		int pos = 0;
		for (int[] b : bounds) {
			System.arraycopy(b, 0, bound, pos, b.length);
			pos += b.length;
		}

		return new ReversibleUriImpl(uri.toString(), bound);
	}

	@Override
	public UriTemplate build(String template) {
		return new UriTemplateImpl(template);
	}

	@Override
	public ReversibleUriTemplate buildReversible(String template) {
		return new ReversibleUriTemplateImpl(template);
	}

}
