/*
 * Sorts Docker v2 blob names using one manifest token parser and three fixed strings given at
 * construction. Manifest names are split into two groups by whether the captured tag contains a
 * colon. Every name that parseManifest accepts is also accepted by parseManifestTag, so callers
 * must try parseManifest first.
 */
package com.telralix.nexus.blobstore.restore.internal;

import java.util.Map;

import org.sonatype.goodies.common.ComponentSupport;
import org.sonatype.nexus.repository.view.matchers.token.TokenParser;

/**
 * Support for restoring Docker v2 metadata (tags, manifests, etc) from blobs. The v2 path structure is
 * hardcoded here.
 */
public class DockerV2RestoreSupport
    extends ComponentSupport
{
  private TokenParser manifestTokenParser;

  private String catalogName;

  private String blobsPrefix;

  private String tagListPrefix;

  public DockerV2RestoreSupport(final TokenParser manifestTokenParser,
                                final String catalogName,
                                final String blobsPrefix,
                                final String tagListPrefix) {
    this.manifestTokenParser = manifestTokenParser;
    this.catalogName = catalogName;
    this.blobsPrefix = blobsPrefix;
    this.tagListPrefix = tagListPrefix;
  }

  protected Map<String, String> parseManifest(final String blobName) {
    Map<String, String> parsedManifest = manifestTokenParser.parse(blobName);
    // A tag token holding a colon, as a digest reference of the form algorithm:hex does, marks a
    // manifest stored by digest. Plain tags fall through to null.
    if (parsedManifest != null && parsedManifest.containsKey("name") && parsedManifest.containsKey("tag")
        && parsedManifest.get("tag").contains(":")) {
      return parsedManifest;
    }
    else {
      return null;
    }
  }

  /**
   * Applies no colon filter, so this returns every manifest path, including digest ones.
   */
  protected Map<String, String> parseManifestTag(final String blobName) {
    return manifestTokenParser.parse(blobName);
  }

  protected boolean isTagList(final String blobName) {
    // Both tests must pass; with prefix "/v2", "/v2/library/app/tags/list" matches, while
    // "/v2/app/tags" does not.
    return blobName.startsWith(tagListPrefix) && blobName.endsWith("/tags/list");
  }

  protected boolean isCatalog(final String blobName) {
    // This is an exact match, not a prefix test; a null blobName gives false here.
    return catalogName.equals(blobName);
  }

  protected boolean isBlob(final String blobName) {
    return blobName.startsWith(blobsPrefix);
  }
}
