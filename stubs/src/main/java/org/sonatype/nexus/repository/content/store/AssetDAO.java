// Stand-in for the host's asset DAO: MyBatis mapper, statements in AssetDAO.xml.
package org.sonatype.nexus.repository.content.store;

import java.time.OffsetDateTime;
import java.util.List;
import java.util.Map;

import javax.annotation.Nullable;

public interface AssetDAO
{
  @Nullable
  AssetData find(String repository, String path);

  List<AssetData> browse(
      String repository,
      @Nullable String filter,
      @Nullable Map<String, Object> filterParams,
      int limit,
      @Nullable Long token);

  List<AssetData> browseComponentAssets(long componentId);

  void create(AssetData asset);

  /**
   * Writes kind, component, asset blob and last updated.
   */
  void update(AssetData asset);

  void updateAttributes(AssetData asset);

  void markDownloaded(long id, OffsetDateTime lastDownloaded);

  /**
   * Writes last verified and cache token.
   */
  void markAsCached(AssetData asset);

  void delete(long id);

  int countBlobReferences(long assetBlobId);
}
