package org.sonatype.nexus.repository.docker.internal;

import com.fasterxml.jackson.databind.ObjectMapper;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import javax.annotation.Nonnull;
import javax.inject.Named;
import javax.inject.Singleton;

import org.sonatype.nexus.repository.view.Context;
import org.sonatype.nexus.repository.view.Handler;
import org.sonatype.nexus.repository.view.Response;

/**
 * Pages the full repository list of {@code /v2/_catalog} with {@code n} and {@code last}.
 */
@Named
@Singleton
public class V2CatalogHandler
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
    return readList(getMapper(), response, "repositories");
  }

  @Override
  protected Object asResult(final Context context, final List<String> entries) {
    return Map.of("repositories", entries);
  }

  /**
   * Reads the string array under the given field of a JSON response body.
   */
  static List<String> readList(final ObjectMapper mapper, final Response response, final String field)
      throws IOException
  {
    List<String> entries = new ArrayList<>();
    try (InputStream in = response.getPayload().openInputStream()) {
      mapper.readTree(in).path(field).forEach(node -> entries.add(node.asText()));
    }
    return entries;
  }
}
