/*
 * Boots a runner with one hosted Docker repository, docker-hosted, and checks what the search
 * service finds by image name and by content digest, and the query text it builds for a bare name.
 * setUp gives each test a fresh runner in its own temporary directory and signs in the anonymous
 * subject before any search runs; tearDown stops that runner. Search hits are reduced to a set of
 * component names by the names helper, so the assertions ignore order and repeats.
 */
package org.sonatype.nexus.repository.docker.internal.search;

import java.nio.file.Path;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.sonatype.nexus.repository.docker.internal.DockerDigest;
import org.sonatype.nexus.repository.docker.internal.DockerHostedFacet;
import org.sonatype.nexus.repository.docker.internal.RunnerFixture;
import org.sonatype.nexus.repository.docker.internal.datastore.recipe.DockerAssetSearch;
import org.sonatype.nexus.repository.manager.RepositoryManager;
import org.sonatype.nexus.repository.search.ComponentSearchResult;
import org.sonatype.nexus.repository.search.SearchService;
import org.sonatype.nexus.repository.view.Headers;
import org.sonatype.nexus.repository.view.payloads.StringPayload;
import org.sonatype.nexus.security.SecuritySystem;

import runner.Runner;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static org.sonatype.nexus.repository.docker.internal.RunnerFixture.digest;

/**
 * Searches a hosted repository holding demo/app, busybox and library/busybox through the real search wiring.
 */
class DockerSearchTest
{
  /**
   * Template of a schema 2 image manifest with no layers; its one %s takes the config digest,
   * filled with digest(name), so each image's manifest text, and therefore its own digest,
   * differs.
   */
  private static final String MANIFEST = "{\"schemaVersion\":2,"
      + "\"mediaType\":\"application/vnd.docker.distribution.manifest.v2+json\","
      + "\"config\":{\"mediaType\":\"application/vnd.docker.container.image.v1+json\",\"size\":2,\"digest\":\"%s\"},"
      + "\"layers\":[]}";

  /**
   * JUnit gives each test a new directory, so the runner's data never carries over between tests.
   */
  @TempDir
  Path work;

  private Runner runner;

  private SearchService searchService;

  @BeforeEach
  void setUp() throws Exception {
    // The runner must be booted before the search service can be taken from its injector.
    runner = RunnerFixture.boot(work, RunnerFixture.hosted("docker-hosted"));
    searchService = runner.getInjector().getInstance(SearchService.class);
    // the search runs as the anonymous user, who may read
    SecuritySystem.authenticate(new Headers());
  }

  @AfterEach
  void tearDown() {
    // Runs after failed tests too, so each test's runner is shut down.
    runner.stop();
  }

  @Test
  void searchesByImageNameAndContentDigest() throws Exception {
    DockerHostedFacet hosted = runner.getInjector().getInstance(RepositoryManager.class).get("docker-hosted")
        .facet(DockerHostedFacet.class);
    // All three images get tag 1.0 and a JSON content type, so the only difference between them is
    // the name put into the config digest.
    for (String name : List.of("demo/app", "busybox", "library/busybox")) {
      hosted.importManifestByTag(name, "1.0", new StringPayload(String.format(MANIFEST, digest(name)), "application/json"));
    }

    // a bare name is lenient (any namespace), a name with a slash must match as written, blank adds nothing
    assertEquals(Set.of("busybox", "library/busybox"), names(Map.of("docker.imageName", "busybox")));
    // With a slash, the bare busybox image is not matched.
    assertEquals(Set.of("library/busybox"), names(Map.of("docker.imageName", "library/busybox")));
    // A blank value puts no condition on the name, so all three images are found.
    assertEquals(Set.of("demo/app", "busybox", "library/busybox"), names(Map.of("docker.imageName", " ")));

    // Formatting MANIFEST with digest("busybox") rebuilds the exact text imported for busybox, so
    // this is that manifest's digest.
    String manifestDigest = digest(String.format(MANIFEST, digest("busybox")));
    // Only busybox matches, because the other two manifests hold different config digests and so
    // have different content digests.
    assertEquals(Set.of("busybox"), names(Map.of("repository", "docker-hosted", "docker.contentDigest", manifestDigest)));
    // The asset search returns the manifest's path for tag 1.0.
    assertEquals(Set.of("/v2/busybox/manifests/1.0"), runner.getInjector().getInstance(DockerAssetSearch.class)
        .findByContentDigest(DockerDigest.parse(manifestDigest), "busybox", "docker-hosted"));
  }

  @Test
  void elasticQueryOfBareNameAlsoMatchesLibrary() {
    // Only builds the query text; nothing is searched.
    String query = searchService.elasticQuery(Map.of("docker.imageName", "busybox"));
    assertTrue(query.contains("\"should\""), query);
    // The four backslashes in the Java literal are two characters in the JSON text, which is how
    // JSON encodes a slash that is escaped with one backslash in the query.
    assertTrue(query.contains("\"busybox\"") && query.contains("\"library\\\\/busybox\""), query);
  }

  /**
   * Collecting into a set drops duplicate names, for example when several assets belong to one
   * component.
   */
  private Set<String> names(final Map<String, String> parameters) {
    return searchService.search(parameters).stream().map(ComponentSearchResult::getName)
        .collect(Collectors.toSet());
  }
}
