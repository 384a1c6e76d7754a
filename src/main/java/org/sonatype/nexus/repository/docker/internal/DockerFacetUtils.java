package org.sonatype.nexus.repository.docker.internal;

import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.core.type.TypeReference;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.io.IOException;
import java.io.InputStream;
import java.io.UncheckedIOException;
import java.util.List;
import java.util.Map;
import java.util.regex.Pattern;

import javax.annotation.Nullable;

import org.sonatype.nexus.common.hash.HashAlgorithm;
import org.sonatype.nexus.common.hash.Hashes;
import org.sonatype.nexus.common.io.InputStreamSupplier;
import org.sonatype.nexus.repository.docker.internal.V1Exception.InvalidImageId;
import org.sonatype.nexus.repository.docker.internal.V1Exception.InvalidLayerMetadata;
import org.sonatype.nexus.repository.docker.internal.V1Exception.InvalidTagName;
import org.sonatype.nexus.repository.docker.internal.V2Exception.DigestInvalid;
import org.sonatype.nexus.repository.view.Content;
import org.sonatype.nexus.repository.view.Payload;

/**
 * Docker asset names, JSON readers and validators shared by the facets.
 */
public final class DockerFacetUtils
{
  /**
   * The algorithm of every Docker digest computed here, for blobs and manifests alike.
   */
  public static final HashAlgorithm DOCKER_DIGEST_ALGORITHM = HashAlgorithm.SHA256;

  /**
   * Hashes kept for every Docker blob: the Docker digest, and SHA-1 that keys hard links.
   */
  public static final List<HashAlgorithm> HASH_ALGORITHMS = List.of(HashAlgorithm.SHA1, HashAlgorithm.SHA256);

  /**
   * Shared by every reader; Jackson's ObjectMapper can be shared across threads once configured.
   */
  public static final ObjectMapper mapper = new ObjectMapper();

  public static final TypeReference<Map<String, Object>> JSON_AS_MAP_TYPE_REF =
      new TypeReference<Map<String, Object>>() { };

  public static final TypeReference<List<DockerManifestLayer>> DOCKER_LAYERS_TYPE_REF =
      new TypeReference<List<DockerManifestLayer>>() { };

  private static final TypeReference<List<Map<String, Object>>> IMAGES_INDEX_TYPE_REF =
      new TypeReference<List<Map<String, Object>>>() { };

  /**
   * A v1 image (layer) id: 64 lower-case hex characters.
   */
  private static final Pattern LAYER_ID = Pattern.compile("[a-f0-9]{64}");

  /**
   * A tag as the registry accepts it.
   */
  private static final Pattern TAG_NAME = Pattern.compile("[\\w][\\w.-]{0,127}");

  private DockerFacetUtils() {
  }

  // == Asset names (without the leading '/') ==

  public static String blobName(final DockerDigest digest) {
    // Example: "v2/-/blobs/sha256:ab". Blob names carry "-" in place of an image name.
    return "v2/-/blobs/" + digest;
  }

  public static String manifestName(final String name, final DockerDigest digest) {
    return "v2/" + name + "/manifests/" + digest;
  }

  /**
   * Shares the "manifests/" path with manifestName; a tag and a digest differ only in the last
   * segment.
   */
  public static String tagName(final String name, final String tag) {
    return "v2/" + name + "/manifests/" + tag;
  }

  public static String v1imagesIndexName(final String name) {
    return "v1/repositories/" + name + "/images";
  }

  public static String v1layerMetadataName(final String layerId) {
    return "v1/images/" + layerId + "/json";
  }

  public static String v1layerContentName(final String layerId) {
    return "v1/images/" + layerId + "/layer";
  }

  public static String v1tagName(final String name, final String tag) {
    return "v1/repositories/" + name + "/tags/" + tag;
  }

  // == Readers ==

