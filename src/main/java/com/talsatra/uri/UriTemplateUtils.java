/*
 * Turns a map of URI template keys and templates into one comma-separated string of link entries,
 * each a bracketed template followed by optional rel, type and dt attributes. It also offers
 * helpers that try a match and report failure as null or false.
 */
package com.talsatra.uri;

import java.util.Map;
import java.util.function.Function;

import javax.xml.namespace.QName;

public final class UriTemplateUtils {

  private static final String TYPE_PARAM = "type";
  private static final String REL_PARAM = "rel";
  private static final String DATATYPE_PARAM = "dt";

  /**
   * Also used as the local part of the JSON key QName below.
   */
  public static final String URI_TEMPLATES_PARAM = "#u";

  private UriTemplateUtils() {
    // Private constructor to prevent instantiation of final utility class
  }

  /**
   * QName to represent Uri Templates in json.
   */
  public static final QName URI_TEMPLATES_JSON_KEY = new QName("http://www.types-vendor.example/ae/types/2009", URI_TEMPLATES_PARAM);

  /**
   * Entries are joined in the map's iteration order, with a comma before every entry but the
   * first; an empty map yields an empty string. Each link starts with "<", so the builder is
   * non-empty after the first entry.
   */
  public static String buildUriTemplateString(final Map<UriTemplateKey, UriTemplate> uriTemplates) {
    StringBuilder convertedTemplates = new StringBuilder();
    for (Map.Entry<UriTemplateKey, UriTemplate> entry : uriTemplates.entrySet()) {
      String uriTemplate = buildUriTemplateLink(entry.getKey(), entry.getValue());
      if (convertedTemplates.length() == 0) {
        convertedTemplates.append(uriTemplate);
      } else {
        convertedTemplates.append(",").append(uriTemplate);
      }
    }
    return convertedTemplates.toString();
  }

  private static String buildUriTemplateLink(final UriTemplateKey key, final UriTemplate template) {
    StringBuilder link = new StringBuilder("<").append(template.getTemplate()).append(">");

    //if the qName is in the internal types namespace only its local part is used
    QName qName = key.getDatatypeQName();
    // For other namespaces, QName.toString gives the "{namespace}local" form.
    String datatype = qName.getNamespaceURI().equals("http://www.types-vendor.example/ae/types/2009") ? qName.getLocalPart() : qName.toString();

    // Attributes come out in the order rel, type, dt, e.g. <t>; rel="self"; dt="x".
    appendLinkAttribute(link, REL_PARAM, key.getRel());
    appendLinkAttribute(link, TYPE_PARAM, key.getType());
    appendLinkAttribute(link, DATATYPE_PARAM, datatype);

    return link.toString();
  }

  private static void appendLinkAttribute(StringBuilder linkBuilder, String key, String value) {
    // A null or empty value leaves the link unchanged, so that attribute is simply absent.
    if (value != null && value.length() != 0) {
      linkBuilder.append("; ").append(key).append("=\"").append(value).append("\"");
    }
  }

  /**
   * True exactly when tryMatch returns a non-null map.
   */
  public static boolean canMatch(UriTemplate template, String testUri) {
    return tryMatch(template, testUri) != null;
  }

  public static Map<String, Object> tryMatch(UriTemplate template, String testUri) {
    // Exceptions other than these two propagate to the caller.
    try {
      return template.match(testUri);
      //a failed match is reported as null
    } catch (AssertionError | UriParseException exception) {
      return null;
    }
  }

  /**
   * Interface for converting a Map{@literal<}UriTemplateKey,UriTemplate{@literal>} object
   * into its String form.
   */
  public interface UriTemplateSerializer extends Function<Map<UriTemplateKey, UriTemplate>, String> {
  }
}
