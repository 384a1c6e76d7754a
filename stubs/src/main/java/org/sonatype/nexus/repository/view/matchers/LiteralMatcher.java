// Stand-in for the host's literal matcher: matches the whole request path.
package org.sonatype.nexus.repository.view.matchers;

import org.sonatype.nexus.repository.view.Context;
import org.sonatype.nexus.repository.view.Matcher;

import static com.google.common.base.Preconditions.checkNotNull;

public class LiteralMatcher
    implements Matcher
{
  private final String literal;

  public LiteralMatcher(final String literal) {
    this.literal = checkNotNull(literal);
  }

  @Override
  public boolean matches(final Context context) {
    return literal.equals(context.getRequest().getPath());
  }
}
