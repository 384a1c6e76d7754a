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
import org.sonatype.nexus.repository.Format;
import org.sonatype.nexus.repository.Repository;
import org.sonatype.nexus.repository.Type;
import org.sonatype.nexus.repository.config.Configuration;
import org.sonatype.nexus.repository.view.Context;
import org.sonatype.nexus.repository.view.Headers;
import org.sonatype.nexus.repository.view.Parameters;
import org.sonatype.nexus.repository.view.Request;
import org.sonatype.nexus.runner.Runner;

import static java.nio.charset.StandardCharsets.UTF_8;
import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

/**
 * Job 2 over HTTP on the hosted connector: a v1 push and pull of a two-layer image, then the checksum,
 * parent, old-client and v1-switch rules.
 */
class V1HostedRegistryTest
{
  @TempDir
  static Path work;

  static Runner runner;

  static String base;

  @BeforeAll
  static void boot() throws Exception {
    runner = RunnerFixture.boot(work, RunnerFixture.hosted("v1on"), RunnerFixture.repository("v1off", "docker-hosted",
        Map.of("storage", Map.of("blobStoreName", "default", "writePolicy", "ALLOW"),
            "docker", Map.of("v1Enabled", false, "httpPort", 0))));
    base = "http://localhost:" + runner.getConnectorPort("v1on");
  }

  @AfterAll
  static void stop() {
    runner.stop();
  }

  @Test
  void pushAndPullTwoLayers() throws Exception {
    String id1 = id("one");
    String id2 = id("two");
    byte[][] json = {
        ("{\"id\":\"" + id1 + "\",\"os\":\"linux\"}").getBytes(UTF_8),
        ("{\"id\":\"" + id2 + "\",\"parent\":\"" + id1 + "\",\"os\":\"linux\"}").getBytes(UTF_8)};
    byte[][] layers = {"first layer".getBytes(UTF_8), "second layer".getBytes(UTF_8)};
    String[] ids = {id1, id2};

    assertEquals(200, send("PUT", "/v1/repositories/demo/v1app/", "[]".getBytes(UTF_8)).statusCode());
    for (int i = 0; i < 2; i++) {
      assertEquals(200, send("PUT", "/v1/images/" + ids[i] + "/json", json[i]).statusCode());
      assertEquals(200, send("PUT", "/v1/images/" + ids[i] + "/layer", layers[i]).statusCode());
      assertEquals(200, send("PUT", "/v1/images/" + ids[i] + "/checksum", null,
          "X-Docker-Checksum-Payload", checksum(json[i], layers[i])).statusCode());
    }
    assertEquals(200, send("PUT", "/v1/repositories/demo/v1app/tags/latest", ("\"" + id2 + "\"").getBytes(UTF_8))
        .statusCode());
    HttpResponse<byte[]> index = send("PUT", "/v1/repositories/demo/v1app/images",
        ("[{\"id\":\"" + id1 + "\"},{\"id\":\"" + id2 + "\"}]").getBytes(UTF_8));
    assertEquals(204, index.statusCode());

    assertEquals("{\"latest\":\"" + id2 + "\"}", text(send("GET", "/v1/repositories/demo/v1app/tags", null)));
    assertEquals("\"" + id2 + "\"", text(send("GET", "/v1/repositories/demo/v1app/tags/latest", null)));
    assertEquals("[\"" + id2 + "\",\"" + id1 + "\"]", text(send("GET", "/v1/images/" + id2 + "/ancestry", null)));
    for (int i = 0; i < 2; i++) {
      assertArrayEquals(json[i], send("GET", "/v1/images/" + ids[i] + "/json", null).body());
      assertArrayEquals(layers[i], send("GET", "/v1/images/" + ids[i] + "/layer", null).body());
    }
    assertTrue(text(send("GET", "/v1/search?q=v1app", null)).contains("\"name\":\"demo/v1app\""));
  }

  @Test
  void refusesWrongChecksumAndMissingParent() throws Exception {
    String id = id("three");
    byte[] json = ("{\"id\":\"" + id + "\"}").getBytes(UTF_8);
    send("PUT", "/v1/images/" + id + "/json", json);
    send("PUT", "/v1/images/" + id + "/layer", "bytes".getBytes(UTF_8));
    HttpResponse<byte[]> wrong = send("PUT", "/v1/images/" + id + "/checksum", null,
        "X-Docker-Checksum-Payload", checksum(json, "other".getBytes(UTF_8)));
    assertEquals(400, wrong.statusCode());
    assertEquals(404, send("GET", "/v1/images/" + id + "/layer", null).statusCode());

    String orphan = id("four");
    HttpResponse<byte[]> missingParent = send("PUT", "/v1/images/" + orphan + "/json",
        ("{\"id\":\"" + orphan + "\",\"parent\":\"" + id("nope") + "\"}").getBytes(UTF_8));
    assertEquals(400, missingParent.statusCode());
    assertTrue(text(missingParent).contains("\"error\""));
  }

  @Test
  void refusesOldClientsAndHidesV1WhenOff() throws Exception {
    assertEquals(200, send("GET", "/v1/_ping", null).statusCode());
    assertEquals(400, send("GET", "/v1/_ping", null, "User-Agent", "docker/0.9.1 go/go1.2.1 os/linux").statusCode());
    assertEquals(200, send("GET", "/v1/_ping", null, "User-Agent", "docker/1.0.0 go/go1.2.1 os/linux").statusCode());
    base = "http://localhost:" + runner.getConnectorPort("v1off");
    try {
      assertEquals(404, send("GET", "/v1/_ping", null).statusCode());
      assertEquals(404, send("GET", "/v1/_ping", null, "User-Agent", "docker/0.9.1").statusCode());
    }
    finally {
      base = "http://localhost:" + runner.getConnectorPort("v1on");
    }
  }

  @Test
  void parsesUserAgentProducts() {
    Configuration configuration = new Configuration();
    configuration.setRepositoryName("r");
    Headers headers = new Headers().set("User-Agent", "docker/0.9.1 go/go1.2.1 git-commit/3600720 os/linux arch/amd64");
    Context context = new Context(new Repository(configuration, new Type("hosted"), new Format("docker")),
        new Request("GET", "/v1/_ping", new Parameters(), headers, null));
    assertEquals(Map.of("docker_version", "0.9.1", "go_version", "go1.2.1", "git_commit", "3600720", "os", "linux",
        "arch", "amd64"), V1HandlersSupport.parseUserAgent(context));
  }

  private static String id(final String seed) {
    return Hashing.sha256().hashString(seed, UTF_8).toString();
  }

  private static String checksum(final byte[] json, final byte[] layer) {
    return "sha256:" + Hashing.sha256().newHasher().putBytes(json).putByte((byte) '\n').putBytes(layer).hash();
  }

  private static String text(final HttpResponse<byte[]> response) {
    return new String(response.body(), UTF_8);
  }

  private static HttpResponse<byte[]> send(final String method, final String path, final byte[] body,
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