  /**
   * Reads a v1 images index, a JSON list of image entries; bad JSON is a 400.
   */
  public static List<Map<String, Object>> readImagesIndex(final InputStreamSupplier content) throws IOException {
    try (InputStream in = content.get()) {
      return mapper.readValue(in, IMAGES_INDEX_TYPE_REF);
    }
    catch (JsonProcessingException e) {
      // Only a parse failure becomes the 400; a failure reading the stream propagates as
      // IOException.
      throw new V1Exception(400, "Invalid images index JSON");
    }
  }

  /**
   * Reads v1 layer metadata, a JSON object; bad JSON is a 400.
   */
  public static Map<String, Object> readLayerMetadata(final InputStreamSupplier content) throws IOException {
    try (InputStream in = content.get()) {
      return mapper.readValue(in, JSON_AS_MAP_TYPE_REF);
    }
    catch (JsonProcessingException e) {
      throw new InvalidLayerMetadata("Invalid JSON");
    }
  }

  /**
   * Reads a v1 tag, the JSON string of the tagged layer id.
   */
  public static String readLayerId(final InputStreamSupplier content) throws IOException {
    String layerId;
    try (InputStream in = content.get()) {
      // The body is a JSON string, so the id arrives quoted. A JSON null yields null and is
      // rejected below.
      layerId = mapper.readValue(in, String.class);
    }
    catch (JsonProcessingException e) {
      throw new V1Exception(400, "Invalid tag JSON");
    }
    validateLayerId(layerId);
    return layerId;
  }

  // == Validators ==

  public static void validateLayerId(@Nullable final String layerId) {
    // Upper-case hex is rejected.
    if (layerId == null || !LAYER_ID.matcher(layerId).matches()) {
      throw new InvalidImageId(layerId);
    }
  }

  public static void validateTagName(@Nullable final String tag) {
    // At most 128 characters, starting with a letter, digit or underscore.
    if (tag == null || !TAG_NAME.matcher(tag).matches()) {
      throw new InvalidTagName(tag);
    }
  }

  /**
   * Reads the stream to its end and checks its hash against the digest.
   *
   * @throws DigestInvalid on a mismatch
   */
  public static void validateContentDigest(final InputStream content, final DockerDigest digest) throws IOException {
    // The stream is read to its end. The hex comparison ignores case, since a digest may carry
    // upper-case hex.
    if (!Hashes.hash(DOCKER_DIGEST_ALGORITHM, content).toString().equalsIgnoreCase(digest.hash())) {
      throw new DigestInvalid("digest mismatch");
    }
  }

  /**
   * The manifest content served with the manifest's media type, keeping the content's attributes; a
   * content without a {@code Docker-Content-Digest} (such as a downgraded manifest) gets the digest
   * of its bytes.
   */
  public static Content createDockerManifestContent(final Content content, @Nullable final String contentType) {
    Content manifest = new Content(content, new Payload()
    {
      @Override
      public InputStream openInputStream() throws IOException {
        // Reopens the original content on every call, so the content must be readable more than
        // once; the digest below reads it once more.
        return content.openInputStream();
      }

      @Override
      public long getSize() {
        return content.getSize();
      }

      @Override
      public String getContentType() {
        return contentType;
      }

      @Override
      public void close() throws IOException {
        // Closing the manifest closes the wrapped content.
        content.close();
      }
    });
    // An existing digest attribute is kept as is.
    if (manifest.getAttributes().get("Docker-Content-Digest") == null) {
      try (InputStream in = content.openInputStream()) {
        manifest.getAttributes().set("Docker-Content-Digest",
            new DockerDigest(DOCKER_DIGEST_ALGORITHM.name(), Hashes.hash(DOCKER_DIGEST_ALGORITHM, in).toString())
                .toString());
      }
      catch (IOException e) {
        // Wrapped as unchecked because the method declares no IOException.
        throw new UncheckedIOException(e);
      }
    }
    return manifest;
  }
}
