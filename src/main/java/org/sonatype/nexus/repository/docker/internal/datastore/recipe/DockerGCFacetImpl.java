package org.sonatype.nexus.repository.docker.internal.datastore.recipe;

import com.fasterxml.jackson.core.type.TypeReference;
import com.google.common.annotations.VisibleForTesting;
import com.google.common.collect.Streams;

import java.io.IOException;
import java.io.InputStream;
import java.time.OffsetDateTime;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.ListIterator;
import java.util.Optional;
import java.util.Set;

import javax.annotation.Nullable;
import javax.inject.Inject;

import org.sonatype.nexus.blobstore.api.BlobStoreManager;
import org.sonatype.nexus.common.entity.Continuation;
import org.sonatype.nexus.common.stateguard.Guarded;
import org.sonatype.nexus.repository.FacetSupport;
import org.sonatype.nexus.repository.InvalidContentException;
import org.sonatype.nexus.repository.Repository;
import org.sonatype.nexus.repository.content.AssetBlob;
import org.sonatype.nexus.repository.content.fluent.FluentAsset;
import org.sonatype.nexus.repository.content.fluent.FluentComponent;
import org.sonatype.nexus.repository.docker.DockerGCFacet;
import org.sonatype.nexus.repository.docker.internal.AssetKind;
import org.sonatype.nexus.repository.docker.internal.DockerDigest;
import org.sonatype.nexus.repository.docker.internal.DockerFacetUtils;
import org.sonatype.nexus.repository.docker.internal.DockerHostedFacet;
import org.sonatype.nexus.repository.docker.internal.MediaType;
import org.sonatype.nexus.repository.docker.internal.V2Exception;
import org.sonatype.nexus.repository.docker.internal.V2Manifest;
import org.sonatype.nexus.repository.docker.internal.V2ManifestUtil;
import org.sonatype.nexus.repository.docker.internal.datastore.DockerContentFacet;
import org.sonatype.nexus.repository.manager.RepositoryManager;
import org.sonatype.nexus.repository.view.Content;

import static com.google.common.base.Preconditions.checkNotNull;
import static java.lang.String.format;
import static java.util.Objects.requireNonNull;
import static java.util.stream.Collectors.toList;
import static org.sonatype.nexus.repository.FacetSupport.State.STARTED;
import static org.sonatype.nexus.scheduling.CancelableHelper.checkCancellation;

/**
 * Datastore implementation of Docker Garbage Collection.
 */
@SuppressWarnings("unchecked")
public class DockerGCFacetImpl extends FacetSupport implements DockerGCFacet {

  private static final String KIND = "kind";

  private static final String LAST_UPDATED = "last_updated";

  private static final String INVALID_ASSET = "Invalid asset: ";

  private final V2ManifestUtil v2ManifestUtil;

  private final RepositoryManager repositoryManager;

  private final BlobStoreManager blobStoreManager;

  @Inject
  public DockerGCFacetImpl(
      final V2ManifestUtil v2ManifestUtil,
      final RepositoryManager repositoryManager,
      final BlobStoreManager blobStoreManager)
  {
    this.v2ManifestUtil = checkNotNull(v2ManifestUtil);
    this.repositoryManager = checkNotNull(repositoryManager);
    this.blobStoreManager = checkNotNull(blobStoreManager);
  }

  /**
   * Checks if the given repository is a Docker repository.
   *
   * @param repository The repository to check.
   * @return {@code true} if the repository is a Docker repository, {@code false} otherwise.
   */
  private static boolean isDockerRepository(final Repository repository) {
    return repository.getFormat().getValue().equals("docker");
  }

