// Stand-in for the host's HTTP response builders.
package org.sonatype.nexus.repository.http;

import javax.annotation.Nullable;

import org.sonatype.nexus.repository.view.Payload;
import org.sonatype.nexus.repository.view.Response;
import org.sonatype.nexus.repository.view.Status;

import static org.sonatype.nexus.repository.http.HttpStatus.*;

public final class HttpResponses
{
  private HttpResponses() {
  }

  private static Response response(final Status status, @Nullable final Payload payload) {
    return new Response.Builder().status(status).payload(payload).build();
  }

  public static Response ok() { return response(Status.success(OK), null); }

  public static Response ok(final Payload payload) { return response(Status.success(OK), payload); }

  public static Response created() { return response(Status.success(CREATED), null); }

  public static Response accepted() { return response(Status.success(ACCEPTED), null); }

  public static Response noContent() { return response(Status.success(NO_CONTENT), null); }

  public static Response notFound() { return response(Status.failure(NOT_FOUND), null); }

  public static Response notFound(@Nullable final String message) { return response(Status.failure(NOT_FOUND, message), null); }

  public static Response badRequest() { return response(Status.failure(BAD_REQUEST), null); }

  public static Response badRequest(@Nullable final String message) { return response(Status.failure(BAD_REQUEST, message), null); }

  public static Response unauthorized() { return response(Status.failure(UNAUTHORIZED), null); }

  public static Response forbidden(@Nullable final String message) { return response(Status.failure(FORBIDDEN, message), null); }

  public static Response methodNotAllowed(final String method, final String... allowed) {
    Response response = response(Status.failure(METHOD_NOT_ALLOWED, method), null);
    response.getHeaders().set("Allow", String.join(",", allowed));
    return response;
  }

  public static Response serviceUnavailable(@Nullable final String message) { return response(Status.failure(SERVICE_UNAVAILABLE, message), null); }

  public static Response serverError(@Nullable final String message) { return response(Status.failure(INTERNAL_SERVER_ERROR, message), null); }
}
