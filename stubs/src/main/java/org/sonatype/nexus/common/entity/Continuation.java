// Stand-in for the host's continuation: one page of results and the token that fetches the next.
package org.sonatype.nexus.common.entity;

import java.util.Collection;

import javax.annotation.Nullable;

public interface Continuation<T>
    extends Collection<T>
{
  @Nullable
  String nextContinuationToken();
}
