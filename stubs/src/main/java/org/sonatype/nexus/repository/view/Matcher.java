// Stand-in for the host's request matcher.
package org.sonatype.nexus.repository.view;

@FunctionalInterface
public interface Matcher
{
  boolean matches(Context context);
}
