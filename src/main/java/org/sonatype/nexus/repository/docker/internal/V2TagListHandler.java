package org.sonatype.nexus.repository.docker.internal;

import java.io.IOException;
import java.util.List;

import javax.annotation.Nonnull;
import javax.inject.Named;
import javax.inject.Singleton;

import org.sonatype.nexus.repository.view.Context;
import org.sonatype.nexus.repository.view.Handler;
import org.sonatype.nexus.repository.view.Response;

import static org.sonatype.nexus.repository.docker.internal.V2CatalogHandler.readList;

/**
 * Pages the full tag list of {@code /v2/<name>/tags/list} with {@code n} and {@code last}.
 */
@Named
@Singleton
public class V2TagListHandler
    extends V2PaginationHelper
    implements Handler
{
  @Nonnull
  @Override
  public Response handle(@Nonnull final Context context) throws Exception {
    Response response = context.proceed();
    if (!response.getStatus().isSuccessful() || response.getPayload() == null) {
      return response;
    }
    return handle(context, List.of(response));
  }

  @Override
  protected List<String> fromResponse(final Response response) throws IOException {
    return readList(getMapper(), response, "tags");
  }

  @Override
  protected Object asResult(final Context context, final List<String> entries) {
    return new V2TagListResult(V2Handlers.tokens(context).get("name"), entries);
  }
}