  /**
   * Starts the Garbage Collection on the facet's repository.
   *
   * @param deployOffsetHours Number of hours before now; only content older than this is considered for deletion.
   * @param onlyUnusedBySameRepo when {@code false} blobs will also be verified if unused by other repositories of the
   *     same instance before being deleted.
   */
  @Override
  @Guarded(by = STARTED)
  public void deleteUnusedManifestsAndImages(final int deployOffsetHours, final boolean onlyUnusedBySameRepo) {
    Repository repository = getRepository();
    log.info("Garbage collection starting on repository: {}", repository);

    // Storage is treated as unavailable whenever the configuration lacks storage attributes or the
    // named blob store is not found; both surface here as a NullPointerException.
    boolean isStorageAvailable = false;
    try {
      String blobStoreName = (String) requireNonNull(repository.getConfiguration().getAttributes())
          .get("storage").get("blobStoreName");
      isStorageAvailable = requireNonNull(blobStoreManager.get(blobStoreName)).isStorageAvailable();
    } catch (NullPointerException ignore) {
      // going to consider the store as not available
    }

    // Collection is skipped entirely when the blob store cannot be reached, so nothing is deleted
    // from metadata alone.
    if (!isStorageAvailable) {
      log.error("Garbage collection skipped for repository: {} (its Blob Store is unavailable)", repository);
      return;
    }

    try {
      processRepository(repository, deployOffsetHours, onlyUnusedBySameRepo);
      log.info("Garbage collection completed on repository: {}", repository);
    }
    catch (IOException e) {
      // IOException is rethrown unchecked because the interface method declares no checked
      // exceptions.
      throw new RuntimeException(e);
    }
  }

  public void processRepository(final Repository repository, final int deployOffsetHours,
      final boolean onlyUnusedBySameRepo) throws IOException {
    // The cutoff is fixed once so V1 and V2 passes use the same instant; an offset of zero means
    // anything older than now qualifies.
    OffsetDateTime offsetTime = OffsetDateTime.now().minusHours(deployOffsetHours);
    handleV1Assets(repository, offsetTime);
    handleV2Assets(repository, offsetTime, onlyUnusedBySameRepo);
  }

  /**
   * Identify unused V1 assets in a Docker repository based on a deployment offset time and delete them, keeping
   * any layers that are still referenced by a component's layer ancestry.
   *
   * @param repository The Docker repository to scan for all V1 components.
   * @param offsetTime The Date to use as a cutoff date when searching for assets to delete.
   *
   * @throws IOException If any error occurs during the deletion of assets.
   */
  @VisibleForTesting
  public void handleV1Assets(final Repository repository, final OffsetDateTime offsetTime)
      throws IOException
  {
    checkCancellation();

    DockerContentFacet dockerContentFacet = repository.facet(DockerContentFacet.class);

    // Every V1 component counts, whatever its age, so a recent tag keeps the older layers it uses.
    OffsetDateTime now = OffsetDateTime.now();
    Continuation<FluentComponent> v1Components =
        dockerContentFacet.getV1ComponentsBeforeOffset(now, null);

    // The used set is collected over all batches of V1 components before anything is deleted.
    Set<String> usedLayerIds = new HashSet<>();
    while (!v1Components.isEmpty()) {
      // step through the selected components and collect all layerIds they still use
      for (FluentComponent v1Component : v1Components) {
        checkCancellation();

        // use the stored layer ancestry when present
        List<String> ancestryLayerIds = (List<String>) v1Component.attributes().child("docker").get("layerAncestry");

        // Stored ancestry is preferred; otherwise it is derived from the layerId, and a component
        // with neither protects no layers.
        if (ancestryLayerIds == null) {
          // no stored ancestry; look it up from the component's layerId
          String layerId = (String) v1Component.attributes("docker").get("layerId");
          if (layerId != null) {
            DockerHostedFacet dockerHostedFacet = repository.facet(DockerHostedFacet.class);
            try (InputStream in = dockerHostedFacet.getLayerAncestry(layerId).openInputStream()) {
              ancestryLayerIds = DockerFacetUtils.mapper.readValue(in, new TypeReference<List<String>>() { });
            }
          }
        }

        if (ancestryLayerIds != null) {
          usedLayerIds.addAll(ancestryLayerIds);
        }
      }
      // move on to the next batch of components
      v1Components = dockerContentFacet.getV1ComponentsBeforeOffset(now, v1Components.nextContinuationToken());
    }

    checkCancellation();
    // now search for V1 meta-data and content that:
    // - was last updated before the offset date param
    // - is not among the used layer ids collected above

    final String where = format(
        "(%s = '%s' OR %s = '%s') AND %s < '%s'", KIND, AssetKind.LAYER_CONTENT.name(), KIND, AssetKind.LAYER_METADATA.name(),
        LAST_UPDATED, offsetTime.toString());
    Continuation<FluentAsset> v1Assets = dockerContentFacet.findAssets(where, new HashMap<>(), null);
    while (!v1Assets.isEmpty()) {
      for (FluentAsset v1asset : v1Assets) {
        checkCancellation();
        // An asset without a layerId attribute makes this call fail and stops the pass.
        if (!usedLayerIds.contains(v1asset.attributes("docker").get("layerId").toString())) {
          log.debug("Found layer to delete {}", v1asset);
          v1asset.delete();
        }
      }
      v1Assets = dockerContentFacet.findAssets(where, new HashMap<>(), v1Assets.nextContinuationToken());
    }
  }

