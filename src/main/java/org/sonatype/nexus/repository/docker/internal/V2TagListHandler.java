package org.sonatype.nexus.repository.docker.internal;

import java.util.List;

import javax.inject.Named;
import javax.inject.Singleton;

import org.sonatype.nexus.repository.view.Context;

/**
 * Pages the full tag list of {@code /v2/<name>/tags/list} with {@code n} and {@code last}.
 */
@Named
@Singleton
public class V2TagListHandler
    extends V2ListHandlerSupport
{
  public V2TagListHandler() {
    super("tags");
  }

  @Override
  protected Object asResult(final Context context, final List<String> entries) {
    // The answer names the repository by the request's name token, as given, beside this page of
    // tags.
    return new V2TagListResult(V2Handlers.tokens(context).get("name"), entries);
  }
}
