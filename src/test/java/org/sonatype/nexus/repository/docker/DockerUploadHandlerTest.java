package org.sonatype.nexus.repository.docker;

import java.util.Map;
import java.util.Set;

import org.junit.jupiter.api.Test;
import org.sonatype.nexus.repository.docker.DockerUploadHandler.ImportAssetType;
import org.sonatype.nexus.repository.docker.internal.DockerDigest;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.sonatype.nexus.repository.docker.DockerUploadHandler.ImportAssetType.*;

/**
 * Import path rules the import round trip does not take: paths of no known kind, a leading slash, a registry
 * manifest by digest, and a path without a digest.
 */
class DockerUploadHandlerTest
{
  /**
   * Only the path methods are called, so null and empty collaborators suffice.
   */
  final DockerUploadHandler handler = new DockerUploadHandler(null, null, Set.of());

  @Test
  void classifiesImportPaths() {
    // The leading slash is optional, and a manifest may be referenced by tag or by digest. A v1
    // ancestry file and an exported tar name are of no import kind.
    Map<String, ImportAssetType> kinds = Map.of(
        "/v2/demo/app/manifests/1.0", V2_MANIFEST,
        "v2/demo/app/manifests/sha256:ab", V2_MANIFEST,
        "/v1/images/ab/layer", V1_LAYER_CONTENT,
        "v1/images/ab/ancestry", UNKNOWN,
        "demo/app/1.0/sha256__ab.tar", UNKNOWN);
    kinds.forEach((path, kind) -> assertEquals(kind, handler.importAssetType(path), path));
  }

  @Test
  void takesTheDigestFromTheLastSegment() {
    assertEquals(new DockerDigest("sha256", "cd"), handler.digestFromPath("v2/demo/app/manifests/sha256:cd"));
    // A last segment without an algorithm separator is rejected with IllegalArgumentException.
    assertThrows(IllegalArgumentException.class, () -> handler.digestFromPath("v2/-/blobs/ab"));
  }
}
