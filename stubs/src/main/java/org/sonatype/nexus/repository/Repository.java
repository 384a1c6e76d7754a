// Stand-in for the host's repository: a name, type, format and configuration with attached facets.
package org.sonatype.nexus.repository;

import java.util.ArrayList;
import java.util.List;
import java.util.Optional;

import org.sonatype.nexus.repository.config.Configuration;

import static com.google.common.base.Preconditions.checkNotNull;

public class Repository
{
  private final Configuration configuration;

  private final Type type;

  private final Format format;

  private final List<Facet> facets = new ArrayList<>();

  public Repository(final Configuration configuration, final Type type, final Format format) {
    this.configuration = checkNotNull(configuration);
    this.type = checkNotNull(type);
    this.format = checkNotNull(format);
  }

  public String getName() {
    return configuration.getRepositoryName();
  }

  public Type getType() {
    return type;
  }

  public Format getFormat() {
    return format;
  }

  public Configuration getConfiguration() {
    return configuration;
  }

  public void attach(final Facet facet) throws Exception {
    facets.add(checkNotNull(facet));
    facet.attach(this);
  }

  public <T> T facet(final Class<T> type) {
    return optionalFacet(type)
        .orElseThrow(() -> new IllegalStateException("Missing facet " + type.getName() + " on " + getName()));
  }

  public <T> Optional<T> optionalFacet(final Class<T> type) {
    return facets.stream().filter(type::isInstance).map(type::cast).findFirst();
  }

  /**
   * Validates, initialises and starts every attached facet in attach order.
   */
  public void start() throws Exception {
    for (Facet facet : facets) {
      facet.validate(configuration);
    }
    for (Facet facet : facets) {
      facet.init();
    }
    for (Facet facet : facets) {
      facet.start();
    }
  }

  public void stop() throws Exception {
    for (Facet facet : facets) {
      facet.stop();
    }
  }

  @Override
  public String toString() {
    return getName();
  }
}
