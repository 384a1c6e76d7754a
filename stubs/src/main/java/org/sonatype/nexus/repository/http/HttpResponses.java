// Stand-in for the host's HTTP response builders.
package org.sonatype.nexus.repository.http;

import javax.annotation.Nullable;

import org.sonatype.nexus.repository.view.Payload;
import org.sonatype.nexus.repository.view.Response;
import org.sonatype.nexus.repository.view.Status;

import static org.sonatype.nexus.repository.http.HttpStatus.INTERNAL_SERVER_ERROR;
import static org.sonatype.nexus.repository.http.HttpStatus.NOT_FOUND;
import static org.sonatype.nexus.repository.http.HttpStatus.OK;

public final class HttpResponses
{
  private HttpResponses() {
  }

  public static Response ok(final Payload payload) {
    return response(Status.success(OK), payload);
  }

  public static Response notFound() {
    return notFound(null);
  }

  public static Response notFound(@Nullable final String message) {
    return response(Status.failure(NOT_FOUND, message), null);
  }

  public static Response serverError(@Nullable final String message) {
    return response(Status.failure(INTERNAL_SERVER_ERROR, message), null);
  }

  private static Response response(final Status status, @Nullable final Payload payload) {
    return new Response.Builder().status(status).payload(payload).build();
  }
}
