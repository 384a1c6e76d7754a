// Stand-in for the host's group handler base: asks the group's members in order, each at most once.
package org.sonatype.nexus.repository.group;

import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;

import org.sonatype.goodies.common.ComponentSupport;
import org.sonatype.nexus.repository.Repository;
import org.sonatype.nexus.repository.view.Context;
import org.sonatype.nexus.repository.view.Handler;
import org.sonatype.nexus.repository.view.Response;
import org.sonatype.nexus.repository.view.ViewFacet;

public abstract class GroupHandler
    extends ComponentSupport
    implements Handler
{
  /**
   * The repositories a request has already been sent to.
   */
  public static class DispatchedRepositories
  {
    private final Set<String> names = new HashSet<>();

    public boolean add(final Repository repository) {
      return names.add(repository.getName());
    }
  }

  protected Map<Repository, Response> getAll(
      final Context context,
      final Iterable<Repository> members,
      final DispatchedRepositories dispatched) throws Exception
  {
    Map<Repository, Response> responses = new LinkedHashMap<>();
    for (Repository member : members) {
      if (dispatched.add(member)) {
        responses.put(member, member.facet(ViewFacet.class).dispatch(context.getRequest()));
      }
    }
    return responses;
  }
}
