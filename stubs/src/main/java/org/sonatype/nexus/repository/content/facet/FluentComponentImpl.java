// Stand-in for the host's fluent component implementation over a component row.
package org.sonatype.nexus.repository.content.facet;

import java.util.List;

import org.sonatype.nexus.datastore.api.DataSession;
import org.sonatype.nexus.repository.content.fluent.FluentAsset;
import org.sonatype.nexus.repository.content.fluent.FluentComponent;
import org.sonatype.nexus.repository.content.store.AssetDAO;
import org.sonatype.nexus.repository.content.store.ComponentDAO;
import org.sonatype.nexus.repository.content.store.ComponentData;

class FluentComponentImpl
    extends FluentContentSupport<ComponentData>
    implements FluentComponent
{
  FluentComponentImpl(final ContentFacetSupport facet, final ComponentData data) {
    super(facet, data);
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
  void updateAttributes(final DataSession<?> session) {
    session.access(ComponentDAO.class).updateAttributes(data);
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

  /**
   * Returns true in this stub whatever was removed, unlike Nexus, whose delete reports whether the
   * component was actually deleted.
   */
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
