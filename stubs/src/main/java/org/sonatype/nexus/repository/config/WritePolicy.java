// Stand-in for the host's write policy: whether a repository's assets may be written and rewritten.
package org.sonatype.nexus.repository.config;

public enum WritePolicy
{
  ALLOW, ALLOW_ONCE, DENY
}
