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
 * Import path rules: which kind a file's path names, and the digest it carries.
 */
class DockerUploadHandlerTest
{
  final DockerUploadHandler handler = new DockerUploadHandler(null, null, Set.of());

  @Test
  void classifiesImportPaths() {
    Map<String, ImportAssetType> kinds = Map.ofEntries(
        Map.entry("v2/-/blobs/sha256:ab", V2_BLOB),
        Map.entry("/v2/demo/app/manifests/1.0", V2_MANIFEST),
        Map.entry("v2/demo/app/manifests/sha256:ab", V2_MANIFEST),
        Map.entry("v1/images/ab/json", V1_LAYER_METADATA),
        Map.entry("/v1/images/ab/layer", V1_LAYER_CONTENT),
        Map.entry("v1/repositories/demo/app/images", V1_IMAGES_INDEX),
        Map.entry("v1/repositories/demo/app/tags/1.0", V1_TAG),
        Map.entry("v1/images/ab/ancestry", UNKNOWN),
        Map.entry("demo/app/1.0/manifest.json", EXPORT_MANIFEST),
        Map.entry("demo/app/sha256__ab/manifest.json", EXPORT_MANIFEST),
        Map.entry("demo/app/1.0/list.manifest.json", EXPORT_MANIFEST_LIST),
        Map.entry("demo/app/1.0/sha256__ab", EXPORT_BLOB),
        Map.entry("demo/app/1.0/sha256__ab.tar", UNKNOWN),
        Map.entry("app/notes.txt", UNKNOWN));
    kinds.forEach((path, kind) -> assertEquals(kind, handler.importAssetType(path), path));
  }

  @Test
  void takesTheDigestFromTheLastSegment() {
    assertEquals(new DockerDigest("sha256", "ab"), handler.digestFromPath("v2/-/blobs/sha256:ab"));
    assertEquals(new DockerDigest("sha256", "cd"), handler.digestFromPath("v2/demo/app/manifests/sha256:cd"));
    assertEquals(new DockerDigest("sha256", "ef"), handler.digestFromExportTag("sha256__ef"));
    assertThrows(IllegalArgumentException.class, () -> handler.digestFromPath("v2/-/blobs/ab"));
  }
}
