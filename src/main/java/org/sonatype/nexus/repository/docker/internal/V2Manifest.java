/*
 * Wraps a deserialized manifest map together with its schema version, media type and a mutable
 * list of layers. validateManifest checks a schema1 body's name and tag against the request and
 * adds errors to a list the caller owns. referencedDigests and getListedManifests read the raw map
 * through the key constants and collect the digests of the blobs, config and child manifests it
 * points to, keeping their order.
 */
package org.sonatype.nexus.repository.docker.internal;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;

import javax.annotation.Nullable;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class V2Manifest
{
  public enum SchemaVersion
  {
    Schema1, Schema2
  }

  private static final Logger log = LoggerFactory.getLogger(V2Manifest.class);

  public static final Integer V2_MANIFEST_SCHEMA1_VERSION = 1;

  public static final Integer V2_MANIFEST_SCHEMA2_VERSION = 2;

  public static final String NAME = "name";

  public static final String TAG = "tag";

  public static final String MEDIA_TYPE = "mediaType";

  public static final String SCHEMA_VERSION = "schemaVersion";

  public static final String FS_LAYERS = "fsLayers";

  public static final String BLOB_SUM = "blobSum";

  public static final String CONFIG = "config";

  public static final String DIGEST = "digest";

  /**
   * Can be changed through its setter, so checks made later see the current value.
   */
  private SchemaVersion schemaVersion;

  private String mediaType;

  /**
   * The raw map read through the key constants above; a null value is never checked for here.
   */
  private final Map<String, Object> manifest;

  private List<DockerManifestLayer> layers;

  /**
   * @param manifest      deserialized manifest
   * @param schemaVersion schema version
   */
  public V2Manifest(final SchemaVersion schemaVersion, final String mediaType, final Map<String, Object> manifest) {
    // Starts with an empty mutable list that setLayers can replace.
    this(schemaVersion, mediaType, manifest, new ArrayList<>());
  }

  /**
   * @param manifest      deserialized manifest
   * @param schemaVersion schema version
   */
  public V2Manifest(
      final SchemaVersion schemaVersion,
      final String mediaType,
      final Map<String, Object> manifest,
      final List<DockerManifestLayer> layers)
  {
    this.schemaVersion = schemaVersion;
    this.mediaType = mediaType;
    this.manifest = manifest;
    this.layers = layers;
  }

  /**
   * @param name name
   * @param tag  tag
   */
  public void validateManifest(
      final List<V2Error> validationErrors,
      final String name,
      @Nullable final String tag)
  {
    // Errors are added to the caller's list rather than thrown, so several can be collected. A
    // Schema2 manifest passes with no checks; any other version, including null, gets a
    // manifest-invalid error.
    if (SchemaVersion.Schema1 == schemaVersion) {
      // Objects.equals makes a null name match a manifest that has no name.
      if (!Objects.equals(name, manifest.get(NAME))) {
        log.error("Manifest contains incorrect name: {} for: {}/{}", manifest.get(NAME), name, tag);
        validationErrors.add(V2Error.NAME_INVALID.withDetail("name does not match manifest name: " + manifest.get(
            NAME)));
      }
      // A null tag skips the tag check completely.
      if (tag != null && !tag.equals(manifest.get(TAG))) {
        log.error("Manifest contains incorrect tag: {} for: {}/{}", manifest.get(TAG), name, tag);
        validationErrors.add(V2Error.TAG_INVALID.withDetail("tag does not match manifest tag: " + manifest.get(TAG)));
      }
    }
    else if (SchemaVersion.Schema2 != schemaVersion) {
      validationErrors.add(V2Error.MANIFEST_INVALID.withDetail("manifest version unknown: "
          + manifest.get(SCHEMA_VERSION)));
    }
  }

  /**
   * Retrieves the digests of blobs and manifests referenced by this manifest
   */
  public List<DockerDigest> referencedDigests() {
    List<DockerDigest> digests = new ArrayList<>();
    if (SchemaVersion.Schema1 == schemaVersion) {
      // Digests follow the order of the fsLayers entries.
      for (Map<String, Object> fsLayer : (List<Map<String, Object>>) manifest.get(FS_LAYERS)) {
        digests.add(DockerDigest.parse((String) fsLayer.get(BLOB_SUM)));
      }
    }
    else if (SchemaVersion.Schema2 == schemaVersion) {
      // && binds tighter than ||, so a manifest is treated as an index when its media type matches
      // IMAGE_INDEX, or when it has neither a media type nor a config.
      if (MediaType.IMAGE_INDEX.matches((String) manifest.get(MEDIA_TYPE))
          || manifest.get(MEDIA_TYPE) == null && manifest.get(CONFIG) == null) {
        digests.addAll(getListedManifests());
      }
      else {
        // Any other schema2 manifest contributes its config digest first.
        digests.add(DockerDigest.parse((String) ((Map) manifest.get(CONFIG)).get(DIGEST)));
      }

      Optional.ofNullable(manifest.get("layers"))
              .map(l -> (List<Map>) l)
              .orElse(Collections.emptyList())
              .forEach(l -> {
                // A layer that has urls is foreign, so its digest is not added.
                if (l.get("urls") != null) {
                  log.debug("Skipping referenced digest for foreign layer: {}", l);
                }
                else digests.add(DockerDigest.parse((String) l.get(DIGEST)));
              });
    }
    return digests;
  }

  /**
   * Retrieves the digests of the manifests listed by this manifest when it is an image index
   */
  public List<DockerDigest> getListedManifests() {
    List<DockerDigest> manifests = new ArrayList<>();

    // Reads the media type from the map, not from the mediaType field, so the setter has no effect
    // on this check.
    String mediaType = (String) manifest.get(MEDIA_TYPE);

    // A manifest whose media type is set to anything other than an index yields an empty list.
    if (mediaType == null || MediaType.IMAGE_INDEX.matches(mediaType)) {


      Optional.ofNullable(manifest.get("manifests"))
              .map(m -> (List<Map>) m)
              .orElse(Collections.emptyList())
              .forEach(m ->
              {
                manifests.add(DockerDigest.parse((String) m.get(DIGEST)));
              });
    }
    return manifests;
  }

  public SchemaVersion getSchemaVersion() {
    return schemaVersion;
  }

  public void setSchemaVersion(SchemaVersion schemaVersion) {
    this.schemaVersion = schemaVersion;
  }

  public String getMediaType() {
    return mediaType;
  }

  public void setMediaType(String mediaType) {
    this.mediaType = mediaType;
  }

  public Map<String, Object> getManifest() {
    return manifest;
  }

  public List<DockerManifestLayer> getLayers() {
    return layers;
  }

  public void setLayers(List<DockerManifestLayer> layers) {
    this.layers = layers;
  }

}
