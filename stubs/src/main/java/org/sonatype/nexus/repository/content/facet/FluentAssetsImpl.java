// Stand-in for the host's fluent assets implementation: finds, browses and saves a repository's assets.
package org.sonatype.nexus.repository.content.facet;

import com.google.common.hash.HashCode;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;

import javax.annotation.Nullable;

import org.sonatype.nexus.blobstore.api.Blob;
import org.sonatype.nexus.blobstore.api.BlobStore;
import org.sonatype.nexus.common.hash.HashAlgorithm;
import org.sonatype.nexus.datastore.api.DataSession;
import org.sonatype.nexus.repository.config.WritePolicy;
import org.sonatype.nexus.repository.content.Component;
import org.sonatype.nexus.repository.content.IllegalOperationException;
import org.sonatype.nexus.repository.content.fluent.FluentAsset;
import org.sonatype.nexus.repository.content.fluent.FluentAssetBuilder;
import org.sonatype.nexus.repository.content.fluent.FluentAssets;
import org.sonatype.nexus.repository.content.store.AssetBlobDAO;
import org.sonatype.nexus.repository.content.store.AssetBlobData;
import org.sonatype.nexus.repository.content.store.AssetDAO;
import org.sonatype.nexus.repository.content.store.AssetData;
import org.sonatype.nexus.repository.view.payloads.TempBlob;

import static com.google.common.base.Preconditions.checkNotNull;

class FluentAssetsImpl
    extends FluentQuerySupport<FluentAsset, AssetData>
    implements FluentAssets
{
  FluentAssetsImpl(final ContentFacetSupport facet) {
    super(facet);
  }

  @Override
  public FluentAssetBuilder path(final String path) {
    return new Builder(path);
  }

  @Override
  List<AssetData> rows(
      final DataSession<?> session,
      @Nullable final String filter,
      @Nullable final Map<String, Object> filterParams,
      final int limit,
      @Nullable final Long token)
  {
    return session.access(AssetDAO.class).browse(facet.repository().getName(), filter, filterParams, limit, token);
  }

  @Override
  FluentAsset fluent(final AssetData row) {
    return new FluentAssetImpl(facet, row);
  }

  private class Builder
      implements FluentAssetBuilder
  {
    private final String path;

    private String kind;

    private Long componentId;

    private Blob blob;

    private Map<HashAlgorithm, HashCode> checksums;

    private TempBlob tempBlob;

    Builder(final String path) {
      this.path = checkNotNull(path);
    }

    @Override
    public FluentAssetBuilder kind(final String kind) {
      this.kind = kind;
      return this;
    }

    @Override
    public FluentAssetBuilder component(final Component component) {
      this.componentId = ((FluentComponentImpl) component).data.id;
      return this;
    }

    @Override
    public FluentAssetBuilder blob(final TempBlob tempBlob) {
      this.tempBlob = tempBlob;
      return blob(tempBlob.getBlob(), tempBlob.getHashes());
    }

    @Override
    public FluentAssetBuilder blob(final Blob blob, final Map<HashAlgorithm, HashCode> checksums) {
      this.blob = blob;
      this.checksums = checksums;
      return this;
    }

    @Override
    public Optional<FluentAsset> find() {
      return Optional.ofNullable(facet.inTransaction(
          session -> session.access(AssetDAO.class).find(facet.repository().getName(), path)))
          .map(asset -> new FluentAssetImpl(facet, asset));
    }

    /**
     * A new blob is made permanent, named after the path; a replaced blob is deleted when unused.
     */
    @Override
    public FluentAsset save() {
      String repository = facet.repository().getName();
      AssetBlobData orphan;
      synchronized (facet) {
        Optional<FluentAsset> existing = find();
        WritePolicy policy =
            existing.isPresent() ? facet.writePolicy(existing.get()) : facet.getConfiguredWritePolicy();
        if (policy == WritePolicy.DENY ||
            policy == WritePolicy.ALLOW_ONCE && existing.flatMap(FluentAsset::blob).isPresent()) {
          throw new IllegalOperationException("Repository " + repository + " does not allow updating " + path);
        }
        AssetBlobData assetBlob = blob == null ? null : permanentBlob(repository);
        orphan = facet.inTransaction(session -> {
          AssetDAO assets = session.access(AssetDAO.class);
          AssetData asset = existing.map(fluent -> ((FluentAssetImpl) fluent).data).orElseGet(AssetData::new);
          AssetBlobData previous = asset.blob;
          if (assetBlob != null) {
            session.access(AssetBlobDAO.class).create(assetBlob);
            asset.assetBlobId = assetBlob.assetBlobId;
          }
          asset.kind = kind != null ? kind : asset.kind;
          asset.componentId = componentId != null ? componentId : asset.componentId;
          asset.lastUpdated = ContentFacetSupport.now();
          if (asset.id == null) {
            asset.repository = repository;
            asset.path = path;
            asset.attributes = "{}";
            asset.created = asset.lastUpdated;
            assets.create(asset);
            return null;
          }
          assets.update(asset);
          return assetBlob == null ? null
              : FluentAssetImpl.deleteIfUnused(session.access(AssetBlobDAO.class), assets, previous);
        });
      }
      if (tempBlob != null) {
        tempBlob.keep();
      }
      FluentAssetImpl.deleteBlob(facet, orphan, "replaced at " + path);
      return find().orElseThrow();
    }

    private AssetBlobData permanentBlob(final String repository) {
      String contentType = blob.getHeaders().get(BlobStore.CONTENT_TYPE_HEADER);
      Map<String, String> headers = new HashMap<>();
      headers.put(BlobStore.BLOB_NAME_HEADER, path);
      headers.put(BlobStore.REPO_NAME_HEADER, repository);
      headers.put(BlobStore.CONTENT_TYPE_HEADER, contentType);
      BlobStore blobStore = facet.blobStore();
      blobStore.makePermanent(blob.getId(), headers);
      Map<String, String> hashes = new HashMap<>();
      checksums.forEach((algorithm, hash) -> hashes.put(algorithm.name(), hash.toString()));
      AssetBlobData assetBlob = new AssetBlobData();
      assetBlob.blobStore = blobStore.getName();
      assetBlob.blobId = blob.getId().asUniqueString();
      assetBlob.blobSize = blob.getSize();
      assetBlob.contentType = contentType;
      assetBlob.checksums = ContentFacetSupport.toJson(hashes);
      assetBlob.blobCreated = ContentFacetSupport.now();
      return assetBlob;
    }
  }
}
