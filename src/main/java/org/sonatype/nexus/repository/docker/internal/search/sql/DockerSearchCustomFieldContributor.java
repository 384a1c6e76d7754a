/*
 * Copies Docker attributes of an asset into the format fields of its search record. The
 * layerAncestry value from the docker child of the owning component's attributes goes to format
 * field 1, and the asset's own docker content_digest goes to format field 2. Both values are read
 * through getAttribute, which accepts either a single string or a collection.
 */
package org.sonatype.nexus.repository.docker.internal.search.sql;

import java.util.Collection;
import java.util.Collections;
import java.util.stream.Stream;

import javax.inject.Named;
import javax.inject.Singleton;

import org.sonatype.goodies.common.ComponentSupport;
import org.sonatype.nexus.common.collect.NestedAttributesMap;
import org.sonatype.nexus.repository.content.Asset;
import org.sonatype.nexus.repository.content.search.sql.SearchCustomFieldContributor;
import org.sonatype.nexus.repository.search.sql.SearchRecord;

@Named("docker")
@Singleton
public class DockerSearchCustomFieldContributor
    extends ComponentSupport
    implements SearchCustomFieldContributor
{
  @Override
  public void populateSearchCustomFields(final SearchRecord searchTableData, final Asset asset) {
    log.debug("Populating search fields for {}", asset.path());
    // An asset with no component adds nothing to format field 1.
    asset.component().ifPresent(component -> getAttribute(component.attributes(), "layerAncestry", asset.path())
        .forEach(searchTableData::addFormatFieldValue1));
    getAttribute(asset.attributes(), "content_digest", asset.path())
        .forEach(searchTableData::addFormatFieldValue2);
  }

  /**
   * Any other type, including a missing value (null), is logged at debug and gives an empty
   * stream, so nothing is added for that key.
   */
  private Stream<String> getAttribute(final NestedAttributesMap attr, final String key, final String path) {
    Object obj = attr.child("docker").get(key);
    if (obj instanceof String) {
      return Collections.singleton((String) obj).stream();
    }
    if (obj instanceof Collection) {
      // Each element is turned into a string with toString, so every element adds one field value.
      return ((Collection<?>) obj).stream().map(Object::toString);
    }
    log.debug("Unexpected type for docker.{}={} for path {}", key, obj, path);
    return Collections.<String>emptyList().stream();
  }
}
