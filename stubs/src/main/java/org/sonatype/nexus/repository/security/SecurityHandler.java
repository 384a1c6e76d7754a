// Stand-in for the host's security handler: asks the repository's security facet before going on.
package org.sonatype.nexus.repository.security;

import javax.annotation.Nonnull;
import javax.inject.Named;
import javax.inject.Singleton;

import org.sonatype.nexus.repository.view.Context;
import org.sonatype.nexus.repository.view.Handler;
import org.sonatype.nexus.repository.view.Response;

@Named
@Singleton
public class SecurityHandler
    implements Handler
{
  @Nonnull
  @Override
  public Response handle(@Nonnull final Context context) throws Exception {
    Response refusal = context.getRepository().facet(SecurityFacet.class).authorize(context);
    return refusal != null ? refusal : context.proceed();
  }
}
