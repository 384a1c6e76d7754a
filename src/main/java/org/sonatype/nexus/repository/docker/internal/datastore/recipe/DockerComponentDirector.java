/*
 * Steers how Docker components are moved between repositories: it denies the move for layer
 * components and, before a move, copies the whole tree of assets a manifest needs into the
 * destination. The copy is a breadth-first walk that starts at the component's manifest, found by
 * its digest. Each manifest is parsed to get either its listed child manifests or its referenced
 * blobs. Every visited asset, manifests and blobs alike, is written to the destination unless an
 * asset with that path already exists there. It also widens redeploy rules so "latest" can be
 * replaced when the repository's Docker facet allows it.
 */
package org.sonatype.nexus.repository.docker.internal.datastore.recipe;

import com.google.common.base.Preconditions;
import com.telralix.nexus.repository.group.deploy.GroupWriteFacet;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;
import java.util.Objects;
import java.util.Optional;
import java.util.Queue;
import java.util.stream.StreamSupport;

import javax.inject.Inject;
import javax.inject.Named;
import javax.inject.Singleton;

import org.sonatype.nexus.repository.Repository;
import org.sonatype.nexus.repository.content.Asset;
import org.sonatype.nexus.repository.content.Component;
import org.sonatype.nexus.repository.content.director.ContentDirector;
import org.sonatype.nexus.repository.content.error.MissingAssetException;
import org.sonatype.nexus.repository.content.fluent.FluentAsset;
import org.sonatype.nexus.repository.content.fluent.FluentComponent;
import org.sonatype.nexus.repository.docker.internal.DockerFacetUtils;
import org.sonatype.nexus.repository.docker.internal.V2Manifest;
import org.sonatype.nexus.repository.docker.internal.V2ManifestUtil;
import org.sonatype.nexus.repository.docker.internal.datastore.DockerContentFacet;
import org.sonatype.nexus.repository.manager.RepositoryManager;
import org.sonatype.nexus.repository.view.Content;
import org.sonatype.nexus.repository.view.payloads.TempBlob;

