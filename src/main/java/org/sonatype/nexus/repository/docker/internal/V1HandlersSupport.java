package org.sonatype.nexus.repository.docker.internal;

import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.google.common.collect.ImmutableSet;

import java.io.UncheckedIOException;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;

import javax.annotation.Nullable;

import org.apache.shiro.subject.Subject;
import org.sonatype.goodies.common.ComponentSupport;
import org.sonatype.nexus.repository.content.IllegalOperationException;
import org.sonatype.nexus.repository.view.Context;
import org.sonatype.nexus.repository.view.Payload;
import org.sonatype.nexus.repository.view.Response;
import org.sonatype.nexus.repository.view.Status;
import org.sonatype.nexus.repository.view.payloads.StringPayload;
import org.sonatype.nexus.security.SecurityHelper;

import static com.google.common.base.Preconditions.checkNotNull;

/**
 * Docker Registry API v1 handlers that do not touch stored content: errors, client checks, ping,
 * login and the decorators of the v1 routes.
 */
public abstract class V1HandlersSupport
    extends ComponentSupport
{
  /**
   * Set by nameAsCookie with path /v1/, so the client sends it back on later v1 requests,
   * including layer requests.
   */
  private static final String NAME_COOKIE = "docker_v1_name";

  /**
   * User-Agent products whose value is a version, read as {@code <product>_version}.
   */
  private static final Set<String> VERSIONED = ImmutableSet.of("docker", "go", "kernel");

  protected static final ObjectMapper mapper = new ObjectMapper();

  protected final SecurityHelper securityHelper;

  protected V1HandlersSupport(final SecurityHelper securityHelper) {
    this.securityHelper = checkNotNull(securityHelper);
  }

  /**
   * Reads the {@code product/value} pairs of the User-Agent, e.g. "docker/0.9.1 go/go1.2.1 os/linux" gives
   * docker_version=0.9.1, go_version=go1.2.1, os=linux.
   */
  public static Map<String, String> parseUserAgent(final Context context) {
    Map<String, String> result = new LinkedHashMap<>();
    String userAgent = context.getRequest().getHeaders().get("User-Agent");
    if (userAgent == null) {
      return result;
    }
    // The header is trimmed first so leading whitespace does not give an empty first part from the
    // split.
    for (String part : userAgent.trim().split("\\s+")) {
      int slash = part.indexOf('/');
      // Needs both a product and a value: "docker/" and "/1.0" are skipped.
      if (slash > 0 && slash < part.length() - 1) {
        String key = part.substring(0, slash).toLowerCase();
        // Keys are lowercased before the lookup, so "Docker/1.0" gives docker_version=1.0. Other
        // products get '-' turned into '_'. With putIfAbsent the first occurrence wins: "go/go1.2
        // go/go1.3" gives go_version=go1.2.
        result.putIfAbsent(VERSIONED.contains(key) ? key + "_version" : key.replace('-', '_'), part.substring(slash + 1));
      }
    }
    return result;
  }

  /**
   * Answers failures of the rest of the chain with the v1 error body {"error": "..."}.
   */
  public Response v1Exception(final Context context) throws Exception {
    // Any exception other than the three caught here propagates unchanged.
    try {
      return context.proceed();
    }
    catch (V1Exception e) {
      log.debug("V1 error on {}: {}", context.getRequest(), e.getMessage());
      return error(e.getHttpCode(), e.getMessage());
    }
    catch (V2Exception e) {
      // v2 errors met on a v1 route are answered in the v1 shape, with their own status.
      return error(e.getHttpCode(), e.getMessage());
    }
    catch (IllegalOperationException e) {
      // A refusal by the repository's write policy is answered as 400.
      return error(400, e.getMessage());
    }
  }

  /**
   * Clients before 0.10 speak a protocol this registry does not serve.
   */
  public Response oldDocker() {
    // Always throws, so the client gets the 400 v1 error body only where v1Exception wraps this
    // route.
    throw new V1Exception(400, "Docker client version is not supported, use version 0.10 or later");
  }

  public Response ping() {
    return new Response.Builder()
        .status(Status.success(200))
        .header("X-Docker-Registry-Version", "0.6.0")
        .header("X-Docker-Registry-Standalone", "True")
        .payload(json("true"))
        .build();
  }

  /**
   * The v1 login check: a signed-in user gets "OK", anyone else 401.
   */
  public Response getUsers(final Context context) {
    Subject subject = securityHelper.subject();
    // A principal alone is not enough; a remembered but unauthenticated subject gets 401.
    if (subject.getPrincipal() != null && subject.isAuthenticated()) {
      return ok(json("\"OK\""));
    }
    return error(401, "Authentication required");
  }

  /**
   * Users come from the host's sign-in and cannot be created here; this answer makes a v1 client log in
   * with GET instead.
   */
  public Response createUser(final Context context) {
    // Always 400 with this body, whatever the request carries.
    return respond(400, json("[\"Username or email already exists\"]"));
  }

  /**
   * Tells v1 clients to use this registry as the endpoint for the images of the index.
   */
  public Response xDockerEndpoints(final Context context) throws Exception {
    // The header is added after the rest of the chain, so it goes on whatever that answer is.
    // Without a Host header the answer is unchanged.
    Response response = context.proceed();
    String host = context.getRequest().getHeaders().get("Host");
    if (host != null) {
      response.getHeaders().set("X-Docker-Endpoints", host);
    }
    return response;
  }

  public Response assetKind(final Context context, final AssetKind assetKind) throws Exception {
    context.getAttributes().set(AssetKind.class, assetKind);
    return context.proceed();
  }

  public Response validateLayerId(final Context context) throws Exception {
    String layerId = tokens(context).get("layerId");
    // Routes without a layerId token pass unchecked; an invalid id stops the chain before proceed.
    if (layerId != null) {
      DockerFacetUtils.validateLayerId(layerId);
    }
    return context.proceed();
  }

  /**
   * Layer requests carry no image name, so the name of a repository request is handed to the client in a cookie.
   */
  public Response nameAsCookie(final Context context) throws Exception {
    // The name is read from the route tokens before proceeding. The cookie is set only on a
    // successful answer.
    String name = name(context);
    Response response = context.proceed();
    if (name != null && response.getStatus().isSuccessful()) {
      // add, not set, so other Set-Cookie headers of the answer are kept.
      response.getHeaders().add("Set-Cookie", NAME_COOKIE + "=" + name + "; Path=/v1/");
    }
    return response;
  }

  // == Helpers ==

  protected static Map<String, String> tokens(final Context context) {
    return V2Handlers.tokens(context);
  }

  /**
   * The image name of a repository route: {@code namespace/repository}, or the repository alone.
   */
  @Nullable
  protected static String name(final Context context) {
    Map<String, String> tokens = tokens(context);
    String repository = tokens.get("repository");
    if (repository == null) {
      return null;
    }
    String namespace = tokens.get("namespace");
    return namespace != null ? namespace + "/" + repository : repository;
  }

  protected static Payload json(final String body) {
    return new StringPayload(body, "application/json");
  }

  protected static Response ok(final Payload payload) {
    return respond(200, payload);
  }

  /**
   * Codes below 400 count as success: 302 is a success, 401 a failure.
   */
  protected static Response respond(final int code, @Nullable final Payload payload) {
    return new Response.Builder()
        .status(code < 400 ? Status.success(code) : Status.failure(code))
        .payload(payload)
        .build();
  }

  protected static Response error(final int code, final String message) {
    try {
      // Map.of rejects null values, so a null message is written as "null". Jackson escapes quotes
      // in the message, so it cannot break the JSON.
      return respond(code, json(mapper.writeValueAsString(Map.of("error", String.valueOf(message)))));
    }
    catch (JsonProcessingException e) {
      throw new UncheckedIOException(e);
    }
  }
}
