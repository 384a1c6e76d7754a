/*
 * Post-processes a listing answer: once the inner chain returns, the JSON body is read, the
 * strings under the configured field are collected, and V2PaginationHelper pages them using the
 * request's n and last. Subclasses name the field and wrap the page in their result object.
 */
package org.sonatype.nexus.repository.docker.internal;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;

import javax.annotation.Nonnull;

import org.sonatype.nexus.repository.view.Context;
import org.sonatype.nexus.repository.view.Handler;
import org.sonatype.nexus.repository.view.Response;

import static com.google.common.base.Preconditions.checkNotNull;

/**
 * Pages the full list under {@code field} of a successful JSON answer with {@code n} and {@code last}.
 */
public abstract class V2ListHandlerSupport
    extends V2PaginationHelper
    implements Handler
{
  private final String field;

  protected V2ListHandlerSupport(final String field) {
    this.field = checkNotNull(field);
  }

  @Nonnull
  @Override
  public Response handle(@Nonnull final Context context) throws Exception {
    Response response = context.proceed();
    // Failures and answers without a body pass through unpaged.
    if (!response.getStatus().isSuccessful() || response.getPayload() == null) {
      return response;
    }
    return handle(context, List.of(response));
  }

  @Override
  protected List<String> fromResponse(final Response response) throws IOException {
    List<String> entries = new ArrayList<>();
    try (InputStream in = response.getPayload().openInputStream()) {
      // path() yields a missing node for an absent field, which iterates as nothing, so the list
      // is empty; each element is read with asText.
      getMapper().readTree(in).path(field).forEach(node -> entries.add(node.asText()));
    }
    return entries;
  }
}
