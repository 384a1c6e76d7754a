package org.sonatype.nexus.repository.docker.internal;

import com.fasterxml.jackson.annotation.JsonInclude;

import java.util.List;
import java.util.Map;

/**
 * Schema2 manifest record; null fields are omitted when it is serialized.
 */
@JsonInclude(JsonInclude.Include.NON_NULL)
public record V2ManifestSchema2(
    int schemaVersion,
    String mediaType,
    Config config,
    List<Config> layers,
    Map<String, String> annotations)
{
  /**
   * The same type describes both the config and each layer; urls marks a layer as foreign.
   */
  public record Config(
      String mediaType,
      long size,
      String digest,
      Map<String, String> annotations,
      List<String> urls)
  {
  }
}
