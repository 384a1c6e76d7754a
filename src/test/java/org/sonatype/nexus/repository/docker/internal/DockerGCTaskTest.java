/*
 * Integration tests that boot a server with two hosted docker repositories, fill them through the
 * hosted and content facets, run a GC task through the TaskRunner and check which assets of
 * docker-hosted remain. present() returns one digit per asset in argument order, so an expected
 * value such as "00000111" reads left to right against the asset list. Rows can be aged by writing
 * the H2 content database directly, and the custom task's flag property is cleared after each
 * test.
 */
package org.sonatype.nexus.repository.docker.internal;

import java.nio.file.Path;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.time.OffsetDateTime;
import java.util.Map;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.sonatype.nexus.common.app.FeatureFlag;
import org.sonatype.nexus.repository.docker.internal.datastore.DockerContentFacet;
import org.sonatype.nexus.repository.docker.tasks.DockerGCCustomTaskDescriptor;
import org.sonatype.nexus.repository.manager.RepositoryManager;
import org.sonatype.nexus.repository.view.payloads.StringPayload;
import org.sonatype.nexus.scheduling.TaskRunner;

import runner.Runner;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static org.sonatype.nexus.repository.docker.internal.RunnerFixture.digest;
import static org.sonatype.nexus.repository.docker.internal.RunnerFixture.id;

/**
 * The standard and the custom GC task through their descriptors, then the manifest rules the GC
 * rests on. (The upload purge task is tried in DockerHostedUploadTest.)
 */
class DockerGCTaskTest
{
  /**
   * The system property that the custom task's FeatureFlag annotation names; when it is set to
   * "true", that task can run.
   */
  private static final String FLAG = DockerGCCustomTaskDescriptor.class.getAnnotation(FeatureFlag.class).name();

  @TempDir
  Path work;

  private Runner runner;

  @BeforeEach
  void setUp() throws Exception {
    // A new server per test in the temporary directory; "other" holds an image that shares a layer
    // with docker-hosted.
    runner = RunnerFixture.boot(work, RunnerFixture.hosted("docker-hosted"), RunnerFixture.hosted("other"));
  }

  @AfterEach
  void tearDown() {
    System.clearProperty(FLAG);
    runner.stop();
  }

  @Test
  void standardGcDeletesWhatNoTagUses() throws Exception {
    image("docker-hosted", "1.0", "shared", "tagged");
    // Pushed by digest only, so no tag refers to it; it shares "shared" with the tagged image and
    // "cross" with the image in "other".
    String loose = image("docker-hosted", null, "shared", "loose", "cross");
    image("other", "1.0", "cross");
    blob("docker-hosted", "unused");
    // v1: latest moves from child1 to child2; the tag keeps no stored ancestry, so the GC asks for it
    v1("base", null, null);
    v1("child1", "base", "latest");
    v1("child2", "base", "latest");
    content("docker-hosted").findComponentByNameAndTag("demo/v1", "latest").orElseThrow()
        .withAttribute("docker", Map.of("layerId", id("child2")));

    // Checked in this order: the untagged manifest, its own layer, its config, the unused blob,
    // child1's v1 layer, then shared, cross and base.
    String[] assets = {"v2/demo/app/manifests/" + loose, "loose", config("shared", "loose", "cross"), "unused",
        "v1/images/" + id("child1") + "/layer", "shared", "cross", "v1/images/" + id("base") + "/layer"};

    // An offset of 24 keeps all eight freshly written assets.
    run("repository.docker.gc", "24");
    assertEquals("11111111", present(assets));

    // the layers only the deleted digest manifest used go in the same run
    run("repository.docker.gc", "0");
    // At offset 0 the first five go; shared stays for the tagged image, cross for the image in
    // "other", and base as child2's parent.
    assertEquals("00000111", present(assets));
    assertEquals("1111", present("v2/demo/app/manifests/1.0", "tagged", config("shared", "tagged"),
        "v1/images/" + id("child2") + "/json"));
  }

  @Test
  void customGcIsFlaggedAndSkipsTheOtherRepositoriesCheck() throws Exception {
    image("docker-hosted", null, "cross");
    image("other", "1.0", "cross");
    // Without the flag property, the custom task type is refused with IllegalArgumentException.
    assertThrows(IllegalArgumentException.class, () -> run("repository.docker.gc.custom", "0"));

    System.setProperty(FLAG, "true");
    run("repository.docker.gc.custom", "0");
    // With the flag on, the custom GC removes "cross" from docker-hosted although "other" tags an
    // image that uses it; the copy in "other" stays.
    assertEquals("0", present("cross"));
    assertTrue(content("other").findAsset("/v2/-/blobs/" + digest("cross")).isPresent());
  }

  @Test
  void manifestListKeepsItsManifestsAndUnreadableManifestsAreSkipped() throws Exception {
    String listed = image("docker-hosted", null, "listed");
    // A tagged manifest list whose one entry is the digest-only manifest, which therefore counts
    // as used.
    hosted("docker-hosted").putManifestByTag("demo/app", "multi", json("{\"schemaVersion\":2,\"mediaType\":"
        + "\"application/vnd.docker.distribution.manifest.list.v2+json\",\"manifests\":[{\"mediaType\":"
        + "\"application/vnd.docker.distribution.manifest.v2+json\",\"size\":1,\"digest\":\"" + listed + "\"}]}"),
        true);
    // Tag broken gets a body of "{", which is not valid JSON, written through the content facet
    // rather than the hosted facet.
    content("docker-hosted").putManifestByTag("demo/app", "broken", DockerDigest.parse(digest("{")), json("{"));
    blob("docker-hosted", "unused");

    run("repository.docker.gc", "0");
    // The listed manifest and its layer stay, the unreadable manifest is skipped and kept without
    // failing the run, and the unused blob goes.
    assertEquals("1110",
        present("v2/demo/app/manifests/" + listed, "listed", "v2/demo/app/manifests/broken", "unused"));
  }

