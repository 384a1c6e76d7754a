/*
 * Boots a runner with one hosted Docker repository and sends plain HTTP requests to its connector
 * to follow the registry bearer-token flow from start to end. A single test fetches anonymous,
 * admin and reader tokens from /v2/token, then checks which requests succeed, which get a 401
 * challenge and which get a 403 denial. token and send depend on the base field, which the test
 * sets before its first request; a try/finally block makes sure the runner is stopped.
 */
package org.sonatype.nexus.repository.docker.internal.security;

import com.fasterxml.jackson.databind.ObjectMapper;

import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpRequest.BodyPublishers;
import java.net.http.HttpResponse;
import java.net.http.HttpResponse.BodyHandlers;
import java.nio.file.Path;

import javax.annotation.Nullable;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.sonatype.nexus.repository.docker.internal.RunnerFixture;

import runner.Runner;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static org.sonatype.nexus.repository.docker.internal.RunnerFixture.basic;

/**
 * Docker bearer tokens through the real wiring: anonymous and user tokens from /v2/token, the token used as Bearer,
 * the challenge (401) for subjects without rights who have not signed in, the denial (403) for a reader.
 */
class DockerTokenFlowTest
{
  @TempDir
  Path work;

  /**
   * Connector URL that send puts in front of every path; it is null until the test sets it.
   */
  private String base;

  @Test
  void tokensAndRights() throws Exception {
    Runner runner = RunnerFixture.boot(work, RunnerFixture.hosted("docker-hosted"));
    try {
      base = RunnerFixture.connector(runner, "docker-hosted");
      // With no Authorization header, the version check must challenge.
      HttpResponse<String> versionCheck = send("GET", "/v2/", null);
      assertEquals(401, versionCheck.statusCode());
      assertEquals("registry/2.0", versionCheck.headers().firstValue("Docker-Distribution-API-Version").orElse(null));
      assertEquals("Bearer realm=\"" + base + "/v2/token\",service=\"" + URI.create(base).getAuthority() + "\"",
          versionCheck.headers().firstValue("WWW-Authenticate").orElse(null));

      // An anonymous token is issued without credentials.
      String anonymous = token(null);
      String admin = token(basic("admin", "admin123"));
      String reader = token(basic("reader", "reader123"));
      // Wrong credentials are refused at the token endpoint itself.
      assertEquals(401, send("GET", "/v2/token", basic("admin", "wrong")).statusCode());

      String uploads = "/v2/demo/app/blobs/uploads/";
      assertEquals(200, send("GET", "/v2/", "Bearer " + anonymous).statusCode());
      // Without any header, a read of a missing manifest gives 404, not 401, because anonymous may
      // read.
      assertEquals(404, send("GET", "/v2/demo/app/manifests/1.0", null).statusCode());
      // The admin token allows starting an upload; 202 means the upload session was accepted.
      assertEquals(202, send("POST", uploads, "Bearer " + admin).statusCode());
      // No header, an anonymous token without push rights, and a token changed by appending x are
      // all challenged, so the client is pointed back to the token endpoint.
      for (String refused : new String[]{null, "Bearer " + anonymous, "Bearer " + admin + "x"}) {
        HttpResponse<String> response = send("POST", uploads, refused);
        assertEquals(401, response.statusCode());
        assertTrue(response.headers().firstValue("WWW-Authenticate").orElse("").startsWith("Bearer realm="));
      }
      // The reader is known but lacks the right, so the answer is 403 with a DENIED error rather
      // than a new challenge.
      HttpResponse<String> denied = send("POST", uploads, "Bearer " + reader);
      assertEquals(403, denied.statusCode());
      assertTrue(denied.body().contains("\"code\":\"DENIED\""), denied.body());
      // Basic credentials are accepted directly as well, and the reader is still denied the
      // delete.
      assertEquals(403, send("DELETE", "/v2/demo/app/manifests/1.0", basic("reader", "reader123")).statusCode());
    }
    finally {
      runner.stop();
    }
  }

  /**
   * Requests push and pull on demo/app; the call fails the test unless the answer is 200, and it
   * returns the JSON body's token field.
   */
  private String token(@Nullable final String authorization) throws Exception {
    HttpResponse<String> response = send("GET", "/v2/token?service=registry&scope=repository:demo/app:push,pull",
        authorization);
    assertEquals(200, response.statusCode(), response.body());
    return new ObjectMapper().readTree(response.body()).get("token").asText();
  }

  private HttpResponse<String> send(final String method, final String path, @Nullable final String authorization)
      throws Exception
  {
    // Every method is sent without a body, because these checks only need status codes and
    // headers.
    HttpRequest.Builder request = HttpRequest.newBuilder(URI.create(base + path))
        .method(method, BodyPublishers.noBody());
    // A null authorization sends no header at all, which the server treats as unauthenticated.
    if (authorization != null) {
      request.header("Authorization", authorization);
    }
    return HttpClient.newHttpClient().send(request.build(), BodyHandlers.ofString());
  }
}
