/*
 * Builds a schema1 manifest from a schema2 manifest and its image config. It walks the config
 * history from oldest to newest, leaving out the last entry. Each non-empty entry is paired with
 * the next schema2 layer in order, and each empty entry gets the empty-blob digest. Each entry's
 * v1 id is the SHA-256 of its blob hash plus " " plus the previous id, so the ids form a chain.
 * Both lists are then reversed, and the final history entry is put at the head with a
 * v1Compatibility built from the whole config.
 */
package org.sonatype.nexus.repository.docker.internal;

import com.fasterxml.jackson.core.type.TypeReference;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.stream.Collectors;

import javax.inject.Named;
import javax.inject.Singleton;

import org.sonatype.nexus.common.hash.HashAlgorithm;

@Named
@Singleton
public class V2ManifestConfigDowngrader
{

  private static final ObjectMapper OBJECT_MAPPER = new ObjectMapper();
  private static final String EMPTY_LAYER = "empty_layer";
  private static final String AUTHOR = "author";
  private static final String V1_COMPATIBILITY = "v1Compatibility";
  private static final String BLOB_SUM = "blobSum";

  public V2ManifestSchema1 downgrade(
      final V2ManifestConfig config,
      final V2ManifestSchema2 manifest,
      final String name,
      final String tag) throws IOException
  {

    List<Map<String, Object>> fsLayerList = new ArrayList<>();
    List<Map<String, Object>> history = new ArrayList<>();

    String parent = "";
    // Index of the next schema2 layer to use; it advances only for non-empty history entries.
    int layerCounter = 0;

    // The last history entry is handled after the loop, so at least one entry must exist for the
    // get below.
    for (int historyIndex = 0; historyIndex < config.history().size() - 1; historyIndex++) {
      final Map<String, Object> hist = config.history().get(historyIndex);
      String blobSum;
      boolean emptyLayer = false;

      if (Boolean.TRUE.equals(hist.get(EMPTY_LAYER))) {
        blobSum = V2ManifestUtil.EMPTY_BLOB_DIGEST;
        emptyLayer = true;
      }
      else {
        blobSum = manifest.layers().get(layerCounter).digest();
        layerCounter++;
      }

      final String hash = DockerDigest.parse(blobSum).hash();
      // For the first entry the parent is "", so the bytes hashed are the hash followed by one
      // space; every later id depends on all the ids before it.
      final String v1id = HashAlgorithm.SHA256.function().hashBytes((hash + " " + parent).getBytes()).toString();

      final Map<String, Object> v1Compatibility = new HashMap<>();
      v1Compatibility.put("id", v1id);
      v1Compatibility.put("created", hist.get("created"));
      Optional.ofNullable(hist.get("comment")).ifPresent(comment -> v1Compatibility.put("comment", comment));
      Optional.ofNullable(hist.get(AUTHOR)).ifPresent(author -> v1Compatibility.put(AUTHOR, author));
      Optional.ofNullable(hist.get("created_by")).ifPresent(createdBy -> v1Compatibility.put("container_config",
          Map.of("Cmd", List.of(createdBy))));
      // The first entry has no parent key, because the empty string is filtered out.
      Optional.of(parent).filter(p -> !p.isEmpty()).ifPresent(theParent -> v1Compatibility.put("parent", theParent));

      if (emptyLayer) {
        v1Compatibility.put("throwaway", true);
      }

      // v1Compatibility is stored as a JSON string, not as a nested object.
      history.add(Map.of(V1_COMPATIBILITY, OBJECT_MAPPER.writeValueAsString(v1Compatibility)));

      fsLayerList.add(Map.of(BLOB_SUM, blobSum));
      parent = v1id;
    }

    // Reversing both lists puts the newest entry first, and it keeps each history entry aligned
    // with its fsLayer.
    Collections.reverse(history);
    Collections.reverse(fsLayerList);

    // Generate head history and fsLayer
    final Map<String, Object> latestHistory = config.history().get(config.history().size() - 1);
    final Object emptyLayer = latestHistory.get(EMPTY_LAYER);

    String blobSum;
    // Only Boolean.TRUE marks an empty layer, as in the loop; the cast below throws if a non-null
    // value is not a Boolean.
    if (Boolean.TRUE.equals(emptyLayer)) {
      blobSum = V2ManifestUtil.EMPTY_BLOB_DIGEST;
    }
    else {
      // layerCounter now points to the first layer not used by the loop.
      blobSum = manifest.layers().get(layerCounter).digest();
    }
    // Put at index 0 so the head layer comes first, ahead of the reversed entries.
    fsLayerList.add(0, Map.of(BLOB_SUM, blobSum));
    final String hash = DockerDigest.parse(blobSum).hash();
    // The serialized config is part of the hashed input, so this id differs from the chained ids
    // computed in the loop.
    final String dgst =
        HashAlgorithm.SHA256.function()
            .hashBytes((hash + " " + parent + OBJECT_MAPPER.writeValueAsString(config))
                .getBytes())
            .toString();

    // create a top v1Compatibility based on config
    V2ManifestSchema1.History topHist = new V2ManifestSchema1.History(
        makeV1CompatibilityFromConfig(config, dgst, parent, emptyLayer != null && (boolean) emptyLayer));

    history.add(0, Map.of(V1_COMPATIBILITY, topHist.v1Compatibility()));

    List<V2ManifestSchema1.FsLayer> fsLayers = fsLayerList
        .stream()
        .map(layer -> new V2ManifestSchema1.FsLayer((String) layer.get(BLOB_SUM)))
        .collect(Collectors.toList());

    List<V2ManifestSchema1.History> historyList = history.stream()
        .map(hist -> new V2ManifestSchema1.History((String) hist.get(V1_COMPATIBILITY)))
        .collect(Collectors.toList());

    // Signatures are null, so NON_NULL leaves them out of the JSON.
    return new V2ManifestSchema1(V2Manifest.V2_MANIFEST_SCHEMA1_VERSION, name, tag, config.architecture(), fsLayers, historyList, null);
  }

  private String makeV1CompatibilityFromConfig(
      final V2ManifestConfig config,
      final String v1Id,
      final String parentV1id,
      final boolean throwaway) throws IOException
  {
    Map<String, Object> configAsMap = OBJECT_MAPPER.convertValue(config, new TypeReference<>()
    {
    });

    // A null author is removed so that it is not written out.
    if (configAsMap.get(AUTHOR) == null) {
      configAsMap.remove(AUTHOR);
    }

    // rootfs and history are dropped from the top v1Compatibility.
    configAsMap.remove("rootfs");
    configAsMap.remove("history");

    configAsMap.put("id", v1Id);
    // downgrade never passes null, so parent is always written; it is "" when the history holds a
    // single entry.
    if (parentV1id != null) {
      configAsMap.put("parent", parentV1id);
    }
    if (throwaway) {
      configAsMap.put("throwaway", true);
    }
    return OBJECT_MAPPER.writeValueAsString(configAsMap);
  }

}
