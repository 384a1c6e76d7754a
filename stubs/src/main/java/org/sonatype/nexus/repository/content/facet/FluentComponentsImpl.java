// Stand-in for the host's fluent components implementation: finds, browses and creates a repository's components.
package org.sonatype.nexus.repository.content.facet;

import java.util.List;
import java.util.Map;
import java.util.Optional;

import javax.annotation.Nullable;

import org.sonatype.nexus.datastore.api.DataSession;
import org.sonatype.nexus.repository.content.fluent.FluentComponent;
import org.sonatype.nexus.repository.content.fluent.FluentComponentBuilder;
import org.sonatype.nexus.repository.content.fluent.FluentComponents;
import org.sonatype.nexus.repository.content.store.ComponentDAO;
import org.sonatype.nexus.repository.content.store.ComponentData;

import static com.google.common.base.Preconditions.checkNotNull;

class FluentComponentsImpl
    extends FluentQuerySupport<FluentComponent, ComponentData>
    implements FluentComponents
{
  FluentComponentsImpl(final ContentFacetSupport facet) {
    super(facet);
  }

  @Override
  public FluentComponentBuilder name(final String name) {
    return new Builder(name);
  }

  /**
   * The namespace argument is ignored in this stub, unlike Nexus, which lists only the component
   * names in the given namespace.
   */
  @Override
  public Iterable<String> names(final String namespace) {
    return facet.inTransaction(session -> session.access(ComponentDAO.class).names(facet.repository().getName()));
  }

  @Override
  List<ComponentData> rows(
      final DataSession<?> session,
      @Nullable final String filter,
      @Nullable final Map<String, Object> filterParams,
      final int limit,
      @Nullable final Long token)
  {
    return session.access(ComponentDAO.class).browse(facet.repository().getName(), filter, filterParams, limit, token);
  }

  @Override
  FluentComponent fluent(final ComponentData row) {
    return new FluentComponentImpl(facet, row);
  }

  private class Builder
      implements FluentComponentBuilder
  {
    private final String name;

    private String version = "";

    private String normalizedVersion;

    Builder(final String name) {
      this.name = checkNotNull(name);
    }

    @Override
    public FluentComponentBuilder version(final String version) {
      this.version = version;
      return this;
    }

    @Override
    public FluentComponentBuilder normalizedVersion(final String normalizedVersion) {
      this.normalizedVersion = normalizedVersion;
      return this;
    }

    @Override
    public Optional<FluentComponent> find() {
      return Optional.ofNullable(facet.inTransaction(
          session -> session.access(ComponentDAO.class).find(facet.repository().getName(), name, version)))
          .map(component -> new FluentComponentImpl(facet, component));
    }

    /**
     * A new component starts with no attributes.
     */
    @Override
    public FluentComponent getOrCreate() {
      synchronized (facet) {
        return find().orElseGet(() -> facet.inTransaction(session -> {
          ComponentData component = new ComponentData();
          component.repository = facet.repository().getName();
          component.name = name;
          component.version = version;
          component.normalizedVersion = normalizedVersion != null ? normalizedVersion : version;
          component.attributes = "{}";
          component.created = ContentFacetSupport.now();
          component.lastUpdated = component.created;
          session.access(ComponentDAO.class).create(component);
          return new FluentComponentImpl(facet, component);
        }));
      }
    }
  }
}
