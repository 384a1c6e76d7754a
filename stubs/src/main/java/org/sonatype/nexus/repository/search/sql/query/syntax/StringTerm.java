// Stand-in for the host's search term: matches a value equal to the term.
package org.sonatype.nexus.repository.search.sql.query.syntax;

import static com.google.common.base.Preconditions.checkNotNull;

public class StringTerm
{
  private final String value;

  public StringTerm(final String value) {
    this.value = checkNotNull(value);
  }

  public String getValue() {
    return value;
  }

  public boolean matches(final String candidate) {
    return value.equals(candidate);
  }
}
