// Stand-in for the host's recipe base class: holds type and format, adds the browse-unsupported route.
package org.sonatype.nexus.repository;

import org.sonatype.goodies.common.ComponentSupport;
import org.sonatype.nexus.repository.http.HttpMethods;
import org.sonatype.nexus.repository.http.HttpResponses;
import org.sonatype.nexus.repository.view.Route;
import org.sonatype.nexus.repository.view.Router;
import org.sonatype.nexus.repository.view.matchers.ActionMatcher;
import org.sonatype.nexus.repository.view.matchers.LiteralMatcher;
import org.sonatype.nexus.repository.view.payloads.StringPayload;

import static com.google.common.base.Preconditions.checkNotNull;
import static org.sonatype.nexus.repository.view.matchers.logic.LogicMatchers.and;

public abstract class RecipeSupport
    extends ComponentSupport
    implements Recipe
{
  private final Type type;

  private final Format format;

  protected RecipeSupport(final Type type, final Format format) {
    this.type = checkNotNull(type);
    this.format = checkNotNull(format);
  }

  @Override
  public Type getType() {
    return type;
  }

  @Override
  public Format getFormat() {
    return format;
  }

  /**
   * A GET of the repository root, which no format route takes: this format has no browsing.
   */
  protected void addBrowseUnsupportedRoute(final Router.Builder builder) {
    builder.route(new Route.Builder()
        .matcher(and(new ActionMatcher(HttpMethods.GET, HttpMethods.HEAD),
            new LiteralMatcher("/")))
        .handler(context -> HttpResponses.ok(
            new StringPayload("This repository does not support browsing.\n", "text/plain")))
        .create());
  }
}
