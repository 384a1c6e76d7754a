// Stand-in for the host's continuation helpers: walks every page of a browse function.
package org.sonatype.nexus.common.entity;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.NoSuchElementException;
import java.util.function.BiFunction;

import javax.annotation.Nullable;

public final class Continuations
{
  public static final int BROWSE_LIMIT = 1000;

  private Continuations() {
  }

  public static <T> Continuation<T> continuation(final List<T> page, @Nullable final String nextToken) {
    class Page
        extends ArrayList<T>
        implements Continuation<T>
    {
      Page() {
        super(page);
      }

      @Override
      public String nextContinuationToken() {
        return nextToken;
      }
    }
    return new Page();
  }

  /**
   * Lazily iterates all pages; each iterator starts again from the first page.
   */
  public static <T> Iterable<T> iterableOf(final BiFunction<Integer, String, Continuation<T>> browse) {
    return () -> new Iterator<T>()
    {
      private Continuation<T> page = browse.apply(BROWSE_LIMIT, null);

      private Iterator<T> items = page.iterator();

      @Override
      public boolean hasNext() {
        while (!items.hasNext() && page.size() == BROWSE_LIMIT) {
          page = browse.apply(BROWSE_LIMIT, page.nextContinuationToken());
          items = page.iterator();
        }
        return items.hasNext();
      }

      @Override
      public T next() {
        if (!hasNext()) {
          throw new NoSuchElementException();
        }
        return items.next();
      }
    };
  }
}
