// Stand-in for the host's fluent asset: an asset with the operations that change it.
package org.sonatype.nexus.repository.content.fluent;

import org.sonatype.nexus.repository.Repository;
import org.sonatype.nexus.repository.content.Asset;
import org.sonatype.nexus.repository.view.Content;
import org.sonatype.nexus.repository.view.Payload;

public interface FluentAsset
    extends Asset
{
  Repository repository();

  /**
   * Replaces the attribute section and stores the attributes.
   */
  FluentAsset withAttribute(String key, Object value);

  FluentAsset markAsDownloaded();

  FluentAsset markAsCached(Payload content);

  Content download();

  /**
   * Deletes the asset, and its blob when no other asset refers to it.
   */
  boolean delete();
}
