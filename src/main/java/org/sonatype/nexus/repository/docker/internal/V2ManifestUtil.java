package org.sonatype.nexus.repository.docker.internal;

import java.io.IOException;
import java.util.Map;

import javax.annotation.Nullable;

import org.sonatype.nexus.common.io.InputStreamSupplier;
import org.sonatype.nexus.repository.Repository;
import org.sonatype.nexus.repository.view.Content;

/**
 * Declares operations for reading a manifest, computing single and multiple manifest digests,
 * finding a config digest, validating a manifest against a repository, and deciding on and
 * carrying out a downgrade to the accepted schema version. Callers get implementations through
 * this interface and share its constants.
 */
public interface V2ManifestUtil
{
  /**
   * The downgrader uses this digest as the blobSum for every history entry marked empty_layer.
   */
  String EMPTY_BLOB_DIGEST = "sha256:a3ed95caeb02ffe68cdd9fd84406680ae93d633cb16422d00e8a7c22955b46d4";

  String DEFAULT_DIGEST = "default";

  String SIGNATURE_REPLACED_DIGEST = "signature_replaced";

  V2Manifest readManifest(InputStreamSupplier manifestSupplier, String name, @Nullable String contentType)
      throws IOException;

  Content mayDowngrade(
      Content content,
      String name,
      String tag,
      V2Manifest.SchemaVersion accepted,
      Repository repository) throws IOException;

  DockerDigest manifestDigest(InputStreamSupplier inputSupplier) throws IOException;

  public Map<String, DockerDigest> multipleManifestDigest(InputStreamSupplier inputSupplier)
      throws IOException;

  boolean shouldDowngrade(Content content, String name, V2Manifest.SchemaVersion accepted) throws IOException;

  DockerDigest findConfigDigest(Content content, String name) throws IOException;

  void validateManifest(Repository repository, String name, @Nullable String tag, V2Manifest manifest);
}
