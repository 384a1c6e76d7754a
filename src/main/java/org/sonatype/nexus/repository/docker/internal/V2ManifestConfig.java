package org.sonatype.nexus.repository.docker.internal;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonProperty;

import java.util.List;
import java.util.Map;

/**
 * Jackson record for an image config: unknown JSON properties are ignored, and the two snake_case
 * names map to camelCase components.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
public record V2ManifestConfig(
    String architecture,
    String author,
    Map<String, Object> config,
    String container,
    @JsonProperty("container_config") Map<String, Object> containerConfig,
    String created,
    @JsonProperty("docker_version") String dockerVersion,
    String os,
    List<Map<String, Object>> history,
    Map<String, Object> rootfs)
{

  /**
   * The accessor carries the JSON name as well, so serialization writes container_config instead
   * of containerConfig.
   */
  @JsonProperty("container_config")
  public Map<String, Object> containerConfig()
  {
    return containerConfig;
  }

  @JsonProperty("docker_version")
  public String dockerVersion()
  {
    return dockerVersion;
  }
}
