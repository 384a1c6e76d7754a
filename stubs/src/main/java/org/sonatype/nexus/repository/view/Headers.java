// Stand-in for the host's HTTP headers: names compared without case, several values a name.
package org.sonatype.nexus.repository.view;

import com.google.common.collect.Iterables;
import com.google.common.collect.ListMultimap;
import com.google.common.collect.MultimapBuilder;
import com.google.common.collect.Multimaps;

import java.util.List;
import java.util.Map;

import javax.annotation.Nullable;

public class Headers
{
  private final ListMultimap<String, String> values =
      MultimapBuilder.treeKeys(String.CASE_INSENSITIVE_ORDER).arrayListValues().build();

  @Nullable
  public String get(final String name) {
    return Iterables.getFirst(values.get(name), null);
  }

  public List<String> getAll(final String name) {
    return values.get(name);
  }

  public Headers set(final String name, final String value) {
    values.replaceValues(name, List.of(value));
    return this;
  }

  public Headers add(final String name, final String value) {
    values.put(name, value);
    return this;
  }

  public boolean contains(final String name) {
    return values.containsKey(name);
  }

  public Map<String, List<String>> entries() {
    return Multimaps.asMap(values);
  }
}
