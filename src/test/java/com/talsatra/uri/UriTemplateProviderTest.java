/*
 * Tests that template keys compare by QName with null and empty fields alike, and that a provider
 * built by the builder serves, replaces and lists templates in registration order. It also checks
 * that relative templates drop the host prefix, and covers the link string and the non-throwing
 * match helpers.
 */
package com.talsatra.uri;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.google.common.collect.ImmutableList;
import com.google.common.collect.ImmutableMap;

import java.util.Arrays;
import java.util.Map;

import javax.xml.namespace.QName;

import org.junit.Test;

public class UriTemplateProviderTest {
	private static final String TYPES = "http://www.types-vendor.example/ae/types/2009";
	private static final QName RECORD = new QName(TYPES, "Rec");
	private static final QName USER = new QName(TYPES, "User");

	private final UriTemplateFactory factory = new UriTemplateFactoryImpl();
	private final UriTemplate record = factory.build("http://example.com/records/{id}");
	private final UriTemplate user = factory.build("http://example.com/users/{id}");
	private final UriTemplateKey editRecord = UriTemplateKey.builder(RECORD).setRel("edit").build();

	@Test
	public void keysTreatNullAndEmptyAlike() {
		// Empty rel, type and scope must equal unset ones, with equal hash codes, so either key
		// finds the same map entry.
		UriTemplateKey empty = UriTemplateKey.builder(RECORD).setRel("").setType("").setScope("").build();
		UriTemplateKey unset = UriTemplateKey.builder(RECORD).build();
		assertEquals(unset, empty);
		assertEquals(unset.hashCode(), empty.hashCode());
		assertFalse(unset.equals(UriTemplateKey.builder(RECORD).setRel("edit").build()));
		assertFalse(unset.equals(UriTemplateKey.builder(USER).build()));
		try {
			// A key needs a QName; a null one fails with NullPointerException.
			UriTemplateKey.builder(null).build();
			fail("a key without a QName was built");
		} catch (NullPointerException expected) {
		}
	}

	@Test
	public void providerServesWhatTheBuilderAdded() {
		UriTemplateProvider other = new UriTemplateProviderBuilderImpl().addUriTemplate(USER, user).build();
		// addUriTemplates copies the other provider's entries after editRecord, which is the order
		// checked below. The QName-only registration is found by a key built from the same QName.
		UriTemplateProvider provider = new UriTemplateProviderBuilderImpl().addUriTemplate(editRecord, record)
				.addUriTemplates(other).hostPrefix("http://example.com").build();
		UriTemplateKey userKey = UriTemplateKey.builder(USER).build();
		UriTemplateKey unknown = UriTemplateKey.builder(new QName(TYPES, "None")).build();

		assertSame(user, provider.getUriTemplate(userKey));
		assertEquals(ImmutableList.of(editRecord, userKey), ImmutableList.copyOf(provider.getUriTemplates().keySet()));
		// unknown comes first and maps to null, showing that lookup keeps argument order and does
		// not skip misses.
		Map<UriTemplateKey, UriTemplate> some = provider.getUriTemplates(unknown, userKey);
		assertEquals(Arrays.asList(unknown, userKey), ImmutableList.copyOf(some.keySet()));
		assertEquals(Arrays.asList(null, user), Arrays.asList(some.values().toArray()));

		UriTemplate replacement = factory.build("http://example.com/people/{id}");
		// register returns the template it replaced.
		assertSame(user, provider.register(userKey, replacement));
		provider.registerAll(ImmutableMap.of(unknown, record));
		// Set equality ignores order, so this checks contents only.
		assertEquals(ImmutableMap.of(editRecord, record, userKey, replacement, unknown, record).entrySet(), provider.entries());
		try {
			provider.register(null, record);
			fail("a null key was registered");
		} catch (NullPointerException expected) {
		}
		try {
			// A null template must be refused with NullPointerException by the time build returns.
			new UriTemplateProviderBuilderImpl().addUriTemplate(editRecord, null).build();
			fail("a null template was registered");
		} catch (NullPointerException expected) {
		}
	}

	@Test
	public void relativeTemplateLeavesOutTheHostPrefix() {
		UriTemplateProvider provider = new UriTemplateProviderBuilderImpl().addUriTemplate(editRecord, record)
				.addUriTemplate(USER, factory.build("/users/{id}")).hostPrefix("http://example.com").build();
		UriTemplate relative = provider.getRelativeUriTemplate(editRecord);
		assertEquals("/records/{id}", relative.getTemplate());
		assertEquals("/records/7", relative.expand("id", 7));
		try {
			// "/users/{id}" does not start with the host prefix, so IllegalStateException is
			// thrown.
			provider.getRelativeUriTemplate(UriTemplateKey.builder(USER).build());
			fail("a template without the host prefix was made relative");
		} catch (IllegalStateException expected) {
		}
		try {
			// No host prefix was set, so getRelativeUriTemplate throws IllegalStateException
			// before looking up the key.
			new UriTemplateProviderBuilderImpl().addUriTemplate(editRecord, record).build().getRelativeUriTemplate(editRecord);
			fail("a template was made relative without a host prefix");
		} catch (IllegalStateException expected) {
		}
	}

	@Test
	public void linkStringNamesRelTypeAndDatatype() {
		UriTemplateProvider provider = new UriTemplateProviderBuilderImpl()
				.addUriTemplate(editRecord, factory.build("/a/{id}"))
				.addUriTemplate(UriTemplateKey.builder(new QName("urn:other", "Item")).setType("json").build(), factory.build("/i"))
				.build();
		// Entries join with "," in registration order. The QName in TYPES appears by local name
		// and one in another namespace as "{namespace}local", and only the rel or type that was
		// set is written.
		assertEquals("</a/{id}>; rel=\"edit\"; dt=\"Rec\",</i>; type=\"json\"; dt=\"{urn:other}Item\"",
				UriTemplateUtils.buildUriTemplateString(provider.getUriTemplates()));
	}

	@Test
	public void safeMatchingReportsAMissAsFalseAndNull() {
		// canMatch and tryMatch report a miss as false and null, where match would throw
		// UriParseException.
		assertTrue(UriTemplateUtils.canMatch(record, "http://example.com/records/5"));
		assertEquals(ImmutableMap.of("id", "5"), UriTemplateUtils.tryMatch(record, "http://example.com/records/5"));
		assertFalse(UriTemplateUtils.canMatch(record, "http://example.com/users/5"));
		assertNull(UriTemplateUtils.tryMatch(record, "http://example.com/users/5"));
	}
}
