// Stand-in for the host's SQL search contribution: turns a field's value into match terms.
package org.sonatype.nexus.repository.search.sql;

import java.util.List;
import java.util.stream.Stream;

import org.sonatype.nexus.repository.search.sql.query.syntax.StringTerm;

import static java.util.stream.Collectors.toList;

public class SqlSearchQueryContributionSupport
{
  /**
   * A value matches when any of its terms matches; no terms add no condition.
   */
  public List<StringTerm> terms(final String value) {
    return split(value)
        .map(token -> {
          boolean exact = token.length() > 1 && token.startsWith("\"") && token.endsWith("\"");
          return createMatchTerm(exact, exact ? token.substring(1, token.length() - 1) : token);
        })
        .collect(toList());
  }

  protected Stream<String> split(final String value) {
    return Stream.of(value.trim().split("\\s+"));
  }

  protected StringTerm createMatchTerm(final boolean exact, final String value) {
    return new StringTerm(value);
  }
}
