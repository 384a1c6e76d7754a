/*
 * Drives the Docker v1 registry API over HTTP against the shared hosted repository from
 * RunnerFixture, which boots one runner for the whole class. The first test pushes two layers and
 * tags them, checks the stored ancestry and the tag list, then pulls everything back. The next
 * test covers refused uploads: a bad checksum and an unknown parent. The last checks the
 * User-Agent version gate on the ping endpoint and that a repository with v1 off answers 404. Each
 * test uses its own layer ids because stored content stays in the shared runner across tests.
 */
package org.sonatype.nexus.repository.docker.internal;

import com.fasterxml.jackson.databind.ObjectMapper;

import java.net.http.HttpResponse;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.Test;
import org.sonatype.nexus.repository.docker.internal.datastore.DockerContentFacet;
import org.sonatype.nexus.repository.manager.RepositoryManager;

import static java.nio.charset.StandardCharsets.UTF_8;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

/**
 * The v1 API over HTTP on the hosted connector: a v1 push and pull of a two-layer image, then the checksum,
 * parent, old-client and v1-switch rules.
 */
class V1HostedRegistryTest
    extends RunnerFixture
{
  @Test
  void pushAndPullTwoLayers() throws Exception {
    String id1 = id("one");
    String id2 = id("two");
    byte[][] json = {
        ("{\"id\":\"" + id1 + "\",\"os\":\"linux\"}").getBytes(UTF_8),
        ("{\"id\":\"" + id2 + "\",\"parent\":\"" + id1 + "\",\"os\":\"linux\"}").getBytes(UTF_8)};
    byte[][] layers = {"first layer".getBytes(UTF_8), "second layer".getBytes(UTF_8)};
    String[] ids = {id1, id2};

    // Each layer needs its JSON, then its content, then the checksum PUT that checks both before
    // it counts as pushed.
    assertEquals(200, send("PUT", "/v1/repositories/demo/v1app/", "[]".getBytes(UTF_8)).statusCode());
    for (int i = 0; i < 2; i++) {
      assertEquals(200, send("PUT", "/v1/images/" + ids[i] + "/json", json[i]).statusCode());
      assertEquals(200, send("PUT", "/v1/images/" + ids[i] + "/layer", layers[i]).statusCode());
      assertEquals(200, send("PUT", "/v1/images/" + ids[i] + "/checksum", null,
          "X-Docker-Checksum-Payload", checksum(json[i], layers[i])).statusCode());
    }
    // The latest tag points at the top layer, id2.
    assertEquals(200, send("PUT", "/v1/repositories/demo/v1app/tags/latest", ("\"" + id2 + "\"").getBytes(UTF_8))
        .statusCode());
    HttpResponse<String> index = send("PUT", "/v1/repositories/demo/v1app/images",
        ("[{\"id\":\"" + id1 + "\"},{\"id\":\"" + id2 + "\"}]").getBytes(UTF_8));
    // The images index answers 204 rather than 200.
    assertEquals(204, index.statusCode());

    // a published layer's content is not replaced; a v2 tag of the name is no v1 tag
    assertEquals(409, send("PUT", "/v1/images/" + id1 + "/layer", "other".getBytes(UTF_8)).statusCode());
    // This adds a v2 manifest under the same name with tag "v2"; the tag list checked below must
    // still show only the two v1 tags.
    V2HostedRegistryTest.pushImage("demo/v1app", "v2", V2HostedRegistryTest.pushBlob("v2 layer".getBytes(UTF_8)));
    assertEquals(200, send("PUT", "/v1/repositories/demo/v1app/tags/base", ("\"" + id1 + "\"").getBytes(UTF_8))
        .statusCode());
    assertEquals(Map.of("base", id1, "latest", id2),
        new ObjectMapper().readValue(send("GET", "/v1/repositories/demo/v1app/tags", null).body(), Map.class));
    // the ancestry of base's layer is not written onto latest, whose ancestry merely holds it
    DockerContentFacet content = runner.getInjector().getInstance(RepositoryManager.class).get("docker-hosted")
        .facet(DockerContentFacet.class);
    // Writing id1's ancestry directly through the content facet takes the place of the ancestry
    // write that tagging base with id1 makes.
    content.putAncestry("demo/v1app", id1, List.of(id1));
    assertEquals(List.of(id2, id1), content.findComponentByNameAndTag("demo/v1app", "latest").orElseThrow()
        .attributes("docker").get("layerAncestry"));
    assertEquals("\"" + id2 + "\"", send("GET", "/v1/repositories/demo/v1app/tags/latest", null).body());
    // Ancestry runs from id2 down to its root id1.
    assertEquals("[\"" + id2 + "\",\"" + id1 + "\"]", send("GET", "/v1/images/" + id2 + "/ancestry", null).body());
    for (int i = 0; i < 2; i++) {
      assertEquals(new String(json[i], UTF_8), send("GET", "/v1/images/" + ids[i] + "/json", null).body());
      assertEquals(new String(layers[i], UTF_8), send("GET", "/v1/images/" + ids[i] + "/layer", null).body());
    }
    // The search result is a JSON body, so the test only looks for the name field within it.
    assertTrue(send("GET", "/v1/search?q=v1app", null).body().contains("\"name\":\"demo/v1app\""));
  }

  @Test
  void refusesWrongChecksumAndMissingParent() throws Exception {
    String id = id("three");
    byte[] json = ("{\"id\":\"" + id + "\"}").getBytes(UTF_8);
    send("PUT", "/v1/images/" + id + "/json", json);
    send("PUT", "/v1/images/" + id + "/layer", "bytes".getBytes(UTF_8));
    // The header claims a checksum over other layer bytes than the ones uploaded, so the server's
    // own checksum cannot match.
    HttpResponse<String> wrong = send("PUT", "/v1/images/" + id + "/checksum", null,
        "X-Docker-Checksum-Payload", checksum(json, "other".getBytes(UTF_8)));
    assertEquals(400, wrong.statusCode());
    // A layer whose checksum failed is not served.
    assertEquals(404, send("GET", "/v1/images/" + id + "/layer", null).statusCode());

    String orphan = id("four");
    // The parent id is hashed from a word no test pushes, so it is never stored.
    HttpResponse<String> missingParent = send("PUT", "/v1/images/" + orphan + "/json",
        ("{\"id\":\"" + orphan + "\",\"parent\":\"" + id("nope") + "\"}").getBytes(UTF_8));
    assertEquals(400, missingParent.statusCode());
    assertTrue(missingParent.body().contains("\"error\""));
  }

  @Test
  void refusesOldClientsAndHidesV1WhenOff() throws Exception {
    assertEquals(200, send("GET", "/v1/_ping", null).statusCode());
    // A 0.9.1 client is refused and a 1.0.0 client is let through; the request without a header,
    // sent with the Java HTTP client's default User-Agent, also passes.
    assertEquals(400, send("GET", "/v1/_ping", null, "User-Agent", "docker/0.9.1 go/go1.2.1 os/linux").statusCode());
    assertEquals(200, send("GET", "/v1/_ping", null, "User-Agent", "docker/1.0.0 go/go1.2.1 os/linux").statusCode());
    // The repository is created at runtime in the shared runner and gets its own connector on a
    // free port.
    runner.create(repository("v1off", "docker-hosted", Map.of(
        "storage", Map.of("blobStoreName", "default", "writePolicy", "ALLOW"),
        "docker", Map.of("v1Enabled", false, "httpPort", 0))));
    // send resolves paths against the static base, so it is pointed at the new connector and reset
    // in finally, or later tests in the class would hit the wrong repository.
    String hosted = base;
    base = connector(runner, "v1off");
    try {
      assertEquals(404, send("GET", "/v1/_ping", null).statusCode());
      // Even a too-old client gets 404 here, not the 400 from the version check, so the v1-off
      // response comes first.
      assertEquals(404, send("GET", "/v1/_ping", null, "User-Agent", "docker/0.9.1").statusCode());
    }
    finally {
      base = hosted;
    }
  }
}
