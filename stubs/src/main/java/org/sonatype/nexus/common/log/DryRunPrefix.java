// Stand-in for the host's dry-run log prefix: put before log lines of a run that changes nothing.
package org.sonatype.nexus.common.log;

import javax.inject.Named;
import javax.inject.Singleton;

@Named
@Singleton
public class DryRunPrefix
{
  private static final String PREFIX = "Dry run: ";

  public String get() {
    return PREFIX;
  }
}
