// Stand-in for the host's fluent component implementation over a component row.
package org.sonatype.nexus.repository.content.facet;

import java.time.OffsetDateTime;
import java.util.List;

import org.sonatype.nexus.repository.content.fluent.FluentAsset;
import org.sonatype.nexus.repository.content.fluent.FluentComponent;
import org.sonatype.nexus.repository.content.store.AssetDAO;
import org.sonatype.nexus.repository.content.store.ComponentDAO;
import org.sonatype.nexus.repository.content.store.ComponentData;

class FluentComponentImpl
    extends FluentContentSupport
    implements FluentComponent
{
  final ComponentData data;

  FluentComponentImpl(final ContentFacetSupport facet, final ComponentData data) {
    super(facet);
    this.data = data;
  }

  @Override
  public String name() {
    return data.name;
  }

  @Override
  public String version() {
    return data.version;
  }

  @Override
  public OffsetDateTime created() {
    return data.created;
  }

  @Override
  public OffsetDateTime lastUpdated() {
    return data.lastUpdated;
  }

  @Override
  String attributesJson() {
    return data.attributes;
  }

  @Override
  void storeAttributes(final String json) {
    data.attributes = json;
    data.lastUpdated = ContentFacetSupport.now();
    facet.update(session -> session.access(ComponentDAO.class).updateAttributes(data));
  }

  @Override
  public FluentComponent withAttribute(final String key, final Object value) {
    setAttribute(key, value);
    return this;
  }

  @Override
  public List<FluentAsset> assets() {
    return facet.inTransaction(session -> session.access(AssetDAO.class).browseComponentAssets(data.id).stream()
        .map(asset -> (FluentAsset) new FluentAssetImpl(facet, asset))
        .toList());
  }

  @Override
  public boolean delete() {
    assets().forEach(FluentAsset::delete);
    facet.update(session -> session.access(ComponentDAO.class).delete(data.id));
    return true;
  }

  @Override
  public String toString() {
    return data.name + ":" + data.version;
  }
}
