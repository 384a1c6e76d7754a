// Stand-in for the host's proxy handler: answers with what the repository's proxy facet fetched.
package org.sonatype.nexus.repository.proxy;

import javax.annotation.Nonnull;
import javax.inject.Named;
import javax.inject.Singleton;

import org.sonatype.nexus.repository.http.HttpStatus;
import org.sonatype.nexus.repository.view.Content;
import org.sonatype.nexus.repository.view.Context;
import org.sonatype.nexus.repository.view.Handler;
import org.sonatype.nexus.repository.view.Response;
import org.sonatype.nexus.repository.view.Status;

@Named
@Singleton
public class ProxyHandler
    implements Handler
{
  @Nonnull
  @Override
  public Response handle(@Nonnull final Context context) throws Exception {
    // Fetches for any method; the host's handler gives 405 to all but GET and HEAD.
    Content content = context.getRepository().facet(ProxyFacet.class).get(context);
    if (content == null) {
      return new Response.Builder().status(Status.failure(HttpStatus.NOT_FOUND)).build();
    }
    return new Response.Builder().status(Status.success(HttpStatus.OK)).payload(content).build();
  }
}
