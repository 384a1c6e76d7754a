/*
 * Schema1 manifest record: null fields are left out and properties are written in a fixed order.
 */
package org.sonatype.nexus.repository.docker.internal;

import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.annotation.JsonPropertyOrder;

import java.util.List;
import java.util.Map;

/**
 * Docker V2 manifest schema1 entity from <code>https://docs.docker.com/registry/spec/manifest-v2-1/</code>
 *
 */

@JsonInclude(JsonInclude.Include.NON_NULL)
@JsonPropertyOrder({ "schemaVersion", "name", "tag", "architecture", "fsLayers", "history", "signatures" })
public record V2ManifestSchema1(
    int schemaVersion,
    String name,
    String tag,
    String architecture,
    List<FsLayer> fsLayers,
    List<History> history,
    List<Map<String, Object>> signatures)
{
  // One layer entry, holding only its blob digest.
  public record FsLayer(String blobSum)
  {
  }

  // Holds v1Compatibility as a JSON string, as the downgrader produces it.
  public record History(String v1Compatibility)
  {
  }
}