  @Test
  void recentContentKeepsTheOlderContentItUses() throws Exception {
    v1("base", null, "old");
    v1("child", "base", "latest");
    v1("orphan", null, null);
    String recent = image("docker-hosted", null, "recent");
    blob("docker-hosted", "unused");
    // Ages the old tag's component and every LAYER_CONTENT, LAYER_METADATA and BLOB asset by two
    // days, which takes in the recent image's layer and config blobs too.
    age("component", "version", "old");
    for (String kind : new String[]{"LAYER_CONTENT", "LAYER_METADATA", "BLOB"}) {
      age("asset", "kind", kind);
    }

    // Aged content that is still used stays: base as the parent of the tagged child, and the
    // recent manifest's blobs. The orphan layer and the unused blob, used by nothing, go.
    run("repository.docker.gc", "24");
    assertEquals("1101110", present("v1/images/" + id("base") + "/layer", "v1/images/" + id("child") + "/layer",
        "v1/images/" + id("orphan") + "/layer", "v2/demo/app/manifests/" + recent, "recent", config("recent"),
        "unused"));
  }

  // sets last_updated two days back on the rows whose column has the value
  private void age(final String table, final String column, final String value) throws Exception {
    // Connects with JDBC straight to the H2 file under the work directory while the server runs;
    // table and column are spliced into the SQL, and only the values are bound.
    try (Connection db = DriverManager.getConnection("jdbc:h2:file:" + work.resolve("db").resolve("content"), "sa", "");
         PreparedStatement update =
             db.prepareStatement("UPDATE " + table + " SET last_updated = ? WHERE " + column + " = ?")) {
      update.setObject(1, OffsetDateTime.now().minusDays(2));
      update.setString(2, value);
      update.executeUpdate();
    }
  }

  private void run(final String type, final String deployOffset) throws Exception {
    runner.getInjector().getInstance(TaskRunner.class)
        .run(type, Map.of("repositoryName", "docker-hosted", "deployOffset", deployOffset));
  }

  /**
   * Pushes an image of the given layers (and a config naming them), by tag or, when null, by digest only.
   */
  private String image(final String repository, final String tag, final String... layers) throws Exception {
    // Uploads each layer text as a blob and lists its digest, then uploads a config blob whose
    // text names the layers, e.g. "config of shared,tagged" for image(..., "1.0", "shared",
    // "tagged").
    StringBuilder json = new StringBuilder();
    for (String layer : layers) {
      json.append(json.length() > 0 ? "," : "")
          .append("{\"mediaType\":\"application/vnd.docker.image.rootfs.diff.tar.gzip\",\"size\":1,\"digest\":\"")
          .append(blob(repository, layer)).append("\"}");
    }
    String manifest = "{\"schemaVersion\":2,\"mediaType\":\"application/vnd.docker.distribution.manifest.v2+json\","
        + "\"config\":{\"mediaType\":\"application/vnd.docker.container.image.v1+json\",\"size\":1,\"digest\":\""
        + blob(repository, config(layers)) + "\"},\"layers\":[" + json + "]}";
    // Either way the manifest's digest is returned, so a digest-only image can still be addressed.
    if (tag != null) {
      hosted(repository).putManifestByTag("demo/app", tag, json(manifest), true);
    }
    else {
      hosted(repository).putManifestByDigest("demo/app", DockerDigest.parse(digest(manifest)), json(manifest), true);
    }
    return digest(manifest);
  }

  private String blob(final String repository, final String text) throws Exception {
    hosted(repository).uploadBlob("demo/app", DockerDigest.parse(digest(text)), json(text));
    return digest(text);
  }

  private void v1(final String seed, final String parent, final String tag) throws Exception {
    String json = "{\"id\":\"" + id(seed) + (parent != null ? "\",\"parent\":\"" + id(parent) : "") + "\"}";
    DockerHostedFacet hosted = hosted("docker-hosted");
    hosted.putLayerMetadata(id(seed), json(json));
    hosted.putLayerContent(id(seed), json(seed));
    hosted.doPutLayerChecksum(id(seed), digest(json + "\n" + seed));
    if (tag != null) {
      hosted.putImagesIndex("demo/v1", json("[{\"id\":\"" + id(seed) + "\"}]"));
      hosted.putTag("demo/v1", tag, null, json("\"" + id(seed) + "\""));
    }
  }

  /**
   * "1" or "0" per asset of docker-hosted: a path under "/", or else a blob's text.
   */
  private String present(final String... assets) {
    StringBuilder found = new StringBuilder();
    for (String asset : assets) {
      // A v1/ or v2/ string is an asset path and gets a leading slash; any other string is blob
      // text, looked up under /v2/-/blobs/ by its digest.
      String path = asset.startsWith("v1/") || asset.startsWith("v2/") ? "/" + asset : "/v2/-/blobs/" + digest(asset);
      found.append(content("docker-hosted").findAsset(path).isPresent() ? "1" : "0");
    }
    return found.toString();
  }

  private DockerHostedFacet hosted(final String repository) {
    return runner.getInjector().getInstance(RepositoryManager.class).get(repository).facet(DockerHostedFacet.class);
  }

  private DockerContentFacet content(final String repository) {
    return runner.getInjector().getInstance(RepositoryManager.class).get(repository).facet(DockerContentFacet.class);
  }

  private static String config(final String... layers) {
    return "config of " + String.join(",", layers);
  }

  private static StringPayload json(final String text) {
    return new StringPayload(text, "application/json");
  }
}
