// Stand-in for the host's request query parameters.
package org.sonatype.nexus.repository.view;

import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import javax.annotation.Nullable;

public class Parameters
{
  private final Map<String, List<String>> values = new LinkedHashMap<>();

  @Nullable
  public String get(final String name) {
    List<String> all = values.get(name);
    return all == null || all.isEmpty() ? null : all.get(0);
  }

  public List<String> getAll(final String name) {
    return values.getOrDefault(name, Collections.emptyList());
  }

  public Parameters set(final String name, final String value) {
    List<String> list = new ArrayList<>();
    list.add(value);
    values.put(name, list);
    return this;
  }

  public Parameters add(final String name, final String value) {
    values.computeIfAbsent(name, k -> new ArrayList<>()).add(value);
    return this;
  }

  public boolean contains(final String name) {
    return values.containsKey(name);
  }
}
