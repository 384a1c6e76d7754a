// Stand-in for the host's anonymous helper: tells the anonymous subject apart.
package org.sonatype.nexus.security.anonymous;

import javax.annotation.Nullable;

import org.apache.shiro.subject.Subject;

public final class AnonymousHelper
{
  public static final String ANONYMOUS_USER = "anonymous";

  private AnonymousHelper() {
  }

  public static boolean isAnonymous(@Nullable final Subject subject) {
    return subject != null && ANONYMOUS_USER.equals(subject.getPrincipal());
  }
}
