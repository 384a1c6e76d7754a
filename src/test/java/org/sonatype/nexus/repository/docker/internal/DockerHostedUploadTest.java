package org.sonatype.nexus.repository.docker.internal;

import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpRequest.BodyPublishers;
import java.net.http.HttpResponse;
import java.net.http.HttpResponse.BodyHandlers;
import java.nio.file.Path;
import java.util.Base64;
import java.util.Map;

import com.google.common.hash.Hashing;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.sonatype.nexus.runner.Runner;
import org.sonatype.nexus.scheduling.TaskRunner;

import static java.nio.charset.StandardCharsets.UTF_8;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

/**
 * Job 5, the purge of incomplete uploads by age, and the rule that an upload with a wrong digest
 * stores nothing.
 */
class DockerHostedUploadTest
{
  @TempDir
  static Path work;

  static Runner runner;

  static String base;

  @BeforeAll
  static void boot() throws Exception {
    runner = RunnerFixture.boot(work, RunnerFixture.hosted("docker-hosted"));
    base = "http://localhost:" + runner.getConnectorPort("docker-hosted");
  }

  @AfterAll
  static void stop() {
    runner.stop();
  }

  @Test
  void purgeTaskDeletesUploadsOlderThanTheAge() throws Exception {
    String location = send("POST", "/v2/demo/left/blobs/uploads/", null).headers().firstValue("Location").orElseThrow();
    assertEquals(202, send("PATCH", location, "abc".getBytes(UTF_8)).statusCode());
    TaskRunner tasks = runner.getInjector().getInstance(TaskRunner.class);

    tasks.run("repository.docker.upload-purge", Map.of("age", "24"));
    assertEquals(204, send("GET", location, null).statusCode());

    tasks.run("repository.docker.upload-purge", Map.of("age", "0"));
    HttpResponse<String> purged = send("GET", location, null);
    assertEquals(404, purged.statusCode());
    assertTrue(purged.body().contains("BLOB_UPLOAD_UNKNOWN"), purged.body());
  }

  @Test
  void wrongDigestStoresNothing() throws Exception {
    String claimed = "sha256:" + Hashing.sha256().hashString("other", UTF_8);
    String location = send("POST", "/v2/demo/bad/blobs/uploads/", null).headers().firstValue("Location").orElseThrow();
    assertEquals(400, send("PUT", location + "?digest=" + claimed, "abc".getBytes(UTF_8)).statusCode());
    assertEquals(404, send("GET", "/v2/demo/bad/blobs/" + claimed, null).statusCode());
    // the failed upload is discarded
    assertEquals(404, send("GET", location, null).statusCode());
  }

  private static HttpResponse<String> send(final String method, final String path, final byte[] body)
      throws Exception
  {
    return HttpClient.newHttpClient().send(HttpRequest.newBuilder(URI.create(base + path))
        .header("Authorization", "Basic " + Base64.getEncoder().encodeToString("admin:admin123".getBytes(UTF_8)))
        .method(method, body != null ? BodyPublishers.ofByteArray(body) : BodyPublishers.noBody())
        .build(), BodyHandlers.ofString());
  }
}
