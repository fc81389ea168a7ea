/*
 * Keeps an insertion-ordered registry of URI templates keyed by UriTemplateKey, filled through
 * register or registerAll, starting in the constructor. Lookups read the live map, while entries
 * returns an immutable snapshot. getRelativeUriTemplate strips the configured host prefix from a
 * registered template's text and builds a new template from the remainder with a factory shared by
 * all instances.
 */
package com.talsatra.uri;

import com.google.common.annotations.VisibleForTesting;
import com.google.common.base.Preconditions;
import com.google.common.base.Strings;
import com.google.common.collect.ImmutableMap;

import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;

/**
 * Concrete implementation of a UriTemplateProvider
 */
public class UriTemplateProviderImpl implements UriTemplateProvider {
    private static final UriTemplateFactory uriTemplateFactory = new UriTemplateFactoryImpl();

    /**
     * LinkedHashMap keeps registration order; registering an existing key again replaces its
     * template but keeps its original position.
     */
    private final Map<UriTemplateKey, UriTemplate> uriTemplates = new LinkedHashMap<>();

    private String hostPrefix;

    UriTemplateProviderImpl(Map<UriTemplateKey, UriTemplate> uriTemplates) {
        this(uriTemplates, null);
    }

    UriTemplateProviderImpl(Map<UriTemplateKey, UriTemplate> uriTemplates, String hostPrefix) {
        // Goes through register, so a null map, key or template throws NullPointerException here.
        registerAll(uriTemplates);
        this.hostPrefix = hostPrefix;
    }

    @Override
    public Map<UriTemplateKey, UriTemplate> getUriTemplates() {
        // Returns the live map itself, so caller changes show in later lookups, unlike the copy
        // from entries().
        return uriTemplates;
    }

    @Override
    public Map<UriTemplateKey, UriTemplate> getUriTemplates(final UriTemplateKey... keys) {
        final Map<UriTemplateKey, UriTemplate> result = new LinkedHashMap<>(keys.length);
        for (UriTemplateKey key : keys) {
            // Keys with no registration map to null, and a repeated key yields one entry.
            result.put(key, getUriTemplate(key));
        }
        return result;
    }

    @Override
    public UriTemplate getRelativeUriTemplate(UriTemplateKey key) {
        if (Strings.isNullOrEmpty(hostPrefix)) {
            throw new IllegalStateException("Host prefix cannot be null or empty");
        }
        final UriTemplate uriTemplate = getUriTemplate(key);
        Preconditions.checkArgument(uriTemplate != null, "No uri template is registered for %s", key);
        final String fullTemplate = uriTemplate.getTemplate();
        if (Strings.isNullOrEmpty(fullTemplate) || !fullTemplate.startsWith(hostPrefix)) {
            throw new IllegalStateException("Uri Template does not begin with host prefix");
        }
        final String relativeTemplate = fullTemplate.substring(hostPrefix.length());
        return uriTemplateFactory.build(relativeTemplate);
    }

    @Override
    public UriTemplate getUriTemplate(UriTemplateKey key) {
        return uriTemplates.get(key);
    }

    Iterator<Map.Entry<UriTemplateKey, UriTemplate>> iterator() {
        return uriTemplates.entrySet().iterator();
    }

    @Override
    public UriTemplate register(UriTemplateKey key, UriTemplate value) {
        Preconditions.checkNotNull(key, "key is null");
        Preconditions.checkNotNull(value, "value is null");
        // Yields the template previously held for the key, or null if there was none.
        return uriTemplates.put(key, value);
    }

    @Override
    public void registerAll(Map<UriTemplateKey, UriTemplate> mappings) {
        Preconditions.checkNotNull(mappings, "mappings is null");
        for (Map.Entry<UriTemplateKey, UriTemplate> keyAndTemplate : mappings.entrySet()) {
            register(keyAndTemplate.getKey(), keyAndTemplate.getValue());
        }
    }

    @Override
    public Set<Map.Entry<UriTemplateKey, UriTemplate>> entries() {
        // The copy is taken at call time, so later registrations do not appear in it.
        return ImmutableMap.copyOf(uriTemplates).entrySet();
    }

    public @VisibleForTesting void setHostPrefix(String hostPrefix) {
        this.hostPrefix = hostPrefix;
    }
}
