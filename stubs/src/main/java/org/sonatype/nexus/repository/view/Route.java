// Stand-in for the host's route: a matcher and the handler chain it runs.
package org.sonatype.nexus.repository.view;

import java.util.ArrayList;
import java.util.List;

import static com.google.common.base.Preconditions.checkNotNull;

public class Route
{
  private final Matcher matcher;

  private final List<Handler> handlers;

  public Route(final Matcher matcher, final List<Handler> handlers) {
    this.matcher = checkNotNull(matcher);
    this.handlers = checkNotNull(handlers);
  }

  public Matcher getMatcher() {
    return matcher;
  }

  public List<Handler> getHandlers() {
    return handlers;
  }

  public static class Builder
  {
    private Matcher matcher;

    private final List<Handler> handlers = new ArrayList<>();

    public Builder matcher(final Matcher matcher) {
      this.matcher = matcher;
      return this;
    }

    public Builder handler(final Handler handler) {
      handlers.add(checkNotNull(handler));
      return this;
    }

    public Route create() {
      return new Route(matcher, List.copyOf(handlers));
    }
  }
}
