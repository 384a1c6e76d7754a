package org.sonatype.nexus.repository.docker.internal;

import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.net.http.HttpResponse.BodyHandlers;
import java.nio.file.Path;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import runner.Runner;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

/**
 * Boots the real wiring and asks the hosted registry's version check on its connector and on the main port.
 */
class RunnerBootTest
{
  @TempDir
  Path work;

  @Test
  void versionCheckAnswersOnConnectorAndMainPort() throws Exception {
    Runner runner = RunnerFixture.boot(work, RunnerFixture.hosted("docker-hosted"));
    try {
      assertVersionCheck(RunnerFixture.connector(runner, "docker-hosted") + "/v2/");
      assertVersionCheck("http://localhost:" + runner.getPort() + "/repository/docker-hosted/v2/");
    }
    finally {
      runner.stop();
    }
  }

  private static void assertVersionCheck(final String url) throws Exception {
    HttpResponse<String> response = HttpClient.newHttpClient()
        .send(HttpRequest.newBuilder(URI.create(url)).build(), BodyHandlers.ofString());
    assertEquals("registry/2.0", response.headers().firstValue("Docker-Distribution-API-Version").orElse(null));
    assertTrue(response.statusCode() == 200 || response.statusCode() == 401
        && response.headers().firstValue("WWW-Authenticate").orElse("").startsWith("Bearer realm="), url);
  }
}
