// Stand-in for the host's router: runs the first route whose matcher matches, else the defaults.
package org.sonatype.nexus.repository.view;

import java.util.ArrayList;
import java.util.List;

import static com.google.common.base.Preconditions.checkNotNull;

public class Router
{
  private final List<Route> routes;

  private final List<Handler> defaultHandlers;

  public Router(final List<Route> routes, final List<Handler> defaultHandlers) {
    this.routes = checkNotNull(routes);
    this.defaultHandlers = checkNotNull(defaultHandlers);
  }

  public Response dispatch(final Context context) throws Exception {
    for (Route route : routes) {
      if (route.getMatcher().matches(context)) {
        return context.start(route.getHandlers());
      }
    }
    return context.start(defaultHandlers);
  }

  public static class Builder
  {
    private final List<Route> routes = new ArrayList<>();

    private List<Handler> defaultHandlers = List.of();

    public Builder route(final Route route) {
      routes.add(checkNotNull(route));
      return this;
    }

    public Builder defaultHandlers(final Handler... handlers) {
      defaultHandlers = List.of(handlers);
      return this;
    }

    public Router create() {
      return new Router(List.copyOf(routes), defaultHandlers);
    }
  }
}