@Named("docker")
@Singleton
public class DockerComponentDirector
    implements ContentDirector
{

  private final V2ManifestUtil v2ManifestUtil;

  private final RepositoryManager repositoryManager;

  @Inject
  public DockerComponentDirector(final V2ManifestUtil v2ManifestUtil,
                                 final RepositoryManager repositoryManager)
  {
    this.v2ManifestUtil = Preconditions.checkNotNull(v2ManifestUtil);
    this.repositoryManager = Preconditions.checkNotNull(repositoryManager);
  }

  @Override
  public boolean allowMoveTo(final Repository destination) {
    return true;
  }

  @Override
  public boolean allowMoveTo(final FluentComponent component, final Repository destination) {
    // Components whose "docker" attributes hold a "layerId" entry may not be moved; every other
    // component may.
    return !component.attributes().child("docker").contains("layerId");
  }

  @Override
  public boolean allowMoveFrom(final Repository source) {
    return true;
  }

  @Override
  public Component beforeMove(final Component component, final List<? extends Asset> assets, final Repository source,
                              final Repository destination)
  {
    // Breadth-first order means a parent manifest is copied before its children. Blobs are never
    // parsed, so they end the walk.
    Queue<FluentAsset> queue = new LinkedList<>();
    queue.add(componentAssetByDigest(component, assets, source));

    while (!queue.isEmpty()) {
      FluentAsset asset = queue.remove();
      if ("MANIFEST".equals(asset.kind())) {
        V2Manifest manifest = parseManifest(asset, source);
        queue.addAll(manifestChildrenAssets(manifest, component, source));
      }
      // Runs for every dequeued asset, whatever its kind, after any children have been queued.
      maybeCopyAsset(asset, destination);
    }
    return component;
  }

  // additionally allows redeploying "latest" when the repository permits updating it
  @Override
  public boolean redeployAllowed(final Repository repository, final Component component) {
    // The && binds tighter than ||, so the "latest" exception applies only when the version is
    // "latest" and updating latest is permitted.
    return ContentDirector.super.redeployAllowed(repository, component) ||
        "latest".equalsIgnoreCase(component.version()) &&
            repository.facet(DockerContentFacet.class).canUpdateLatest();
  }

  private FluentAsset componentAssetByDigest(final Component component,
                                             final List<? extends Asset> assets,
                                             final Repository source)
  {
    // Zero or several assets are rejected, so assets.get(0) below is always the component's only
    // asset.
    if (assets.size() != 1) {
      throw new IllegalStateException(String.format("Docker component must have exactly one asset; component: %s", component.name()));
    }

    Asset manifestAsset = assets.get(0);
    String manifestDigest = manifestAsset.attributes().child("docker").get("content_digest", String.class);
    if (manifestDigest == null) {
      throw new IllegalStateException(String.format("Docker component asset must reference the manifest digest; component: %s, asset: %s", component.name(), manifestAsset.path()));
    }
    // For component "library/alpine" with digest "sha256:abc", this gives
    // "/v2/library/alpine/manifests/sha256:abc", the manifest stored under its digest rather than
    // its tag path.
    String pathByDigest = String.format("/v2/%s/manifests/%s", component.name(), manifestDigest);
    DockerContentFacet sourceFacet = source.facet(DockerContentFacet.class);
    return sourceFacet.findAsset(pathByDigest)
        .orElseThrow(() -> new IllegalStateException(String.format("Missing asset: %s", pathByDigest)));
  }

  private V2Manifest parseManifest(final FluentAsset manifestAsset, final Repository source) {
    String assetPath = manifestAsset.path();
    DockerContentFacet sourceFacet = source.facet(DockerContentFacet.class);
    Optional<Content> content = sourceFacet.get(assetPath);
    // try-with-resources closes the input stream and then the content, and does so even when
    // parsing throws.
    try (Content manifestContent = content
        .orElseThrow(() -> new IllegalStateException(String.format("Failed to read manifest: %s", assetPath)));
         InputStream inputStream = manifestContent.openInputStream();)
    {
      // The supplier hands back the same stream that is already open, so it can be read only once.
      return v2ManifestUtil.readManifest(() -> inputStream, "manifest", manifestContent.getContentType());
    }
    catch (IOException e) {
      throw new IllegalStateException(String.format("Failed to read manifest: %s", manifestAsset.path()), e);
    }
  }

  private List<FluentAsset> manifestChildrenAssets(final V2Manifest manifest, final Component component,
                                                   final Repository source)
  {
    DockerContentFacet sourceFacet = source.facet(DockerContentFacet.class);
    List<FluentAsset> children = new ArrayList<>();
    this.childrenPaths(manifest, component)
        .forEach(path -> {
          FluentAsset asset = sourceFacet.findAsset(path)
              .orElseThrow(() -> new MissingAssetException(path, "docker", isWritableMember(source), source.getName(),
                  component.name()));
          children.add(asset);
        });
    return children;
  }

  private boolean isWritableMember(final Repository source) {
    // Scans every repository for a group-write facet and checks whether that facet's writable
    // member has the source's name; it stops at the first match.
    return StreamSupport.stream(repositoryManager.browse().spliterator(), false)
        .map(repo -> repo.optionalFacet(GroupWriteFacet.class))
        .filter(Optional::isPresent)
        .map(Optional::get)
        .map(GroupWriteFacet::getWritableMember)
        .filter(Objects::nonNull)
        .anyMatch(writableMember -> writableMember.getName().equals(source.getName()));
  }

  private void maybeCopyAsset(final FluentAsset asset, final Repository destination) {
    DockerContentFacet destinationFacet = destination.facet(DockerContentFacet.class);
    // The blob is ingested before the existence check; when the asset already exists there, the
    // temporary blob is dropped again below.
    TempBlob blob = destinationFacet.blobs().ingest(asset.download(), DockerFacetUtils.HASH_ALGORITHMS);
    Optional<FluentAsset> destinationAsset = destinationFacet.findAsset(asset.path());
    if (!destinationAsset.isPresent()) {
      destinationFacet.assets()
          .path(asset.path())
          .kind(asset.kind())
          .blob(blob)
          .save()
          .withAttribute("docker", asset.attributes().child("docker").backing());
    }
    // The temporary blob is closed whether or not a new asset was saved.
    blob.close();
  }

  /**
   * Returns the asset paths of the manifest's listed manifests, or of its referenced blobs if it lists none
   */
  private List<String> childrenPaths(final V2Manifest manifest, final Component component) {
    // A manifest list naming two digests gives two manifest paths under the component name. A
    // plain image manifest lists none, so its config and layer digests map to the shared
    // "/v2/-/blobs/" path.
    List<String> childrenNames = new ArrayList<>();

    manifest.getListedManifests().forEach(digest -> {
      childrenNames.add(String.format("/v2/%s/manifests/%s", component.name(), digest));
    });

    if (manifest.getListedManifests().isEmpty()) {
      manifest.referencedDigests().forEach(digest -> {
        childrenNames.add(String.format("/v2/-/blobs/%s", digest));
      });
    }

    return childrenNames;
  }
}
