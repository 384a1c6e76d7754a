// Stand-in for the host's asset: a path in a repository, maybe with a component and a blob.
package org.sonatype.nexus.repository.content;

import java.util.Optional;

public interface Asset
    extends RepositoryContent
{
  String path();

  String kind();

  Optional<Component> component();

  Optional<AssetBlob> blob();
}
