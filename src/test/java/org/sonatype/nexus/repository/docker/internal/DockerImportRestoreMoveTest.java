/*
 * End-to-end tests that boot a server with two hosted repositories and drive it over HTTP alone,
 * with basic auth on every call. Import tests lay files out in a directory and start the import
 * task through the REST tasks endpoint. The restore test deletes the database directory between
 * two boots that share the blob store. The move test pushes images and calls the move endpoint.
 * assertPulls checks a pulled manifest's body and digest header, then its config and layer blobs.
 */
package org.sonatype.nexus.repository.docker.internal;

import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpRequest.BodyPublishers;
import java.net.http.HttpResponse;
import java.net.http.HttpResponse.BodyHandlers;
import java.nio.file.DirectoryStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Comparator;
import java.util.stream.Stream;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.sonatype.nexus.blobstore.api.BlobStore;

import runner.Runner;

import static java.util.stream.Collectors.joining;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static org.sonatype.nexus.repository.docker.internal.RunnerFixture.digest;

/**
 * Import, restore and move through the runner's host calls: import from files, restore after the database is
 * lost, move to another hosted repository (a manifest list walks down to its manifests' blobs).
 */
class DockerImportRestoreMoveTest
{
  static final String V2 = "application/vnd.docker.distribution.manifest.v2+json";

  static final String LIST = "application/vnd.docker.distribution.manifest.list.v2+json";

  /**
   * Every manifest built here references this one config text, so assertPulls can fetch the config
   * by its fixed digest.
   */
  static final String CONFIG = "{}";

  static final String HOSTED = "docker-hosted";

  static final String OTHER = "docker-hosted2";

  @TempDir
  Path work;

  Runner runner;

  @AfterEach
  void stop() {
    runner.stop();
  }

  @Test
  void importRegistryAndExportLayouts() throws Exception {
    boot();
    Path dir = work.resolve("import");
    // Registry layout: blobs go by digest under v2/-/blobs, and manifests under
    // v2/<name>/manifests/<tag>. As the catalog shows, library/reg is imported as "reg" while
    // mylibrary/app keeps its full name.
    write(dir, "v2/-/blobs/" + digest(CONFIG), CONFIG);
    write(dir, "v2/-/blobs/" + digest("a"), "a");
    write(dir, "v2/library/reg/manifests/1.0", manifest("a"));
    write(dir, "v2/mylibrary/app/manifests/1.0", manifest("a"));
    // Export layout: <name>/<tag>/manifest.json, with its blobs beside it named by exported().
    write(dir, "exp/1.0/manifest.json", manifest("b"));
    write(dir, "exp/1.0/" + exported("b"), "b");
    write(dir, "exp/1.0/" + exported(CONFIG), CONFIG);
    String listed = manifest("c");
    // A manifest list in list.manifest.json, with the listed manifest and its layer in a directory
    // named by that manifest's exported digest.
    write(dir, "multi/1.0/list.manifest.json", list(listed));
    write(dir, "multi/" + exported(listed) + "/manifest.json", listed);
    write(dir, "multi/" + exported(listed) + "/" + exported("c"), "c");
    // A file of no known kind; the import still answers 200 and adds no catalog entry.
    write(dir, "notes.txt", "of no known kind");
    String call = "tasks/repository.import?repositoryName=docker-hosted&hardLinking=false&directory=" + dir;

    // The reader is refused with 403, and the catalog is still empty before the admin runs the
    // import.
    assertEquals(403, rest("reader", call).statusCode());
    assertEquals("{\"repositories\":[]}", get(HOSTED, "/v2/_catalog").body());
    assertEquals(200, rest("admin", call).statusCode());
    // Four names, in sorted order; notes.txt and the library prefix leave no entry of their own.
    assertEquals("{\"repositories\":[\"exp\",\"multi\",\"mylibrary/app\",\"reg\"]}",
        get(HOSTED, "/v2/_catalog").body());
    assertPulls(HOSTED, "reg", "1.0", manifest("a"), "a");
    assertPulls(HOSTED, "mylibrary/app", "1.0", manifest("a"), "a");
    assertPulls(HOSTED, "exp", "1.0", manifest("b"), "b");
    assertPulls(HOSTED, "multi", "1.0", listed, "c");
  }

