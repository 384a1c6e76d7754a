// Stand-in for the host's search: finds components by field filters.
package org.sonatype.nexus.repository.search;

import java.util.List;

import javax.inject.Named;
import javax.inject.Singleton;

@Named
@Singleton
public class SearchService
{
  public Iterable<ComponentSearchResult> browse(final SearchRequest request) {
    return List.of();
  }
}