  /**
   * Identify unused V2 assets in a Docker repository based on a deployment offset time, delete them.
   *
   * @param repository The Docker repository to scan for assets.
   * @param offsetTime The Date to use as a cutoff date when searching for assets to delete.
   */
  @VisibleForTesting
  public void handleV2Assets(final Repository repository, final OffsetDateTime offsetTime, final boolean onlyUnusedBySameRepo) {
    checkCancellation();

    DockerContentFacet dockerContentFacet = repository.facet(DockerContentFacet.class);
    Set<String> taggedManifestDigests = new HashSet<>();
    Set<FluentAsset> digestManifests = new HashSet<>();
    Set<String> usedLayerDigests = new HashSet<>();

    // Both collected sets must be complete before anything is deleted; deleting manifests first
    // and then collecting would let layers look unused.
    fetchDataForRepository(repository, usedLayerDigests, taggedManifestDigests, digestManifests);
    deleteDigestManifests(offsetTime, taggedManifestDigests, digestManifests, usedLayerDigests);

    checkCancellation();

    // Layer blobs are judged against usedLayerDigests gathered from tagged manifests, manifest lists
    // and the digest manifests that deleteDigestManifests kept, so layers used only by a digest
    // manifest deleted in this run go in this run too.
    List<FluentAsset> unusedAssetsToDelete = findUnusedAssets(offsetTime, dockerContentFacet, usedLayerDigests);
    log.debug("Found {} v2 assets to delete on {} without checking other Docker repos", unusedAssetsToDelete.size(), repository.getName());

    if (!onlyUnusedBySameRepo) {
      discardUnusedAssetsToDeleteWithReferencesInOtherRepositories(repository, unusedAssetsToDelete);
    }
    log.debug("Found {} v2 assets to delete on {} after checking other Docker repos", unusedAssetsToDelete.size(), repository.getName());

    // Deletion happens only after the list is final, so a cross-repository check failing midway
    // deletes no blobs.
    unusedAssetsToDelete.forEach(FluentAsset::delete);
  }

  private void deleteDigestManifests(
      final OffsetDateTime offsetTime,
      final Set<String> taggedManifestDigests,
      final Set<FluentAsset> digestManifests,
      final Set<String> usedLayerDigests)
  {
    for (FluentAsset manifest : digestManifests) {
      checkCancellation();
      // A manifest's age is taken from its blob's creation time when a blob exists, falling back
      // to the asset's last-updated time; a manifest newer than the cutoff is never deleted even
      // if untagged.
      OffsetDateTime lastUpdated = manifest.blob().map(AssetBlob::blobCreated)
          .orElse(manifest.lastUpdated());

      String digest = Optional.ofNullable(manifest.attributes("docker").get("content_digest"))
          .map(Object::toString)
          .orElseThrow(() -> {
            log.error("Can't delete asset due to absent content_digest attribute {}", manifest);
            return new InvalidContentException(INVALID_ASSET + manifest);
          });

      // A digest manifest survives if any tagged manifest or any manifest list in this repository
      // names its digest, so deletion must run only after fetchDataForRepository has filled
      // taggedManifestDigests.
      if (lastUpdated.isBefore(offsetTime) && !taggedManifestDigests.contains(digest)) {
        log.debug("Found manifest to delete {}", manifest);
        manifest.delete();
      }
      else {
        fetchDataForManifest(usedLayerDigests, null, manifest);
      }
    }
  }

