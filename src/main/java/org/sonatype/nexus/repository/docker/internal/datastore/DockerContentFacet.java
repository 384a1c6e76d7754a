/*
 * Declares the storage operations that a Docker repository's other facets call to read and write
 * its content. Lookups find assets by path, filter or content digest, and tag components by name.
 * Writes store manifests, blobs, tags and v1 ancestry. It is marked as an exposed facet, so
 * callers fetch it through the repository's facet lookup, as the proxy facet's content() helper
 * does. Each filter lookup comes in two forms: one returns every match, the other returns a
 * Continuation driven by a token that may be null.
 */
package org.sonatype.nexus.repository.docker.internal.datastore;

import com.fasterxml.jackson.core.JsonProcessingException;
import com.google.common.hash.HashCode;

import java.io.File;
import java.io.IOException;
import java.time.OffsetDateTime;
import java.util.List;
import java.util.Map;
import java.util.Optional;

import javax.annotation.Nullable;

import org.sonatype.nexus.blobstore.api.Blob;
import org.sonatype.nexus.common.entity.Continuation;
import org.sonatype.nexus.common.hash.HashAlgorithm;
import org.sonatype.nexus.repository.Facet;
import org.sonatype.nexus.repository.content.facet.ContentFacet;
import org.sonatype.nexus.repository.content.fluent.FluentAsset;
import org.sonatype.nexus.repository.content.fluent.FluentComponent;
import org.sonatype.nexus.repository.docker.internal.AssetKind;
import org.sonatype.nexus.repository.docker.internal.DockerDigest;
import org.sonatype.nexus.repository.view.Content;
import org.sonatype.nexus.repository.view.Payload;
import org.sonatype.nexus.repository.view.payloads.TempBlob;

/**
 * Docker content: finds and stores the assets and tag components of a docker repository.
 */
@Facet.Exposed
public interface DockerContentFacet
    extends ContentFacet
{
  boolean canUpdateLatest();

  Optional<FluentAsset> findAsset(String path);

  Optional<FluentComponent> findComponentByNameAndTag(String name, String tag);

  Iterable<FluentComponent> findComponentsByName(String name);

  Optional<Content> get(String path);

  /**
   * The asset parameter is declared nullable, so a caller can pass the result of a lookup straight
   * in without checking it first.
   */
  Optional<Content> download(@Nullable FluentAsset fluentAsset);

  Iterable<FluentAsset> findAssets(String filter, Map<String, Object> filterParams);

  /**
   * The token parameter is nullable, so a first call can be made without one.
   */
  Continuation<FluentAsset> findAssets(
      String filter,
      Map<String, Object> filterParams,
      @Nullable String continuationToken);

  Content putHardLinkedBlob(String path, Payload content, AssetKind assetKind, Map<String, Object> attributes);

  Content putHardLinkedBlob(
      String path,
      TempBlob blob,
      Payload content,
      AssetKind assetKind,
      Map<String, Object> attributes);

  Content putHardLinkedBlob(
      String path,
      Blob blob,
      Map<HashAlgorithm, HashCode> checksums,
      Payload content,
      AssetKind assetKind);

  /**
   * Unlike the other overloads, this one takes no path, only the file and the digest, and it
   * declares an IOException for reading the file.
   */
  Content putHardLinkedBlob(File blobLocation, DockerDigest digest, Payload content, AssetKind assetKind)
      throws IOException;

  Content putTag(
      String name,
      String tag,
      Payload payload,
      Map<String, Object> assetAttributes,
      Map<String, Object> componentAttributes);

  Content putManifestByTag(String name, String tag, DockerDigest digest, Payload content);

  Content putManifestByDigest(String name, DockerDigest digest, Payload content);

  Content putBlob(DockerDigest digest, Payload content, AssetKind assetKind, Map<String, Object> attributes);

  void putAncestry(String name, String layerId, List<String> ancestry);

  /**
   * Declared to answer null, not an empty Optional, when nothing is found.
   */
  @Nullable
  FluentAsset findAssetByContentDigest(DockerDigest digest);

  Iterable<FluentAsset> findV1ChildAssets(String parentLayerId);

  /**
   * The proxy facet treats a null answer and an empty list the same way: it then fetches the blob
   * from the remote itself.
   */
  @Nullable
  List<String> getForeignLayerUrls(String digest) throws JsonProcessingException;

  Continuation<FluentComponent> getV1ComponentsBeforeOffset(
      OffsetDateTime offsetTime,
      @Nullable String continuationToken);

  /**
   * The proxy facet calls this for each manifest layer that has urls, before it stores the
   * manifest, so a later blob request can find those urls.
   */
  void updateForeignLayerUrls(String digest, List<String> urls) throws JsonProcessingException;
}
