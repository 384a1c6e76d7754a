// Stand-in for the host's search table row of a component: format field values its assets add.
package org.sonatype.nexus.repository.search.sql;

import java.util.LinkedHashSet;
import java.util.Set;

public class SearchRecord
{
  private final Set<String> formatFieldValues1 = new LinkedHashSet<>();

  private final Set<String> formatFieldValues2 = new LinkedHashSet<>();

  public void addFormatFieldValue1(final String value) {
    formatFieldValues1.add(value);
  }

  public void addFormatFieldValue2(final String value) {
    formatFieldValues2.add(value);
  }

  public Set<String> getFormatFieldValues1() {
    return formatFieldValues1;
  }

  public Set<String> getFormatFieldValues2() {
    return formatFieldValues2;
  }
}
