package com.talsatra.uri;

import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;

public class UriTemplateProviderImpl implements UriTemplateProvider {

  private static final UriTemplateFactory uriTemplateFactory = new UriTemplateFactoryImpl();

  private final String hostPrefix;
  // Uses LinkedHashMap so entries are in a predictable iteration order when entries() is used
  private final Map<UriTemplateKey, UriTemplate> uriTemplates = new LinkedHashMap<>();

  UriTemplateProviderImpl(final Map<UriTemplateKey, UriTemplate> initialTemplates, final String preferredDomain) {
    // A null map, key or template throws NullPointerException here, so construction fails before
    // hostPrefix is set.
    this.registerAll(initialTemplates);
    hostPrefix = preferredDomain;
  }

  @Override
  public Map<UriTemplateKey, UriTemplate> getUriTemplates() {
    return Collections.unmodifiableMap(uriTemplates);
  }

  @Override
  public Map<UriTemplateKey, UriTemplate> getUriTemplates(final UriTemplateKey... keys) {
    // Keys are looked up in argument order; an unregistered key maps to null, and a repeated key
    // keeps one entry.
    final Map<UriTemplateKey, UriTemplate> result = new LinkedHashMap<>(keys.length);
    for (UriTemplateKey key : keys) {
      result.put(key, getUriTemplate(key));
    }
    return result;
  }

  @Override
  public UriTemplate getRelativeUriTemplate(UriTemplateKey key) {
    if (this.hostPrefix == null) {
      throw new IllegalStateException("Host prefix cannot be null or empty");
    }

    // An unregistered key yields null, so the next line throws NullPointerException.
    UriTemplate uriTemplate = this.getUriTemplate(key);
    String fullTemplate = uriTemplate.getTemplate();

    if (fullTemplate == null || fullTemplate.isEmpty() || !fullTemplate.startsWith(this.hostPrefix)) {
      throw new IllegalStateException("Uri Template does not begin with host prefix");
    }
    String relativeTemplate = fullTemplate.substring(this.hostPrefix.length());
    return uriTemplateFactory.build(relativeTemplate);
  }

  @Override
  public UriTemplate getUriTemplate(UriTemplateKey key) {
    return this.uriTemplates.get(key);
  }

  @Override
  public UriTemplate register(UriTemplateKey key, UriTemplate value) {
    if (key == null) {
      throw new NullPointerException("key is null");
    }
    if (value == null) {
      throw new NullPointerException("value is null");
    }
    // Returns the replaced template or null; replacing a key keeps its first insertion position.
    return this.uriTemplates.put(key, value);
  }

  @Override
  public void registerAll(Map<UriTemplateKey, UriTemplate> mappings) {
    if (mappings == null) {
      throw new NullPointerException("mappings is null");
    }
    for (Map.Entry<UriTemplateKey, UriTemplate> keyAndTemplate : mappings.entrySet()) {
      register(keyAndTemplate.getKey(), keyAndTemplate.getValue());
    }
  }

  @Override
  public Set<Map.Entry<UriTemplateKey, UriTemplate>> entries() {
    return Collections.unmodifiableMap(uriTemplates).entrySet();
  }
}
