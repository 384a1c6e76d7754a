// Stand-in for the host's fluent asset implementation over an asset row.
package org.sonatype.nexus.repository.content.facet;

import java.io.InputStream;
import java.time.Instant;
import java.time.OffsetDateTime;
import java.time.ZoneOffset;
import java.util.Optional;

import javax.annotation.Nullable;

import org.joda.time.DateTime;
import org.sonatype.nexus.blobstore.api.Blob;
import org.sonatype.nexus.blobstore.api.BlobId;
import org.sonatype.nexus.datastore.api.DataSession;
import org.sonatype.nexus.repository.MissingBlobException;
import org.sonatype.nexus.repository.cache.CacheInfo;
import org.sonatype.nexus.repository.content.AssetBlob;
import org.sonatype.nexus.repository.content.Component;
import org.sonatype.nexus.repository.content.fluent.FluentAsset;
import org.sonatype.nexus.repository.content.store.AssetBlobDAO;
import org.sonatype.nexus.repository.content.store.AssetBlobData;
import org.sonatype.nexus.repository.content.store.AssetDAO;
import org.sonatype.nexus.repository.content.store.AssetData;
import org.sonatype.nexus.repository.content.store.ComponentDAO;
import org.sonatype.nexus.repository.view.Content;
import org.sonatype.nexus.repository.view.Payload;

class FluentAssetImpl
    extends FluentContentSupport<AssetData>
    implements FluentAsset
{
  FluentAssetImpl(final ContentFacetSupport facet, final AssetData data) {
    super(facet, data);
  }

  @Override
  public String path() {
    return data.path;
  }

  @Override
  public String kind() {
    return data.kind;
  }

  @Override
  public Optional<Component> component() {
    return Optional.ofNullable(data.componentId).map(id -> facet.inTransaction(
        session -> new FluentComponentImpl(facet, session.access(ComponentDAO.class).read(id))));
  }

  @Override
  public Optional<AssetBlob> blob() {
    return Optional.ofNullable(data.blob);
  }

  @Override
  void updateAttributes(final DataSession<?> session) {
    session.access(AssetDAO.class).updateAttributes(data);
  }

  @Override
  public FluentAsset withAttribute(final String key, final Object value) {
    setAttribute(key, value);
    return this;
  }

  @Override
  public FluentAsset markAsDownloaded() {
    data.lastDownloaded = ContentFacetSupport.now();
    facet.update(session -> session.access(AssetDAO.class).markDownloaded(data.id, data.lastDownloaded));
    return this;
  }

  /**
   * Keeps the content's cache info (now when it carries none); download hands it back.
   */
  @Override
  public FluentAsset markAsCached(final Payload content) {
    CacheInfo cacheInfo = content instanceof Content ? ((Content) content).getAttributes().get(CacheInfo.class) : null;
    data.lastVerified = cacheInfo == null ? ContentFacetSupport.now()
        : OffsetDateTime.ofInstant(Instant.ofEpochMilli(cacheInfo.getLastVerified().getMillis()), ZoneOffset.UTC);
    data.cacheToken = cacheInfo == null ? null : cacheInfo.getCacheToken();
    facet.update(session -> session.access(AssetDAO.class).markAsCached(data));
    return this;
  }

  @Override
  public Content download() {
    AssetBlobData assetBlob = data.blob;
    if (assetBlob == null) {
      throw new IllegalStateException("Asset " + data.path + " has no blob");
    }
    BlobId blobId = new BlobId(assetBlob.blobId);
    Blob blob = facet.blobStore(assetBlob.blobStore).get(blobId);
    if (blob == null) {
      throw new MissingBlobException(blobId);
    }
    Content content = new Content(new Payload()
    {
      @Override
      public InputStream openInputStream() {
        return blob.getInputStream();
      }

      @Override
      public long getSize() {
        return assetBlob.blobSize;
      }

      @Nullable
      @Override
      public String getContentType() {
        return assetBlob.contentType;
      }
    });
    if (data.lastVerified != null) {
      content.getAttributes().set(CacheInfo.class,
          new CacheInfo(new DateTime(data.lastVerified.toInstant().toEpochMilli()), data.cacheToken));
    }
    return content;
  }

  /**
   * Returns true in this stub even when no asset row was removed, unlike Nexus, whose delete
   * reports whether the asset was actually deleted.
   */
  @Override
  public boolean delete() {
    AssetBlobData orphan = facet.inTransaction(session -> {
      AssetDAO assets = session.access(AssetDAO.class);
      assets.delete(data.id);
      return deleteIfUnused(session.access(AssetBlobDAO.class), assets, data.blob);
    });
    deleteBlob(facet, orphan, "asset " + data.path + " deleted");
    return true;
  }

  /**
   * Deletes the asset blob row when no asset refers to it any more, returning it then.
   */
  @Nullable
  static AssetBlobData deleteIfUnused(
      final AssetBlobDAO assetBlobs,
      final AssetDAO assets,
      @Nullable final AssetBlobData assetBlob)
  {
    if (assetBlob == null || assets.countBlobReferences(assetBlob.assetBlobId) > 0) {
      return null;
    }
    assetBlobs.delete(assetBlob.assetBlobId);
    return assetBlob;
  }

  static void deleteBlob(
      final ContentFacetSupport facet,
      @Nullable final AssetBlobData assetBlob,
      final String reason)
  {
    if (assetBlob != null) {
      facet.blobStore(assetBlob.blobStore).delete(new BlobId(assetBlob.blobId), reason);
    }
  }

  @Override
  public String toString() {
    return data.path;
  }
}
