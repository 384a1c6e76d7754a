// Stand-in for the host's fluent content base: a stored row with its attributes parsed once from JSON.
package org.sonatype.nexus.repository.content.facet;

import java.time.OffsetDateTime;

import org.sonatype.nexus.common.collect.AttributesMap;
import org.sonatype.nexus.common.collect.NestedAttributesMap;
import org.sonatype.nexus.datastore.api.DataSession;
import org.sonatype.nexus.repository.Repository;
import org.sonatype.nexus.repository.content.RepositoryContent;
import org.sonatype.nexus.repository.content.store.ContentData;

import static com.google.common.base.Preconditions.checkNotNull;

abstract class FluentContentSupport<D extends ContentData>
    implements RepositoryContent
{
  final ContentFacetSupport facet;

  final D data;

  private NestedAttributesMap attributes;

  FluentContentSupport(final ContentFacetSupport facet, final D data) {
    this.facet = checkNotNull(facet);
    this.data = checkNotNull(data);
  }

  /**
   * Writes the row's attributes and last updated.
   */
  abstract void updateAttributes(DataSession<?> session);

  /**
   * Changes made here persist only through a later withAttribute.
   */
  @Override
  public NestedAttributesMap attributes() {
    if (attributes == null) {
      attributes = new NestedAttributesMap("attributes", ContentFacetSupport.fromJson(data.attributes));
    }
    return attributes;
  }

  @Override
  public OffsetDateTime lastUpdated() {
    return data.lastUpdated;
  }

  public Repository repository() {
    return facet.repository();
  }

  void setAttribute(final String key, final Object value) {
    attributes().set(key, value instanceof AttributesMap ? ((AttributesMap) value).backing() : value);
    data.attributes = ContentFacetSupport.toJson(attributes().backing());
    data.lastUpdated = ContentFacetSupport.now();
    facet.update(this::updateAttributes);
  }
}
