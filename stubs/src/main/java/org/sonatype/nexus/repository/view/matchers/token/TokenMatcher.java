// Stand-in for the host's token matcher: matches the path and leaves its tokens in a TokenMatcher.State.
package org.sonatype.nexus.repository.view.matchers.token;

import java.util.Map;

import org.sonatype.nexus.repository.view.Context;
import org.sonatype.nexus.repository.view.Matcher;

import static com.google.common.base.Preconditions.checkNotNull;

public class TokenMatcher
    implements Matcher
{
  public static class State
  {
    private final Map<String, String> tokens;

    public State(final Map<String, String> tokens) {
      this.tokens = checkNotNull(tokens);
    }

    public Map<String, String> getTokens() {
      return tokens;
    }
  }

  private final TokenParser parser;

  public TokenMatcher(final String pattern) {
    this.parser = new TokenParser(pattern);
  }

  @Override
  public boolean matches(final Context context) {
    Map<String, String> tokens = parser.parse(context.getRequest().getPath());
    if (tokens == null) {
      return false;
    }
    context.getAttributes().set(State.class, new State(tokens));
    return true;
  }
}
