// Stand-in for the host's fluent asset builder: finds or saves the asset at a path.
package org.sonatype.nexus.repository.content.fluent;

import com.google.common.hash.HashCode;

import java.util.Map;
import java.util.Optional;

import org.sonatype.nexus.blobstore.api.Blob;
import org.sonatype.nexus.common.hash.HashAlgorithm;
import org.sonatype.nexus.repository.content.Component;
import org.sonatype.nexus.repository.view.payloads.TempBlob;

public interface FluentAssetBuilder
{
  FluentAssetBuilder kind(String kind);

  FluentAssetBuilder component(Component component);

  FluentAssetBuilder blob(TempBlob blob);

  FluentAssetBuilder blob(Blob blob, Map<HashAlgorithm, HashCode> checksums);

  /**
   * Creates the asset or updates the existing one (keeping its attributes), as the write policy allows.
   */
  FluentAsset save();

  Optional<FluentAsset> find();
}
