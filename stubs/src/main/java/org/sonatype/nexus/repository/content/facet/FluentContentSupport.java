// Stand-in for the host's fluent content base: attributes parsed once from the stored JSON.
package org.sonatype.nexus.repository.content.facet;

import org.sonatype.nexus.common.collect.AttributesMap;
import org.sonatype.nexus.common.collect.NestedAttributesMap;
import org.sonatype.nexus.repository.Repository;
import org.sonatype.nexus.repository.content.RepositoryContent;

abstract class FluentContentSupport
    implements RepositoryContent
{
  final ContentFacetSupport facet;

  private NestedAttributesMap attributes;

  FluentContentSupport(final ContentFacetSupport facet) {
    this.facet = facet;
  }

  abstract String attributesJson();

  /**
   * Stores the attributes JSON, updating last_updated.
   */
  abstract void storeAttributes(String json);

  /**
   * Changes made here persist only through a later withAttribute.
   */
  @Override
  public NestedAttributesMap attributes() {
    if (attributes == null) {
      attributes = new NestedAttributesMap("attributes", ContentFacetSupport.fromJson(attributesJson()));
    }
    return attributes;
  }

  public Repository repository() {
    return facet.repository();
  }

  void setAttribute(final String key, final Object value) {
    attributes().set(key, value instanceof AttributesMap ? ((AttributesMap) value).backing() : value);
    storeAttributes(ContentFacetSupport.toJson(attributes().backing()));
  }
}
