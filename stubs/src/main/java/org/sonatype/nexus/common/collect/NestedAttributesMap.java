// Stand-in for the host's nested attributes map: child maps are created on demand in the backing map.
package org.sonatype.nexus.common.collect;

import java.util.LinkedHashMap;
import java.util.Map;

public class NestedAttributesMap
    extends AttributesMap
{
  /**
   * Unlike the host's map, this stub drops the key.
   */
  public NestedAttributesMap(final String key, final Map<String, Object> backing) {
    super(backing);
  }

  @SuppressWarnings("unchecked")
  public NestedAttributesMap child(final String name) {
    Object value = backing.get(name);
    if (!(value instanceof Map)) {
      value = new LinkedHashMap<String, Object>();
      backing.put(name, value);
    }
    return new NestedAttributesMap(name, (Map<String, Object>) value);
  }
}
