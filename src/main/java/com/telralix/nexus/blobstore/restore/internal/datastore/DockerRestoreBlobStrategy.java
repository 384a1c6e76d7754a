/*
 * Restores Docker assets from blobs by reading a version segment from the blob path. That key
 * picks a DockerRestore bean from a map injected by name. Each path-based hook works the same way:
 * getAssetPath adds a leading slash if needed, then extractDockerVersionFromPath pulls out "v1" or
 * "v2". Restoring only goes ahead when the repository has a DockerRestoreFacet and both versions
 * are registered. after() runs the repair component on the repository unless asset updates are
 * turned off.
 */
package com.telralix.nexus.blobstore.restore.internal.datastore;

import com.google.common.annotations.VisibleForTesting;
import com.google.common.base.Preconditions;

import java.util.Map;
import java.util.Optional;
import java.util.Properties;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.annotation.Nonnull;
import javax.inject.Inject;
import javax.inject.Named;
import javax.inject.Singleton;

import org.sonatype.nexus.blobstore.api.Blob;
import org.sonatype.nexus.blobstore.api.BlobStore;
import org.sonatype.nexus.blobstore.restore.datastore.BaseRestoreBlobStrategy;
import org.sonatype.nexus.common.log.DryRunPrefix;
import org.sonatype.nexus.repository.Repository;
import org.sonatype.nexus.repository.docker.datastore.restore.DockerRepairComponent;
import org.sonatype.nexus.repository.docker.datastore.restore.DockerRestoreFacet;
import org.sonatype.nexus.repository.manager.RepositoryManager;

/**
 * Restores metadata for deleted Docker assets from the blob content.
 */
@Named("docker")
@Singleton
public class DockerRestoreBlobStrategy
    extends BaseRestoreBlobStrategy<DockerRestoreBlobData>
{
  /**
   * Optional leading slash, then "v" and digits, then a slash and anything; "/v2/_catalog" gives
   * "v2", while "/v2" with no trailing slash gives no match.
   */
  private final Pattern dockerVersionPattern = Pattern.compile("^\\/?(?<version>v\\d+)\\/.*");

  private final DockerRepairComponent dockerRepairComponent;

  private final RepositoryManager repositoryManager;

  private final Map<String, DockerRestore> restoreByVersion;

  @Inject
  protected DockerRestoreBlobStrategy(final RepositoryManager repositoryManager,
                                      final DryRunPrefix dryRunPrefix,
                                      final Map<String, DockerRestore> restoreByVersion,
                                      final DockerRepairComponent dockerRepairComponent)
  {
    super(dryRunPrefix);
    this.restoreByVersion = Preconditions.checkNotNull(restoreByVersion);
    this.dockerRepairComponent = Preconditions.checkNotNull(dockerRepairComponent);
    this.repositoryManager = repositoryManager;
  }

  @Override
  protected boolean canAttemptRestore(@Nonnull final DockerRestoreBlobData data) {
    Repository repository = data.getRepository();
    Optional<DockerRestoreFacet> dockerRestoreFacet = repository.optionalFacet(DockerRestoreFacet.class);
    if (!dockerRestoreFacet.isPresent()) {
      log.warn("Skipping as Docker Restore Facet not found on repository: {}", repository.getName());
      return false;
    }
    else if (!restoreByVersion.containsKey("v1") || !restoreByVersion.containsKey("v2")) {
      log.error("Docker restoration is missing");
      return false;
    }
    return true;
  }

  @Override
  protected void createAssetFromBlob(final Blob blob, final DockerRestoreBlobData data) {
    String path = getAssetPath(data);
    String version = extractDockerVersionFromPath(path);
    // A version with no registered restorer, such as "v3", is logged and the blob is skipped.
    if (restoreByVersion.containsKey(version)) {
      log.info("Restoring a {} generated asset/component: {}", version, path);
      restoreByVersion.get(version).restore(blob, data);
    }
    else {
      log.error("Unable to restore Docker version {}, blob name {}", version, path);
    }
  }

  @Override
  protected String getAssetPath(@Nonnull final DockerRestoreBlobData data) {
    String path = data.getBlobName();
    // The restorers' templates and prefixes all begin with "/", so "v2/-/blobs/x" becomes
    // "/v2/-/blobs/x" before matching.
    return path.startsWith("/") ? path : ("/" + path);
  }

  @Override
  protected DockerRestoreBlobData createRestoreData(final Properties properties, final Blob blob,
                                                    final BlobStore blobStore)
  {
    return new DockerRestoreBlobData(blob, properties, blobStore, repositoryManager);
  }

  @Override
  protected boolean isComponentRequired(final DockerRestoreBlobData data) {
    String path = getAssetPath(data);
    String dockerVersion = extractDockerVersionFromPath(path);
    // The containsKey check runs first, so get is never called for a version that is not
    // registered.
    return restoreByVersion.containsKey(dockerVersion) && restoreByVersion.get(dockerVersion).requiresComponent(path);
  }

  /**
   * When updateAssets is false, the repair step is skipped and only a log line is written.
   */
  public void after(final boolean updateAssets, final Repository repository) {
    if (updateAssets) {
      dockerRepairComponent.updateAssets(repository);
    }
    else {
      log.info("Updating assets disabled so not running repair of docker package metadata");
    }
  }

  @VisibleForTesting
  String extractDockerVersionFromPath(String path) {
    Matcher matcher = dockerVersionPattern.matcher(path);
    // matches() needs the whole path to fit the pattern; the trailing ".*" allows any remainder.
    if (matcher.matches()) {
      return matcher.group("version");
    }
    return null;
  }
}
