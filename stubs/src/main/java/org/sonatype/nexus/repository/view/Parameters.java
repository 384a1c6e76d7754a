// Stand-in for the host's request query parameters.
package org.sonatype.nexus.repository.view;

import com.google.common.collect.Iterables;
import com.google.common.collect.ListMultimap;
import com.google.common.collect.MultimapBuilder;

import javax.annotation.Nullable;

public class Parameters
{
  private final ListMultimap<String, String> values = MultimapBuilder.linkedHashKeys().arrayListValues().build();

  @Nullable
  public String get(final String name) {
    return Iterables.getFirst(values.get(name), null);
  }

  public Parameters add(final String name, final String value) {
    values.put(name, value);
    return this;
  }
}
