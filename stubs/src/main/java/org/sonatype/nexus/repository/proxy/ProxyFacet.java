// Stand-in for the host's proxy facet: fetches content from the repository's remote, or its cache.
package org.sonatype.nexus.repository.proxy;

import java.io.IOException;
import java.net.URI;

import javax.annotation.Nullable;

import org.sonatype.nexus.repository.Facet;
import org.sonatype.nexus.repository.view.Content;
import org.sonatype.nexus.repository.view.Context;

@Facet.Exposed
public interface ProxyFacet
    extends Facet
{
  URI getRemoteUrl();

  /**
   * The content for the request, from the cache or the remote; null when neither has it.
   */
  @Nullable
  Content get(Context context) throws IOException;
}
