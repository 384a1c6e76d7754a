/*
 * Exercises the Docker v2 registry API over HTTP on the shared hosted connector from
 * RunnerFixture. The tests cover a chunked blob upload and a manifest round trip, upload errors,
 * tag-list paging, the downgrade to a schema 1 manifest, the ALLOW_ONCE write policy and redirects
 * of one-segment names on proxies. pushBlob and pushImage are static so that V1HostedRegistryTest
 * can also push v2 content through them. Tests that create another repository swap the static base
 * to its connector and restore it in finally, so later tests in the same runner still reach
 * docker-hosted.
 */
package org.sonatype.nexus.repository.docker.internal;

import com.fasterxml.jackson.databind.ObjectMapper;

import java.net.http.HttpResponse;
import java.util.Arrays;
import java.util.Map;

import org.junit.jupiter.api.Test;

import static java.nio.charset.StandardCharsets.UTF_8;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

/**
 * The v2 API over HTTP on the hosted connector: a push and pull round trip, then the upload, paging, downgrade
 * and library-redirect rules.
 */
class V2HostedRegistryTest
    extends RunnerFixture
{
  /**
   * This is the schema 2 manifest media type, used both as the Accept value and as the expected
   * Content-Type.
   */
  static final String DOCKER_V2 = "application/vnd.docker.distribution.manifest.v2+json";

  @Test
  void pushAndPullRoundTrip() throws Exception {
    byte[] layer = "some layer bytes".getBytes(UTF_8);
    String layerDigest = digest(layer);

    // chunked upload: start, two chunks, complete
    HttpResponse<String> start = send("POST", "/v2/demo/app/blobs/uploads/", null);
    assertEquals(202, start.statusCode());
    // A new upload with no bytes yet reports the range "0-0".
    assertEquals("0-0", header(start, "Range"));
    String location = header(start, "Location");
    // The upload URL ends with the session's UUID, so it alone identifies the upload in later
    // PATCH, PUT, GET and DELETE calls.
    assertTrue(location.endsWith(header(start, "Docker-Upload-UUID")));
    // Content-Range is inclusive: bytes 0 to 4 are the five bytes "some ".
    HttpResponse<String> chunk = send("PATCH", location, Arrays.copyOfRange(layer, 0, 5), "Content-Range", "0-4");
    assertEquals(202, chunk.statusCode());
    assertEquals("0-4", header(chunk, "Range"));
    // A GET on the upload URL reports progress without adding data.
    assertEquals("0-4", header(send("GET", location, null), "Range"));
    // The 16-byte layer's remaining bytes are 5 to 15, so the range is "5-15"; the digest query
    // closes the upload and is checked against all 16 bytes.
    HttpResponse<String> done =
        send("PUT", location + "?digest=" + layerDigest, Arrays.copyOfRange(layer, 5, layer.length),
            "Content-Range", "5-" + (layer.length - 1));
    assertEquals(201, done.statusCode());
    assertEquals(layerDigest, header(done, "Docker-Content-Digest"));
    assertEquals("/v2/demo/app/blobs/" + layerDigest, header(done, "Location"));

    String manifest = pushImage("demo/app", "1.0", layerDigest);
    String manifestDigest = digest(manifest.getBytes(UTF_8));

    // The manifest must come back byte for byte both by tag and by its own digest.
    for (String reference : new String[]{"1.0", manifestDigest}) {
      HttpResponse<String> pulled = send("GET", "/v2/demo/app/manifests/" + reference, null, "Accept", DOCKER_V2);
      assertEquals(manifest, pulled.body());
      assertEquals(DOCKER_V2, header(pulled, "Content-Type"));
      assertEquals(manifestDigest, header(pulled, "Docker-Content-Digest"));
    }
    HttpResponse<String> blob = send("GET", "/v2/demo/app/blobs/" + layerDigest, null);
    assertEquals("some layer bytes", blob.body());
    assertEquals(layerDigest, header(blob, "Docker-Content-Digest"));
    assertEquals("{\"name\":\"demo/app\",\"tags\":[\"1.0\"]}", send("GET", "/v2/demo/app/tags/list", null).body());

    // Deleting by digest answers 202, after which the manifest is gone under that digest.
    assertEquals(202, send("DELETE", "/v2/demo/app/manifests/" + manifestDigest, null).statusCode());
    HttpResponse<String> gone = send("GET", "/v2/demo/app/manifests/" + manifestDigest, null, "Accept", DOCKER_V2);
    assertEquals(404, gone.statusCode());
    assertTrue(gone.body().contains("MANIFEST_UNKNOWN"));
  }

  @Test
  void uploadRangeUuidAndDigestErrors() throws Exception {
    String location = header(send("POST", "/v2/demo/err/blobs/uploads/", null), "Location");
    // The upload is still empty, so a chunk starting at byte 5 leaves a gap and is refused.
    HttpResponse<String> outOfOrder = send("PATCH", location, "abcde".getBytes(UTF_8), "Content-Range", "5-9");
    assertEquals(416, outOfOrder.statusCode());
    assertTrue(outOfOrder.body().contains("RANGE_INVALID"), outOfOrder.body());

    String claimed = digest("other".getBytes(UTF_8));
    // The claimed digest is of "other" while the body is "abcde", so the check at completion
    // fails.
    HttpResponse<String> wrong = send("PUT", location + "?digest=" + claimed, "abcde".getBytes(UTF_8));
    assertEquals(400, wrong.statusCode());
    assertTrue(wrong.body().contains("DIGEST_INVALID"));
    // nothing is stored and the failed upload is discarded
    assertEquals(404, send("GET", "/v2/demo/err/blobs/" + claimed, null).statusCode());
    // After the digest failure the upload session itself no longer exists.
    assertEquals(404, send("GET", location, null).statusCode());

    String cancelled = header(send("POST", "/v2/demo/err/blobs/uploads/", null), "Location");
    assertEquals(204, send("DELETE", cancelled, null).statusCode());
    HttpResponse<String> unknown = send("GET", cancelled, null);
    assertEquals(404, unknown.statusCode());
    assertTrue(unknown.body().contains("BLOB_UPLOAD_UNKNOWN"));
    // A digest that is not valid hex is a bad request (400), not an unknown blob (404).
    assertEquals(400, send("GET", "/v2/demo/err/blobs/sha256:xyz", null).statusCode());
  }

  @Test
  void pagesTagListWithNAndLast() throws Exception {
    String layerDigest = pushBlob("paged".getBytes(UTF_8));
    // Tags are pushed out of order to show the listing is sorted, not in push order.
    for (String tag : new String[]{"t3", "t1", "t2"}) {
      pushImage("page/img", tag, layerDigest);
    }
    HttpResponse<String> first = send("GET", "/v2/page/img/tags/list?n=2", null);
    assertEquals("{\"name\":\"page/img\",\"tags\":[\"t1\",\"t2\"]}", first.body());
    // The Link header carries the next page's query, with last set to the final tag of this page.
    assertEquals("<" + base + "/v2/page/img/tags/list?n=2&last=t2>; rel=\"next\"", header(first, "Link"));
    HttpResponse<String> rest = send("GET", "/v2/page/img/tags/list?n=2&last=t2", null);
    assertEquals("{\"name\":\"page/img\",\"tags\":[\"t3\"]}", rest.body());
    // No Link header is sent once no tags remain.
    assertFalse(rest.headers().firstValue("Link").isPresent());
    // Asking only for tags after the greatest tag gives an empty list, not an error.
    assertEquals("{\"name\":\"page/img\",\"tags\":[]}", send("GET", "/v2/page/img/tags/list?last=t3", null).body());
  }

  @Test
  void downgradesOnlyForSchema1OnlyClients() throws Exception {
    String schema1Type = "application/vnd.docker.distribution.manifest.v1+json";
    String layerDigest = pushBlob("old layer".getBytes(UTF_8));
    pushImage("demo/old", "1", layerDigest);
    // Only schema 1 is accepted, so the stored schema 2 manifest must be converted.
    HttpResponse<String> schema1 = send("GET", "/v2/demo/old/manifests/1", null, "Accept", schema1Type);
    assertEquals(schema1Type, header(schema1, "Content-Type"));
    // the newest history entry says "empty_layer":false, so the head is the real layer
    assertEquals(layerDigest, new ObjectMapper().readTree(schema1.body()).at("/fsLayers/0/blobSum").asText());
    String v1Compatibility = new ObjectMapper().readTree(schema1.body()).at("/history/0/v1Compatibility").asText();
    assertTrue(new ObjectMapper().readTree(v1Compatibility).has("id"), v1Compatibility);
    String older = new ObjectMapper().readTree(schema1.body()).at("/history/1/v1Compatibility").asText();
    // The older history entry comes from the config's first history item, created_by "base", which
    // turns into the container Cmd.
    assertEquals("base", new ObjectMapper().readTree(older).at("/container_config/Cmd/0").asText(), older);
    // When the client also accepts schema 2, the stored manifest is served unconverted.
    assertEquals(DOCKER_V2, header(
        send("GET", "/v2/demo/old/manifests/1", null, "Accept", schema1Type + ", " + DOCKER_V2), "Content-Type"));
  }

  @Test
  void refusesTagOverwriteUnderAllowOnce() throws Exception {
    runner.create(RunnerFixture.repository("once", "docker-hosted", Map.of(
        "storage", Map.of("blobStoreName", "default", "writePolicy", "ALLOW_ONCE"),
        "docker", Map.of("v1Enabled", false, "httpPort", 0))));
    String hosted = base;
    base = connector(runner, "once");
    try {
      // Under ALLOW_ONCE the first push of tag "1" is accepted.
      pushImage("demo/once", "1", pushBlob("first".getBytes(UTF_8)));
      String layer = pushBlob("second".getBytes(UTF_8));
      // The inner pushImage stores the manifest under tag "2" and returns it; sending that same
      // manifest to the taken tag "1" is the overwrite that gets refused.
      HttpResponse<String> again = send("PUT", "/v2/demo/once/manifests/1",
          pushImage("demo/once", "2", layer).getBytes(UTF_8), "Content-Type", DOCKER_V2);
      assertEquals(400, again.statusCode());
      assertTrue(again.body().contains("DENIED"), again.body());
    }
    finally {
      base = hosted;
    }
  }

  @Test
  void redirectsOneSegmentNamesOnlyForDockerHubProxies() throws Exception {
    // One proxy targets Docker Hub and the other the hosted connector itself, so the same
    // one-segment name can be checked on both.
    runner.create(RunnerFixture.proxy("hub", "https://registry-1.docker.io"));
    runner.create(RunnerFixture.proxy("local", base));
    HttpResponse<String> redirect = send("GET", connector(runner, "hub") + "/v2/busybox/manifests/latest", null);
    assertEquals(302, redirect.statusCode());
    // Docker Hub keeps official images under "library/", so the hub proxy redirects the bare name
    // to that path.
    assertEquals("/v2/library/busybox/manifests/latest", header(redirect, "Location"));
    pushImage("busybox", "1", pushBlob("busybox layer".getBytes(UTF_8)));
    // The proxy of the hosted connector does not redirect and lists the tag just pushed there.
    HttpResponse<String> local = send("GET", connector(runner, "local") + "/v2/busybox/tags/list", null);
    assertEquals("{\"name\":\"busybox\",\"tags\":[\"1\"]}", local.body());
  }

  // == helpers ==

  /**
   * Pushes a config blob and a schema 2 manifest of one layer; returns the manifest.
   */
  static String pushImage(final String name, final String tag, final String layerDigest) throws Exception {
    // The config's two history entries, an empty "base" step and then a real layer, give the
    // schema 1 downgrade test its expected history order.
    byte[] config = ("{\"architecture\":\"amd64\",\"os\":\"linux\",\"config\":{},\"rootfs\":{\"type\":\"layers\","
        + "\"diff_ids\":[\"" + layerDigest + "\"]},\"history\":[{\"created_by\":\"base\",\"empty_layer\":true},"
        + "{\"created_by\":\"test\",\"empty_layer\":false}]}").getBytes(UTF_8);
    String configDigest = pushBlob(config);
    String manifest = "{\"schemaVersion\":2,\"mediaType\":\"" + DOCKER_V2 + "\",\"config\":{\"mediaType\":"
        + "\"application/vnd.docker.container.image.v1+json\",\"size\":" + config.length + ",\"digest\":\""
        + configDigest + "\"},\"layers\":[{\"mediaType\":\"application/vnd.docker.image.rootfs.diff.tar.gzip\","
        + "\"size\":1,\"digest\":\"" + layerDigest + "\"}]}";
    HttpResponse<String> put =
        send("PUT", "/v2/" + name + "/manifests/" + tag, manifest.getBytes(UTF_8), "Content-Type", DOCKER_V2);
    // The response body goes into the failure message to show why a push was refused.
    assertEquals(201, put.statusCode(), put.body());
    // The returned digest must be SHA-256 over the exact manifest bytes sent, so callers can
    // compute it from the returned string.
    assertEquals(digest(manifest.getBytes(UTF_8)), header(put, "Docker-Content-Digest"));
    return manifest;
  }

  /**
   * A monolithic upload.
   */
  static String pushBlob(final byte[] bytes) throws Exception {
    String digest = digest(bytes);
    // Giving the digest on the POST together with the body completes the upload in one request, so
    // the expected status is 201 rather than 202. The blob goes in under the name "any", yet
    // callers' manifests under other names refer to it and still push with 201.
    HttpResponse<String> response = send("POST", "/v2/any/blobs/uploads/?digest=" + digest, bytes);
    assertEquals(201, response.statusCode(), response.body());
    return digest;
  }
}
