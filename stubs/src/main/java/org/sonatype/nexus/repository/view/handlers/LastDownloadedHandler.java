// Stand-in for the host's last-downloaded handler: passes the request on unchanged.
package org.sonatype.nexus.repository.view.handlers;

import javax.inject.Named;
import javax.inject.Singleton;

import org.sonatype.nexus.repository.view.Context;
import org.sonatype.nexus.repository.view.Handler;
import org.sonatype.nexus.repository.view.Response;

@Named
@Singleton
public class LastDownloadedHandler
    implements Handler
{
  @Override
  public Response handle(final Context context) throws Exception {
    return context.proceed();
  }
}
