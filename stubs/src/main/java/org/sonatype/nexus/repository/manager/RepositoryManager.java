// Stand-in for the host's repository manager: the repositories the runner created, by name.
package org.sonatype.nexus.repository.manager;

import java.util.Map;
import java.util.concurrent.ConcurrentSkipListMap;

import javax.annotation.Nullable;
import javax.inject.Named;
import javax.inject.Singleton;

import org.sonatype.nexus.repository.Repository;

@Named
@Singleton
public class RepositoryManager
{
  private final Map<String, Repository> repositories = new ConcurrentSkipListMap<>();

  public void add(final Repository repository) {
    repositories.put(repository.getName(), repository);
  }

  @Nullable
  public Repository get(final String name) {
    return repositories.get(name);
  }

  public Iterable<Repository> browse() {
    return repositories.values();
  }
}
