// Stand-in for the host's repository type (hosted, proxy, group).
package org.sonatype.nexus.repository;

import static com.google.common.base.Preconditions.checkNotNull;

public class Type
{
  private final String value;

  public Type(final String value) {
    this.value = checkNotNull(value);
  }

  public String getValue() {
    return value;
  }

  @Override
  public String toString() {
    return value;
  }
}