  private List<FluentAsset> findUnusedAssets(
      final OffsetDateTime offsetTime,
      final DockerContentFacet dockerContentFacet,
      final Set<String> usedLayerDigests)
  {
    List<FluentAsset> unusedAssetsToDelete = new ArrayList<>();

    final String where = format(
        "%s = '%s' AND %s < '%s'", KIND, AssetKind.BLOB.name(), LAST_UPDATED, offsetTime.toString());
    Continuation<FluentAsset> assets = dockerContentFacet.findAssets(where, new HashMap<>(), null);
    while (!assets.isEmpty()) {
      for (FluentAsset asset : assets) {
        checkCancellation();

        // Additional logging for assets with no attributes allowing troubleshooting of eventual causes
        if (asset.attributes() != null && (asset.attributes().isEmpty() || asset.attributes("docker").isEmpty())) {
           log.error("No attributes found for asset: {}", asset);
        }

        String digest = Optional.ofNullable(asset.attributes("docker").get("content_digest"))
            .map(Object::toString)
            .orElseThrow(() -> {
              log.error("Can't delete unused asset due to absent content_digest attribute {}", asset);
              return new InvalidContentException(INVALID_ASSET + asset);
            });

        if (!usedLayerDigests.contains(digest)) {
          log.debug("Found possible asset to delete {}", asset);
          unusedAssetsToDelete.add(asset);
        }
      }
      assets = dockerContentFacet.findAssets(where, new HashMap<>(), assets.nextContinuationToken());
    }

    return unusedAssetsToDelete;
  }

  private void fetchDataForRepository(
      final Repository repository,
      final Set<String> usedLayerDigests,
      final Set<String> taggedManifestDigests,
      final Set<FluentAsset> digestManifests)
  {
    DockerContentFacet dockerContentFacet = repository.facet(DockerContentFacet.class);

    final String where = format("%s = '%s'", KIND, AssetKind.MANIFEST.name());

    Continuation<FluentAsset> manifestAssets = dockerContentFacet.findAssets(where, new HashMap<>(), null);
    while (!manifestAssets.isEmpty()) {
      for (FluentAsset manifestAsset : manifestAssets) {
        checkCancellation();
        // Digest manifests are set aside rather than read, so their layers are not counted as used
        // here; tagged manifests and manifest lists supply the layer digests. When the sets are
        // null (scanning another repository), every manifest is read for references.
        if (digestManifests != null && isDigestManifest(manifestAsset.path())) {
          digestManifests.add(manifestAsset);
          continue;
        }
        if (taggedManifestDigests != null) {
          Optional.ofNullable(manifestAsset.attributes("docker").get("content_digest"))
              .map(Object::toString)
              .ifPresent(taggedManifestDigests::add);
        }

        fetchDataForManifest(usedLayerDigests, taggedManifestDigests, manifestAsset);
      }
      manifestAssets = dockerContentFacet.findAssets(where, new HashMap<>(), manifestAssets.nextContinuationToken());
    }
  }

  private void fetchDataForManifest(
      final Set<String> usedLayerDigests,
      final Set<String> taggedManifestDigests,
      final FluentAsset manifestAsset)
  {
    try (Content content = manifestAsset.download()) {
      V2Manifest manifest = v2ManifestUtil.readManifest(content::openInputStream, manifestAsset.path(),
          manifestAsset.kind());
      String mediaType = getMediaType(manifest);
      // A manifest with no mediaType is treated as an image index, so its listed manifests are
      // looked up too; an empty list then adds nothing.
      if (isImageIndexMediaType(mediaType)) {
        handleManifestList(manifestAsset, manifest, usedLayerDigests, taggedManifestDigests);
      }

      for (DockerDigest d : manifest.referencedDigests()) {
        usedLayerDigests.add(d.toString());
      }
    } catch (IOException | V2Exception.ManifestInvalid e) {
      // not failing GC task if there is an invalid Manifest
      log.warn("Unable to read V2 Manifest for asset {}, {}", manifestAsset, e.getMessage(), log.isDebugEnabled() ? e : null);
    }
  }

  @VisibleForTesting
  public boolean isImageIndexMediaType(final @Nullable String mediaType) {
    // A null media type counts as an index match.
    return mediaType == null || MediaType.IMAGE_INDEX.matches(mediaType);
  }

