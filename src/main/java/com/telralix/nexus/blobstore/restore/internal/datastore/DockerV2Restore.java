/*
 * Handles Docker v2 restores under the name "v2". It hands the manifest template and fixed path
 * strings to its support parent and maps each blob name to one facet call. Checks run in order:
 * shared blobs first, then digest manifests, tag manifests, the catalog and tag lists.
 */
package com.telralix.nexus.blobstore.restore.internal.datastore;

import com.telralix.nexus.blobstore.restore.internal.DockerV2RestoreSupport;

import java.util.Map;

import javax.inject.Named;
import javax.inject.Singleton;

import org.sonatype.nexus.blobstore.api.Blob;
import org.sonatype.nexus.repository.docker.datastore.restore.DockerRestoreFacet;
import org.sonatype.nexus.repository.view.matchers.token.TokenParser;

/**
 * Restores Docker v2 metadata (tags, manifests, etc) from blobs. The v2 path structure is hardcoded here.
 */
@Singleton
@Named(DockerV2Restore.NAME)
public class DockerV2Restore
    extends DockerV2RestoreSupport
    implements DockerRestore
{
  static final String NAME = "v2";

  private static final String BLOBS_PREFIX = "/v2/-/blobs/";

  private static final String CATALOG_NAME = "/v2/_catalog";

  /**
   * {name:.+} spans slashes, so "/v2/library/app/manifests/latest" gives name "library/app" and
   * tag "latest".
   */
  private static final TokenParser manifestTokenParser =
      new TokenParser("/v2/{name:.+}/manifests/{tag}");

  /**
   * This prefix is only "/v2", so isTagList relies mainly on the "/tags/list" suffix.
   */
  private static final String TAG_LIST_PREFIX = "/v2";

  public DockerV2Restore() {
    super(manifestTokenParser, CATALOG_NAME, BLOBS_PREFIX, TAG_LIST_PREFIX);
  }

  @Override
  public void doRestore(final Blob blob, final DockerRestoreFacet facet, final String blobName) {
    if (isBlob(blobName)) {
      facet.restoreV2Blob(blobName, blob);
    }
    else {
      Map<String, String> token;
      // This must come before parseManifestTag, which also accepts colon tags; reversing the order
      // would send digest manifests to restoreV2Tag.
      if ((token = parseManifest(blobName)) != null) {
        facet.restoreV2Manifest(blobName, blob, token.get("name"));
      }
      else if((token = parseManifestTag(blobName)) != null) {
        facet.restoreV2Tag(blob, token.get("name"), token.get("tag"));
      }
      else if (isCatalog(blobName)) {
        facet.restoreV2Catalog(blobName, blob);
      }
      else if (isTagList(blobName)) {
        facet.restoreV2TagsList(blobName, blob);
      }
      else {
        log.warn("Unable to determine the asset type for restore {}", blobName);
      }
    }
  }

  @Override
  public boolean requiresComponent(String blobName) {
    // parseManifestTag accepts every manifest path, so manifests by digest and by tag both require
    // a component.
    return parseManifestTag(blobName) != null;
  }
}
