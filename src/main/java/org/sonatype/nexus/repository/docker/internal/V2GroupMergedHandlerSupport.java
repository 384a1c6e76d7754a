/*
 * Answers a GET on a group repository by asking every member and keeping only the responses that
 * returned status 200 with a non-null payload. The remaining responses are handed, in member
 * order, to the subclass's handle method, which merges them into one response.
 */
package org.sonatype.nexus.repository.docker.internal;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import javax.annotation.Nonnull;
import javax.inject.Named;
import javax.inject.Singleton;

import org.sonatype.nexus.repository.Repository;
import org.sonatype.nexus.repository.group.GroupFacet;
import org.sonatype.nexus.repository.group.GroupHandler;
import org.sonatype.nexus.repository.view.Context;
import org.sonatype.nexus.repository.view.Response;

@Named
@Singleton
public abstract class V2GroupMergedHandlerSupport
    extends GroupHandler
{
  protected Response doGet(@Nonnull final Context context, @Nonnull final DispatchedRepositories dispatched)
      throws Exception
  {
    final GroupFacet groupFacet = context.getRepository().facet(GroupFacet.class);

    Map<Repository, Response> responses = getAll(context, groupFacet.members(), dispatched);
    // keep only successful responses with a payload, preserving member order
    responses = responses.entrySet()
        .stream()
        .filter(
            repoAndResponse -> repoAndResponse.getValue().getStatus().getCode() == 200
                && repoAndResponse.getValue().getPayload() != null)
        .collect(Collectors.toMap(Map.Entry::getKey, Map.Entry::getValue, (a, b) -> a, LinkedHashMap::new));

    // The list can be empty when no member succeeded, so handle must cope with zero responses.
    return handle(context, new ArrayList<Response>(responses.values()));
  }

  /**
   * Receives only successful responses that carry a payload, in member order.
   */
  protected abstract Response handle(Context context, List<Response> responses);
}
