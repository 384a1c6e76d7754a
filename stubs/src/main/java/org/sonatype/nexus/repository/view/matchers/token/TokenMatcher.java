// Stand-in for the host's token matcher: matches the request path against a token pattern and
// leaves the parsed tokens in the context attributes as a TokenMatcher.State.
package org.sonatype.nexus.repository.view.matchers.token;

import java.util.Map;

import org.sonatype.nexus.repository.view.Context;
import org.sonatype.nexus.repository.view.Matcher;

public class TokenMatcher
    implements Matcher
{
  public static class State
  {
    private final Map<String, String> tokens;

    public State(final Map<String, String> tokens) {
      this.tokens = tokens;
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
