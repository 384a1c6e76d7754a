package org.sonatype.nexus.repository.docker.internal;

import java.util.List;
import java.util.Map;

import javax.inject.Named;
import javax.inject.Singleton;

import org.sonatype.nexus.repository.view.Context;

/**
 * Pages the full repository list of {@code /v2/_catalog} with {@code n} and {@code last}.
 */
@Named
@Singleton
public class V2CatalogHandler
    extends V2ListHandlerSupport
{
  public V2CatalogHandler() {
    // The key read from the upstream body; asResult writes the page back under the same key.
    super("repositories");
  }

  @Override
  protected Object asResult(final Context context, final List<String> entries) {
    return Map.of("repositories", entries);
  }
}
