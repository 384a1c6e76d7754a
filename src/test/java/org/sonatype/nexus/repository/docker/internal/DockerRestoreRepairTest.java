package org.sonatype.nexus.repository.docker.internal;

import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpRequest.BodyPublishers;
import java.net.http.HttpResponse;
import java.net.http.HttpResponse.BodyHandlers;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Base64;
import java.util.Comparator;
import java.util.Map;

import com.google.common.hash.Hashing;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.sonatype.nexus.runner.Runner;
import org.sonatype.nexus.scheduling.TaskRunner;

import static java.nio.charset.StandardCharsets.UTF_8;
import static org.junit.jupiter.api.Assertions.assertEquals;

/**
 * Job 7 for v1: after the database is lost, a restore brings the layers back with only their parent
 * links, and the repair rebuilds each layer's ancestry down from the root.
 */
class DockerRestoreRepairTest
{
  @TempDir
  Path work;

  String base;

  @Test
  void restoreRebuildsLayerAncestry() throws Exception {
    Runner runner = RunnerFixture.boot(work, RunnerFixture.hosted("docker-hosted"));
    base = "http://localhost:" + runner.getConnectorPort("docker-hosted");
    String id1 = id("one"), id2 = id("two"), id3 = id("three");
    String[] ids = {id1, id2, id3};
    byte[][] json = {
        ("{\"id\":\"" + id1 + "\"}").getBytes(UTF_8),
        ("{\"id\":\"" + id2 + "\",\"parent\":\"" + id1 + "\"}").getBytes(UTF_8),
        ("{\"id\":\"" + id3 + "\",\"parent\":\"" + id2 + "\"}").getBytes(UTF_8)};
    send("PUT", "/v1/repositories/demo/v1app/", "[]".getBytes(UTF_8));
    for (int i = 0; i < 3; i++) {
      byte[] layer = ("layer" + i).getBytes(UTF_8);
      assertEquals(200, send("PUT", "/v1/images/" + ids[i] + "/json", json[i]).statusCode());
      assertEquals(200, send("PUT", "/v1/images/" + ids[i] + "/layer", layer).statusCode());
      assertEquals(200, send("PUT", "/v1/images/" + ids[i] + "/checksum", null, "X-Docker-Checksum-Payload",
          "sha256:" + Hashing.sha256().newHasher().putBytes(json[i]).putByte((byte) '\n').putBytes(layer).hash()).statusCode());
    }
    send("PUT", "/v1/repositories/demo/v1app/images", ("[{\"id\":\"" + id1 + "\"}]").getBytes(UTF_8));
    assertEquals(200, send("PUT", "/v1/repositories/demo/v1app/tags/latest", ("\"" + id3 + "\"").getBytes(UTF_8)).statusCode());
    String ancestry = "[\"" + id3 + "\",\"" + id2 + "\",\"" + id1 + "\"]";
    assertEquals(ancestry, text(send("GET", "/v1/images/" + id3 + "/ancestry", null)));
    runner.stop();

    try (var files = Files.walk(work.resolve("db"))) {
      files.sorted(Comparator.reverseOrder()).forEach(p -> p.toFile().delete());
    }
    runner = RunnerFixture.boot(work, RunnerFixture.hosted("docker-hosted"));
    base = "http://localhost:" + runner.getConnectorPort("docker-hosted");
    try {
      assertEquals(404, send("GET", "/v1/images/" + id3 + "/ancestry", null).statusCode());
      runner.getInjector().getInstance(TaskRunner.class).run("blobstore.restore", Map.of("repositoryName", "docker-hosted"));
      assertEquals(ancestry, text(send("GET", "/v1/images/" + id3 + "/ancestry", null)));
      assertEquals("[\"" + id2 + "\",\"" + id1 + "\"]", text(send("GET", "/v1/images/" + id2 + "/ancestry", null)));
      assertEquals("\"" + id3 + "\"", text(send("GET", "/v1/repositories/demo/v1app/tags/latest", null)));
    }
    finally {
      runner.stop();
    }
  }

  private static String id(final String seed) {
    return Hashing.sha256().hashString(seed, UTF_8).toString();
  }

  private static String text(final HttpResponse<byte[]> response) {
    return new String(response.body(), UTF_8);
  }

  private HttpResponse<byte[]> send(final String method, final String path, final byte[] body,
                                    final String... headers) throws Exception
  {
    HttpRequest.Builder request = HttpRequest.newBuilder(URI.create(base + path))
        .header("Authorization", "Basic " + Base64.getEncoder().encodeToString("admin:admin123".getBytes(UTF_8)))
        .method(method, body != null ? BodyPublishers.ofByteArray(body) : BodyPublishers.noBody());
    for (int i = 0; i < headers.length; i += 2) {
      request.header(headers[i], headers[i + 1]);
    }
    return HttpClient.newHttpClient().send(request.build(), BodyHandlers.ofByteArray());
  }
}
