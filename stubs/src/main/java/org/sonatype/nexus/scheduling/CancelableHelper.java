// Stand-in for the host's cancellation check: a task's thread that was interrupted stops.
package org.sonatype.nexus.scheduling;

import java.util.concurrent.CancellationException;

public final class CancelableHelper
{
  private CancelableHelper() {
  }

  public static void checkCancellation() {
    if (Thread.currentThread().isInterrupted()) {
      throw new CancellationException("Task cancelled");
    }
  }
}
