// Stand-in for the host's fluent query base: pages of a repository's rows, keyed by row id.
package org.sonatype.nexus.repository.content.facet;

import java.util.List;
import java.util.Map;

import javax.annotation.Nullable;

import org.sonatype.nexus.common.entity.Continuation;
import org.sonatype.nexus.common.entity.Continuations;
import org.sonatype.nexus.datastore.api.DataSession;
import org.sonatype.nexus.repository.content.fluent.FluentQuery;
import org.sonatype.nexus.repository.content.store.ContentData;

import static com.google.common.base.Preconditions.checkNotNull;

abstract class FluentQuerySupport<F, D extends ContentData>
    implements FluentQuery<F>
{
  final ContentFacetSupport facet;

  FluentQuerySupport(final ContentFacetSupport facet) {
    this.facet = checkNotNull(facet);
  }

  abstract List<D> rows(
      DataSession<?> session,
      @Nullable String filter,
      @Nullable Map<String, Object> filterParams,
      int limit,
      @Nullable Long token);

  abstract F fluent(D row);

  public FluentQuery<F> byFilter(final String filter, final Map<String, Object> filterParams) {
    return (limit, token) -> browse(filter, filterParams, limit, token);
  }

  @Override
  public Continuation<F> browse(final int limit, @Nullable final String continuationToken) {
    return browse(null, null, limit, continuationToken);
  }

  private Continuation<F> browse(
      @Nullable final String filter,
      @Nullable final Map<String, Object> filterParams,
      final int limit,
      @Nullable final String token)
  {
    List<D> rows = facet.inTransaction(
        session -> rows(session, filter, filterParams, limit, token == null ? null : Long.valueOf(token)));
    return Continuations.continuation(rows.stream().map(this::fluent).toList(),
        rows.isEmpty() ? null : rows.get(rows.size() - 1).id.toString());
  }
}
