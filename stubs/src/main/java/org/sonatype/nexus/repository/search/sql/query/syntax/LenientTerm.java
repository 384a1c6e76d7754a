// Stand-in for the host's lenient search term: matches regardless of case and of a leading namespace.
package org.sonatype.nexus.repository.search.sql.query.syntax;

public class LenientTerm
    extends StringTerm
{
  public LenientTerm(final String value) {
    super(value);
  }

  @Override
  public boolean matches(final String candidate) {
    String lower = candidate.toLowerCase();
    String term = getValue().toLowerCase();
    return lower.equals(term) || lower.endsWith("/" + term);
  }
}