  @Test
  void importV1LayerByHardLinkThenGc() throws Exception {
    boot();
    Path dir = work.resolve("import");
    String id = RunnerFixture.id("v1");
    // A v1 layout: the layer's json and content go under v1/images/<id>, and an images index and a
    // latest tag naming the layer go under v1/repositories.
    write(dir, "v1/images/" + id + "/json", "{\"id\":\"" + id + "\"}");
    write(dir, "v1/images/" + id + "/layer", "v1 layer");
    write(dir, "v1/repositories/demo/v1/images", "[{\"id\":\"" + id + "\"}]");
    write(dir, "v1/repositories/demo/v1/tags/latest", "\"" + id + "\"");

    assertEquals(200, rest("admin", "tasks/repository.import?repositoryName=docker-hosted&hardLinking=true&directory="
        + dir).statusCode());
    assertEquals(200, rest("admin", "tasks/repository.docker.gc?repositoryName=docker-hosted&deployOffset=0")
        .statusCode());
    // After a GC at offset 0 the hard-linked layer is still served, as the latest tag uses it.
    assertEquals("v1 layer", get(HOSTED, "/v1/images/" + id + "/layer").body());
  }

  @Test
  void restoreAfterTheDatabaseIsLost() throws Exception {
    boot();
    push("demo/app", "1.0", V2, manifest("a"), CONFIG, "a");
    runner.stop();
    // Reverse path order deletes files before the directories that hold them, since a directory
    // deletes only when empty; the blob store is left alone.
    try (Stream<Path> db = Files.walk(work.resolve("db"))) {
      db.sorted(Comparator.reverseOrder()).forEach(file -> file.toFile().delete());
    }
    boot();
    String call = "tasks/blobstore.restore?repositoryName=docker-hosted";

    // The dry run reports the same count as the real run but restores nothing, so the manifest
    // still answers 404.
    assertEquals("4", rest("admin", call + "&dryRun=true").body().trim());
    assertEquals(404, get(HOSTED, "/v2/demo/app/manifests/1.0").statusCode());
    assertEquals("4", rest("admin", call).body().trim());
    assertPulls(HOSTED, "demo/app", "1.0", manifest("a"), "a");
    assertEquals("{\"name\":\"demo/app\",\"tags\":[\"1.0\"]}", get(HOSTED, "/v2/demo/app/tags/list").body());
  }

  @Test
  void moveManifestAndManifestList() throws Exception {
    boot();
    push("demo/app", "1.0", V2, manifest("a"), CONFIG, "a");
    // Pushed with its digest as reference, so no tag names it; the list pushed next as multi lists
    // it.
    push("demo/app", digest(manifest("b")), V2, manifest("b"), "b");
    push("demo/app", "multi", LIST, list(manifest("b")));
    push("demo/broken", "1.0", V2, manifest("c"), "c");
    // The layer of demo/broken is deleted after its push, so moving that image must fail on a
    // missing blob.
    assertEquals(202, send("DELETE", url(HOSTED, "/v2/demo/broken/blobs/" + digest("c")), "admin", null, V2)
        .statusCode());
    String move = "move?source=" + HOSTED + "&destination=" + OTHER + "&name=demo/";

    assertEquals(403, rest("reader", move + "app&version=1.0").statusCode());
    // Moving 1.0 and then multi carries the list along with the manifest it lists and that
    // manifest's blobs, so all three pull from OTHER.
    assertEquals(200, rest("admin", move + "app&version=1.0").statusCode());
    assertEquals(200, rest("admin", move + "app&version=multi").statusCode());
    assertPulls(OTHER, "demo/app", "1.0", manifest("a"), "a");
    assertPulls(OTHER, "demo/app", "multi", list(manifest("b")), null);
    assertPulls(OTHER, "demo/app", digest(manifest("b")), manifest("b"), "b");
    assertEquals(404, get(HOSTED, "/v2/demo/app/tags/list").statusCode());

    HttpResponse<String> missing = rest("admin", move + "broken&version=1.0");
    // The failed move answers 400 naming the missing blob's path, and leaves the image in the
    // source and absent from the destination.
    assertEquals(400, missing.statusCode());
    assertTrue(missing.body().contains("/v2/-/blobs/" + digest("c")), missing.body());
    assertEquals("{\"name\":\"demo/broken\",\"tags\":[\"1.0\"]}", get(HOSTED, "/v2/demo/broken/tags/list").body());
    assertEquals(404, get(OTHER, "/v2/demo/broken/manifests/1.0").statusCode());
    // blobs the destination already held leave no temporary blob behind
    try (DirectoryStream<Path> blobs = Files.newDirectoryStream(work.resolve("blobs/default"), "*.properties")) {
      for (Path blob : blobs) {
        assertFalse(Files.readString(blob).contains(BlobStore.TEMPORARY_BLOB_HEADER), blob.toString());
      }
    }
  }

