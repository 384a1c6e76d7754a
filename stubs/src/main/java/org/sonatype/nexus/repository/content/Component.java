// Stand-in for the host's component: a name and version in a repository.
package org.sonatype.nexus.repository.content;

public interface Component
    extends RepositoryContent
{
  String name();

  String version();
}
