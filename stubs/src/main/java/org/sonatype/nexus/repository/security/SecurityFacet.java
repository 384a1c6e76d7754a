// Stand-in for the host's repository security facet: judges whether the current subject may make a request.
package org.sonatype.nexus.repository.security;

import javax.annotation.Nullable;

import org.sonatype.nexus.repository.Facet;
import org.sonatype.nexus.repository.view.Context;
import org.sonatype.nexus.repository.view.Response;

public interface SecurityFacet
    extends Facet
{
  /**
   * The response refusing the request, or null when the current subject may make it.
   */
  @Nullable
  Response authorize(Context context);
}