  private void boot() throws Exception {
    // Each boot reuses the same temporary directory, so after the database is deleted the next
    // boot still finds the blobs.
    runner = RunnerFixture.boot(work, RunnerFixture.hosted(HOSTED), RunnerFixture.hosted(OTHER));
  }

  // the manifest by reference, then its config and layer blobs when a layer is given
  private void assertPulls(final String repository, final String name, final String reference, final String manifest,
      final String layer) throws Exception
  {
    HttpResponse<String> pulled = get(repository, "/v2/" + name + "/manifests/" + reference);
    assertEquals(manifest, pulled.body(), name + ":" + reference);
    // orElse(null) turns a missing Docker-Content-Digest header into a failed comparison rather
    // than an exception.
    assertEquals(digest(manifest), pulled.headers().firstValue("Docker-Content-Digest").orElse(null));
    if (layer != null) {
      assertEquals(CONFIG, get(repository, "/v2/" + name + "/blobs/" + digest(CONFIG)).body());
      assertEquals(layer, get(repository, "/v2/" + name + "/blobs/" + digest(layer)).body());
    }
  }

  private void push(final String name, final String reference, final String type, final String manifest,
      final String... blobs) throws Exception
  {
    for (String blob : blobs) {
      // Monolithic upload: a POST with the digest in the query and the blob as body, answered by
      // 201.
      String upload = url(HOSTED, "/v2/" + name + "/blobs/uploads/?digest=" + digest(blob));
      assertEquals(201, send("POST", upload, "admin", blob, "application/octet-stream").statusCode());
    }
    String put = url(HOSTED, "/v2/" + name + "/manifests/" + reference);
    assertEquals(201, send("PUT", put, "admin", manifest, type).statusCode());
  }

  private static String manifest(final String layer) {
    return "{\"schemaVersion\":2,\"mediaType\":\"" + V2 + "\",\"config\":"
        + reference("application/vnd.docker.container.image.v1+json", CONFIG) + ",\"layers\":["
        + reference("application/vnd.docker.image.rootfs.diff.tar.gzip", layer) + "]}";
  }

  private static String list(final String... manifests) {
    return "{\"schemaVersion\":2,\"mediaType\":\"" + LIST + "\",\"manifests\":["
        + Stream.of(manifests).map(manifest -> reference(V2, manifest)).collect(joining(",")) + "]}";
  }

  private static String reference(final String type, final String content) {
    // size counts chars, which equals bytes for the ASCII text these tests use; e.g. CONFIG "{}"
    // gives size 2.
    return "{\"mediaType\":\"" + type + "\",\"size\":" + content.length() + ",\"digest\":\"" + digest(content) + "\"}";
  }

  private static String exported(final String content) {
    // Blob file name in the export layout: the digest with ":" replaced by "__", e.g. "sha256:x"
    // becomes "sha256__x".
    return digest(content).replace(":", "__");
  }

  private static void write(final Path dir, final String path, final String content) throws Exception {
    Files.createDirectories(dir.resolve(path).getParent());
    Files.writeString(dir.resolve(path), content);
  }

  private String url(final String repository, final String path) {
    return RunnerFixture.connector(runner, repository) + path;
  }

  private HttpResponse<String> get(final String repository, final String path) throws Exception {
    return send("GET", url(repository, path), "admin", null, V2);
  }

  private HttpResponse<String> rest(final String user, final String call) throws Exception {
    return send("POST", "http://localhost:" + runner.getPort() + "/service/rest/v1/" + call, user, null, V2);
  }

  private static HttpResponse<String> send(final String method, final String url, final String user,
      final String body, final String type) throws Exception
  {
    // The password is the user name plus "123"; Accept names both the manifest and the manifest
    // list type; a null body sends none.
    return HttpClient.newHttpClient().send(HttpRequest.newBuilder(URI.create(url))
        .header("Authorization", RunnerFixture.basic(user, user + "123")).header("Accept", V2 + "," + LIST)
        .header("Content-Type", type)
        .method(method, body != null ? BodyPublishers.ofString(body) : BodyPublishers.noBody()).build(),
        BodyHandlers.ofString());
  }
}