  /**
   * Discards those assets which are pointed at by manifests belonging to other repositories so that they are
   * not deleted by GC in the given repository.
   */
  private void discardUnusedAssetsToDeleteWithReferencesInOtherRepositories(
      final Repository repository,
      final List<FluentAsset> unusedAssetsToDelete)
  {
    Set<String> digestsReferencedInOtherRepos = new HashSet<>();

    List<Repository> repos = Streams.stream(repositoryManager.browse())
        .filter(DockerGCFacetImpl::isDockerRepository)
        .collect(toList());

    for (Repository otherRepo : repos) {
      // Group repositories are skipped and the repository being collected is matched by name, so
      // only other member repositories can keep a blob alive.
      if (!otherRepo.getName().equals(repository.getName()) && !otherRepo.getType().getValue().equals("group")) {
        log.debug("Checking {} for references to {}", otherRepo.getName(), repository.getName());
        // The set is reused for each other repository; an asset is removed from the delete list as
        // soon as any one repository references its digest.
        digestsReferencedInOtherRepos.clear();
        // Passing null for both manifest sets makes fetchDataForRepository only collect referenced
        // digests.
        fetchDataForRepository(otherRepo, digestsReferencedInOtherRepos, null, null);
        ListIterator<FluentAsset> it = unusedAssetsToDelete.listIterator();
        while (it.hasNext()) {
          checkCancellation();
          FluentAsset asset = it.next();
          String digest = Optional.ofNullable(asset.attributes("docker").get("content_digest"))
              .map(Object::toString)
              .orElseThrow(() -> {
                log.error("Can't discard unused asset due to absent content_digest attribute {}", asset);
                return new InvalidContentException(INVALID_ASSET + asset);
              });
          if (digestsReferencedInOtherRepos.contains(digest)) {
            log.debug("Found asset referenced in another repository {}", asset);
            // Removing through the iterator keeps the list walk valid while shrinking it.
            it.remove();
          }
        }
      }
    }
  }

  private String getMediaType(final V2Manifest manifest)
  {
    Object mediaType = manifest.getManifest().get("mediaType");
    return mediaType != null ? mediaType.toString() : null;
  }

  private boolean isDigestManifest(final String path) {
    // Paths addressed by a sha256 digest rather than a tag are treated as digest manifests.
    return path.contains("manifests/sha256:");
  }

  /**
   * Consider a manifest list. Add the digests of all manifests in the list to the tagged manifest digests to
   * preserve and find and add any layers to the complete layer digest list.
   *
   * @param asset The asset for the current manifest list.
   * @param manifest The fully deserialised manifest list.
   * @param usedLayerDigests The usedLayerDigests to add layers to.
   * @param taggedManifestDigests The taggedManifestDigests to add the listed manifest digests to.
   */
  private void handleManifestList(
      final FluentAsset asset,
      final V2Manifest manifest,
      final Set<String> usedLayerDigests,
      final Set<String> taggedManifestDigests)
  {
    List<DockerDigest> listedManifests = manifest.getListedManifests();
    for (DockerDigest listedManifest : listedManifests) {
      String listedManifestName = getListedManifestName(asset, listedManifest);
      // The facet comes from this facet's own repository, not from the asset's; when called while
      // scanning another repository, listed manifests are still looked up here.
      DockerContentFacet dockerContentFacet = getRepository().facet(DockerContentFacet.class);
      Optional<FluentAsset> manifestAsset = dockerContentFacet.findAsset(listedManifestName);
      if (!manifestAsset.isPresent()) {
        log.debug("Cannot find manifest with name: {}", listedManifestName);
      } else {
        try (Content content = manifestAsset.get().download()) {
          V2Manifest v2Manifest = v2ManifestUtil
              .readManifest(content::openInputStream, asset.path(), asset.kind());
          usedLayerDigests.addAll(v2Manifest.referencedDigests().stream()
              .map(DockerDigest::toString)
              .collect(toList()));
        } catch (IOException | V2Exception.ManifestInvalid e) {
          // A listed manifest that cannot be read is skipped, but its digest is still added to
          // taggedManifestDigests below.
          log.error("Failed to deserialize manifest with name: {}, skipping...", listedManifestName, e);
        }
      }

      if (taggedManifestDigests != null) {
        // add digests for all listed manifests so that only unused manifests will be deleted with
        // digest
        taggedManifestDigests.addAll(listedManifests.stream()
            .map(DockerDigest::toString)
            .collect(toList()));
      }
    }
  }

  private String getListedManifestName(
      final FluentAsset manifestListAsset,
      final DockerDigest listedManifest)
  {
    // Takes the list's path up to and including the last slash and appends the listed digest, e.g.
    // "v2/app/manifests/latest" with digest "sha256:ab" gives "v2/app/manifests/sha256:ab".
    return manifestListAsset.path().substring(0, manifestListAsset.path().lastIndexOf("/") + 1) + listedManifest.toString();
  }
}
