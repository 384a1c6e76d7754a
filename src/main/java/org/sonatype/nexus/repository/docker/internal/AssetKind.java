package org.sonatype.nexus.repository.docker.internal;

/**
 * Kinds of Docker assets; the name is stored as the asset's kind.
 */
public enum AssetKind
{
  /**
   * The constant name is the stored kind string, so renaming one changes what queries match.
   */
  MANIFEST,
  BLOB,
  TAG_LIST,
  CATALOG,
  IMAGES,
  TAGS,
  TAG,
  LAYER_METADATA,
  LAYER_CONTENT,
  LAYER_ANCESTRY,
  SEARCH
}
