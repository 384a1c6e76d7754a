/*
 * Walks v1 layer metadata breadth-first, starting from the layers with no parent, and builds each
 * layer's ancestry by putting the layer id in front of its parent's ancestry, which is already
 * built. It writes the list back only when it differs, then pages through the v1 tag components
 * and gives each one the ancestry of its layerId. The map built in the first pass is the only
 * state the two passes share, so the tags are updated only after every reachable layer has its
 * entry.
 */
package org.sonatype.nexus.repository.docker.datastore.restore;

import java.time.OffsetDateTime;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Deque;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.inject.Named;
import javax.inject.Singleton;

import org.sonatype.goodies.common.ComponentSupport;
import org.sonatype.nexus.common.entity.Continuation;
import org.sonatype.nexus.repository.Repository;
import org.sonatype.nexus.repository.content.fluent.FluentAsset;
import org.sonatype.nexus.repository.content.fluent.FluentComponent;
import org.sonatype.nexus.repository.docker.internal.AssetKind;
import org.sonatype.nexus.repository.docker.internal.datastore.DockerContentFacet;

/**
 * Repairs v1 metadata after a restore: a restored layer keeps only its {@code parent} link, so each
 * layer's ancestry (the layer itself, then its parents up to the root) is rebuilt from the root layers
 * down, stored on the layer metadata and on the tags of that layer.
 */
@Named
@Singleton
public class DockerRepairComponent
    extends ComponentSupport
{
  private static final String DOCKER = "docker";

  /**
   * The id key inside the docker attributes, read both from layer metadata assets and from tag
   * components.
   */
  private static final String LAYER_ID = "layerId";

  public void updateAssets(final Repository repository) {
    DockerContentFacet content = repository.facet(DockerContentFacet.class);
    Map<String, List<String>> ancestries = rebuildLayerAncestries(content);
    log.info("Rebuilt the ancestry of {} v1 layers in {}", ancestries.size(), repository.getName());
    updateTags(content, ancestries);
  }

  private Map<String, List<String>> rebuildLayerAncestries(final DockerContentFacet content) {
    Map<String, List<String>> ancestries = new HashMap<>();
    Deque<FluentAsset> pending = new ArrayDeque<>();
    // Only root layers (no parent attribute) seed the queue, so a layer whose parent chain never
    // reaches a root is never visited and gets no ancestry.
    for (FluentAsset layer : content.findAssets("kind = #{filterParams.kind}",
        Map.of("kind", AssetKind.LAYER_METADATA.name()))) {
      if (layer.attributes(DOCKER).get("parent") == null) {
        pending.add(layer);
      }
    }
    while (!pending.isEmpty()) {
      FluentAsset layer = pending.poll();
      Map<String, Object> attributes = layer.attributes().child(DOCKER).backing();
      String layerId = (String) attributes.get(LAYER_ID);
      // A layer without an id is skipped, and so is one already built, such as a child returned
      // twice, so each id is handled once.
      if (layerId == null || ancestries.containsKey(layerId)) {
        continue;
      }
      List<String> ancestry = new ArrayList<>();
      ancestry.add(layerId);
      String parent = (String) attributes.get("parent");
      if (parent != null) {
        // A layer is queued only while its parent is processed, after the parent's entry is put.
        // For example, root A gives [A], its child B gives [B, A], and B's child C gives [C, B,
        // A].
        ancestry.addAll(ancestries.get(parent));
      }
      ancestries.put(layerId, ancestry);
      // Comparing first avoids rewriting metadata that already holds the same list.
      if (!ancestry.equals(attributes.get("ancestry"))) {
        attributes.put("ancestry", ancestry);
        layer.withAttribute(DOCKER, attributes);
      }
      for (FluentAsset child : content.findV1ChildAssets(layerId)) {
        // The child lookup can return other asset kinds, and only layer metadata continues the
        // walk.
        if (AssetKind.LAYER_METADATA.name().equals(child.kind())) {
          pending.add(child);
        }
      }
    }
    return ancestries;
  }

  private void updateTags(final DockerContentFacet content, final Map<String, List<String>> ancestries) {
    // Every V1 component counts, whatever its age.
    OffsetDateTime now = OffsetDateTime.now();
    // The cutoff is taken once, so every page request uses the same bound, and a null token asks
    // for the first page.
    Continuation<FluentComponent> tags = content.getV1ComponentsBeforeOffset(now, null);
    while (!tags.isEmpty()) {
      for (FluentComponent tag : tags) {
        Object layerId = tag.attributes(DOCKER).get(LAYER_ID);
        // The attribute may not be a String, so it is matched through toString, and a tag whose
        // layer was not reached gets no ancestry.
        List<String> ancestry = layerId != null ? ancestries.get(layerId.toString()) : null;
        if (ancestry != null) {
          content.putAncestry(tag.name(), layerId.toString(), ancestry);
        }
      }
      // The loop ends when the next page comes back empty.
      tags = content.getV1ComponentsBeforeOffset(now, tags.nextContinuationToken());
    }
  }
}
