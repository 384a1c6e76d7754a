/*
 * Unit tests of docker restore routing that need no running server. A restore blob strategy built
 * with null and empty collaborators checks paths that yield no version. The v1 and v2 restore
 * handlers are driven against a reflection proxy of the restore facet that records each call. A
 * recorded call is the method name joined by spaces with its String arguments other than the
 * routed path, so an expected entry names the facet method plus any path parts it received, as in
 * "restoreV1LayerAncestry ab ancestry".
 */
package com.telralix.nexus.blobstore.restore.internal.datastore;

import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.stream.Stream;

import org.junit.jupiter.api.Test;
import org.sonatype.nexus.common.log.DryRunPrefix;
import org.sonatype.nexus.repository.docker.datastore.restore.DockerRepairComponent;
import org.sonatype.nexus.repository.docker.datastore.restore.DockerRestoreFacet;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

/**
 * Restore routing the restore round trips do not take: paths of no version, and the kinds a hosted repository
 * does not keep.
 */
class DockerRestoreRoutingTest
{
  final DockerRestoreBlobStrategy strategy =
      new DockerRestoreBlobStrategy(null, new DryRunPrefix(), Map.of(), new DockerRepairComponent());

  final DockerRestore v1 = new DockerV1Restore();

  final DockerRestore v2 = new DockerV2Restore();

  @Test
  void routesByVersion() {
    // Neither a bare "/v2" nor a path whose first segment is not the version yields a version.
    assertNull(strategy.extractDockerVersionFromPath("/v2"));
    assertNull(strategy.extractDockerVersionFromPath("/demo/v2/x"));
  }

  @Test
  void routesByKind() {
    String[][] cases = {
        {"/v2/_catalog", "restoreV2Catalog"},
        {"/v2/demo/app/tags/list", "restoreV2TagsList"},
        {"/v1/images/ab/ancestry", "restoreV1LayerAncestry ab ancestry"},
        {"/v1/repositories/demo/app/tags", "restoreV1Tags"}};
    for (String[] route : cases) {
      List<String> calls = new ArrayList<>();
      DockerRestoreFacet facet = (DockerRestoreFacet) Proxy.newProxyInstance(getClass().getClassLoader(),
          new Class<?>[]{DockerRestoreFacet.class}, (proxy, method, args) -> {
            calls.add(String.join(" ", Stream.concat(Stream.of(method.getName()), Stream.of(args)
                .filter(arg -> arg instanceof String && !arg.equals(route[0])).map(String.class::cast)).toList()));
            return null;
          });
      (route[0].startsWith("/v1") ? v1 : v2).doRestore(null, facet, route[0]);
      assertEquals(List.of(route[1]), calls, route[0]);
    }
  }
}
