// Stand-in for the host's prefix matcher: matches the start of the request path.
package org.sonatype.nexus.repository.view.matchers;

import org.sonatype.nexus.repository.view.Context;
import org.sonatype.nexus.repository.view.Matcher;

import static com.google.common.base.Preconditions.checkNotNull;

public class PrefixMatcher
    implements Matcher
{
  private final String prefix;

  public PrefixMatcher(final String prefix) {
    this.prefix = checkNotNull(prefix);
  }

  @Override
  public boolean matches(final Context context) {
    return context.getRequest().getPath().startsWith(prefix);
  }
}
