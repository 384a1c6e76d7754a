// Stand-in for the host's feature flag: a component is active only while the named flag is on.
package org.sonatype.nexus.common.app;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * Lacks the enabledByDefault attribute of the host's annotation.
 */
@Target(ElementType.TYPE)
@Retention(RetentionPolicy.RUNTIME)
public @interface FeatureFlag
{
  /**
   * The system property holding the flag's state.
   */
  String name();
}
