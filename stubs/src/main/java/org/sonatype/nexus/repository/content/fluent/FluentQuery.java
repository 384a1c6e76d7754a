// Stand-in for the host's fluent query: pages through the matching content.
package org.sonatype.nexus.repository.content.fluent;

import javax.annotation.Nullable;

import org.sonatype.nexus.common.entity.Continuation;

public interface FluentQuery<T>
{
  Continuation<T> browse(int limit, @Nullable String continuationToken);
}
