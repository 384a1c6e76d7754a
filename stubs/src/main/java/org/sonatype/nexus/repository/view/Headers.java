// Stand-in for the host's HTTP headers: names compared without case, several values a name.
package org.sonatype.nexus.repository.view;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

import javax.annotation.Nullable;

public class Headers
{
  private final Map<String, List<String>> values = new TreeMap<>(String.CASE_INSENSITIVE_ORDER);

  @Nullable
  public String get(final String name) {
    List<String> all = values.get(name);
    return all == null || all.isEmpty() ? null : all.get(0);
  }

  public List<String> getAll(final String name) {
    return values.getOrDefault(name, Collections.emptyList());
  }

  public Headers set(final String name, final String value) {
    List<String> list = new ArrayList<>();
    list.add(value);
    values.put(name, list);
    return this;
  }

  public Headers add(final String name, final String value) {
    values.computeIfAbsent(name, k -> new ArrayList<>()).add(value);
    return this;
  }

  public boolean contains(final String name) {
    return values.containsKey(name);
  }

  public void remove(final String name) {
    values.remove(name);
  }

  public Map<String, List<String>> entries() {
    return values;
  }
}
