/*
 * Pushes a three-layer v1 chain (id3 on id2 on id1) to a hosted repository and tags its top layer.
 * It then stops the runner, wipes the database directory and boots again on the same work
 * directory, so the stored content is still on disk but unknown to the server. The test runs the
 * blob store restore task and checks that the ancestry chains and the tag come back as before. It
 * boots its own runner rather than extending RunnerFixture, because it must stop and restart it
 * partway through.
 */
package org.sonatype.nexus.repository.docker.internal;

import java.net.http.HttpResponse;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Comparator;
import java.util.Map;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.sonatype.nexus.scheduling.TaskRunner;

import runner.Runner;

import static java.nio.charset.StandardCharsets.UTF_8;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.sonatype.nexus.repository.docker.internal.RunnerFixture.checksum;
import static org.sonatype.nexus.repository.docker.internal.RunnerFixture.id;

/**
 * Restore for v1: after the database is lost, a restore brings the layers back with only their parent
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
    base = RunnerFixture.connector(runner, "docker-hosted");
    // Each id is the hex SHA-256 of a short word, so it has the 64-character form a v1 layer id
    // takes.
    String id1 = id("one"), id2 = id("two"), id3 = id("three");
    String[] ids = {id1, id2, id3};
    // The first JSON has no parent and so is the root; each later entry names the one before it as
    // parent.
    byte[][] json = {
        ("{\"id\":\"" + id1 + "\"}").getBytes(UTF_8),
        ("{\"id\":\"" + id2 + "\",\"parent\":\"" + id1 + "\"}").getBytes(UTF_8),
        ("{\"id\":\"" + id3 + "\",\"parent\":\"" + id2 + "\"}").getBytes(UTF_8)};
    send("PUT", "/v1/repositories/demo/v1app/", "[]".getBytes(UTF_8));
    for (int i = 0; i < 3; i++) {
      byte[] layer = ("layer" + i).getBytes(UTF_8);
      assertEquals(200, send("PUT", "/v1/images/" + ids[i] + "/json", json[i]).statusCode());
      assertEquals(200, send("PUT", "/v1/images/" + ids[i] + "/layer", layer).statusCode());
      // The checksum is SHA-256 over the layer's JSON, a newline and the layer bytes, so a change
      // to either array must stay matched here.
      assertEquals(200, send("PUT", "/v1/images/" + ids[i] + "/checksum", null, "X-Docker-Checksum-Payload",
          checksum(json[i], layer)).statusCode());
    }
    send("PUT", "/v1/repositories/demo/v1app/images", ("[{\"id\":\"" + id1 + "\"}]").getBytes(UTF_8));
    assertEquals(200, send("PUT", "/v1/repositories/demo/v1app/tags/latest", ("\"" + id3 + "\"").getBytes(UTF_8)).statusCode());
    // Ancestry is listed from the asked-for layer down to the root.
    String ancestry = "[\"" + id3 + "\",\"" + id2 + "\",\"" + id1 + "\"]";
    assertEquals(ancestry, send("GET", "/v1/images/" + id3 + "/ancestry", null).body());
    runner.stop();

    try (var files = Files.walk(work.resolve("db"))) {
      // Reverse order visits children before their directories, because File.delete only removes
      // empty directories.
      files.sorted(Comparator.reverseOrder()).forEach(p -> p.toFile().delete());
    }
    runner = RunnerFixture.boot(work, RunnerFixture.hosted("docker-hosted"));
    base = RunnerFixture.connector(runner, "docker-hosted");
    try {
      // With the database gone, the server no longer knows the layer, though its content is still
      // in the blob store.
      assertEquals(404, send("GET", "/v1/images/" + id3 + "/ancestry", null).statusCode());
      runner.getInjector().getInstance(TaskRunner.class).run("blobstore.restore", Map.of("repositoryName", "docker-hosted"));
      assertEquals(ancestry, send("GET", "/v1/images/" + id3 + "/ancestry", null).body());
      assertEquals("[\"" + id2 + "\",\"" + id1 + "\"]", send("GET", "/v1/images/" + id2 + "/ancestry", null).body());
      assertEquals("\"" + id3 + "\"", send("GET", "/v1/repositories/demo/v1app/tags/latest", null).body());
    }
    finally {
      runner.stop();
    }
  }

  private HttpResponse<String> send(final String method, final String path, final byte[] body, final String... headers)
      throws Exception
  {
    return RunnerFixture.send(method, base + path, body, headers);
  }
}
