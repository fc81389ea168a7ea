/*
 * Key that identifies a URI template by a required datatype QName plus optional rel, type and
 * scope strings. Instances are immutable and serializable. Equality and hashing treat a null and
 * an empty rel, type or scope as the same. Keys are created either through the package-private
 * constructors or through the Builder returned by builder.
 */
package com.talsatra.uri;

import java.io.Serializable;

import javax.xml.namespace.QName;

public class UriTemplateKey implements Serializable {
	private static final long serialVersionUID = 1L;
	private final QName datatypeQName;
	@Deprecated
	private final String type;
	private final String rel;
	@Deprecated
	private final String scope;

	/**
	 * Delegates to the four-argument constructor with a null scope.
	 */
	UriTemplateKey(String rel, String type, QName datatypeQName) {
		this(rel, type, datatypeQName, null);
	}

	@Deprecated
	UriTemplateKey(String rel, String type, QName datatypeQName, String scope) {
		// The QName is the one mandatory part, so construction fails with a NullPointerException
		// when it is null, including when it comes through Builder.build.
		if (null == datatypeQName) {
			throw new NullPointerException();
		}
		this.datatypeQName = datatypeQName;
		this.rel = rel;
		this.type = type;
		this.scope = scope;
	}

	public String getType() {
		return type;
	}

	public String getRel() {
		return rel;
	}

	public String getScope() {
		return scope;
	}

	public QName getDatatypeQName() {
		return datatypeQName;
	}

	/**
	 * A null or empty rel, type or scope contributes 0, which matches equals. For example, keys
	 * built with rel "" and with rel null are interchangeable in a hash map.
	 */
	@Override
	public int hashCode() {
		final int prime = 31;
		int result = 1;
		result = prime * result + ((datatypeQName == null || "".equals(datatypeQName)) ? 0 : datatypeQName.hashCode());
		result = prime * result + ((rel == null || "".equals(rel)) ? 0 : rel.hashCode());
		result = prime * result + ((type == null || "".equals(type)) ? 0 : type.hashCode());
		result = prime * result + ((scope == null || "".equals(scope)) ? 0 : scope.hashCode());
		return result;
	}

	@Override
	public boolean equals(Object obj) {
		if (this == obj)
			return true;
		if (obj == null)
			return false;
		if (!(obj instanceof UriTemplateKey))
			return false;
		UriTemplateKey other = (UriTemplateKey) obj;
		if (datatypeQName == null || "".equals(datatypeQName)) {
			if (other.datatypeQName != null && !"".equals(other.datatypeQName))
				return false;
		} else if (!datatypeQName.equals(other.datatypeQName))
			return false;
		if (rel == null || "".equals(rel)) {
			if (other.rel != null && !"".equals(other.rel))
				return false;
		} else if (!rel.equals(other.rel))
			return false;
		if (type == null || "".equals(type)) {
			if (other.type != null && !"".equals(other.type))
				return false;
		} else if (!type.equals(other.type))
			return false;
		if (scope == null || "".equals(scope)) {
			if (other.scope != null && !"".equals(other.scope))
				return false;
		} else if (!scope.equals(other.scope))
			return false;
		return true;
	}

	@Override
	public String toString() {
		StringBuilder builder = new StringBuilder();
		builder.append(getClass().getName());
		builder.append(" [datatypeQName=");
		builder.append(datatypeQName);
		builder.append(", type=");
		builder.append(type);
		builder.append(", rel=");
		builder.append(rel);
		builder.append(", scope=");
		builder.append(scope);
		builder.append("]");
		return builder.toString();
	}

	public static Builder builder(QName datatypeQName) {
		return new Builder(datatypeQName);
	}
	
	/**
	 * Mutable collector whose setters return the builder for chaining. build() fails if the QName
	 * passed to builder was null.
	 */
	public static class Builder {
		private QName datatypeQName = null;
		private String type = null;
		private String rel = null;
		private String scope = null;

		Builder(QName datatypeQName) {
			this.datatypeQName = datatypeQName;
		}

		@Deprecated
		public Builder setType(String type) {
			this.type = type;
			return this;
		}

		public Builder setRel(String rel) {
			this.rel = rel;
			return this;
		}

		@Deprecated
		public Builder setScope(String scope) {
			this.scope = scope;
			return this;
		}

		/**
		 * Uses only its arguments and ignores every value set on this builder.
		 */
		public UriTemplateKey build(String rel, String type, QName datatypeQName, String scope) {
			return new UriTemplateKey(rel, type, datatypeQName, scope);
		}

		public UriTemplateKey build() {
			return new UriTemplateKey(rel, type, datatypeQName, scope);
		}
	}
}
