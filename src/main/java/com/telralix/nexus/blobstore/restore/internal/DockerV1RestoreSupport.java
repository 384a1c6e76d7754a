/*
 * Sorts Docker v1 blob names into asset kinds by matching them against four token parsers that
 * subclasses pass in, returning either the captured tokens or a yes/no answer. The three layer
 * methods share one parser and split its matches by the captured extension token: "ancestry",
 * "layer", or any other value. Each method returns null or false when its template does not match,
 * so callers can try them one after another.
 */
package com.telralix.nexus.blobstore.restore.internal;

import java.util.Map;

import org.sonatype.goodies.common.ComponentSupport;
import org.sonatype.nexus.repository.view.matchers.token.TokenParser;

/**
 * Support for restoring Docker v1 metadata (tags, layer metadata, etc) from blobs. The v1 path structure is
 * hardcoded here.
 */
public class DockerV1RestoreSupport
    extends ComponentSupport
{
  /**
   * Token key that the layer methods read to tell ancestry, layer content and other metadata
   * apart.
   */
  protected static final String EXTENSION = "extension";

  protected static final String ID = "id";

  private TokenParser tagParser;

  private TokenParser tagsParser;

  private TokenParser layerMetadataParser;

  private TokenParser imagesTokenParser;

  protected DockerV1RestoreSupport(final TokenParser tagParser,
                                   final TokenParser tagsParser,
                                   final TokenParser layerMetadataParser,
                                   final TokenParser imagesTokenParser) {
    this.tagParser = tagParser;
    this.tagsParser = tagsParser;
    this.layerMetadataParser = layerMetadataParser;
    this.imagesTokenParser = imagesTokenParser;
  }

  protected Map<String, String> parseTag(final String blobName) {
    return tagParser.parse(blobName);
  }

  protected boolean isTags(final String blobName) {
    return tagsParser.parse(blobName) != null;
  }

  protected Map<String, String> parseLayerAncestry(final String blobName) {
    // Content and metadata use this same parser, so only the extension check below separates the
    // three layer kinds.
    Map<String, String> parsed = layerMetadataParser.parse(blobName);
    if (parsed != null && isExtensionOneOf(parsed.get(EXTENSION), "ancestry")) {
      return parsed;
    }
    return null;
  }

  protected Map<String, String> parseLayerContent(final String blobName) {
    Map<String, String> parsed = layerMetadataParser.parse(blobName);
    if (parsed != null && isExtensionOneOf(parsed.get(EXTENSION), "layer")) {
      return parsed;
    }
    return null;
  }

  protected Map<String, String> parseLayerMetadata(final String blobName) {
    Map<String, String> parsed = layerMetadataParser.parse(blobName);
    // Anything the layer template matches that is neither "layer" nor "ancestry" counts as
    // metadata; for example, an extension of "json" ends up here.
    if (parsed != null && !isExtensionOneOf(parsed.get(EXTENSION), "layer", "ancestry")) {
      return parsed;
    }
    return null;
  }

  protected boolean isImages(final String blobName) {
    return imagesTokenParser.parse(blobName) != null;
  }

  /**
   * The loop calls equals on each expected name, so a null actualName gives false instead of
   * throwing, and an empty names list also gives false.
   */
  private boolean isExtensionOneOf(final String actualName, final String... names) {
    for (String name : names) {
      if (name.equals(actualName)) {
        return true;
      }
    }
    return false;
  }
}
