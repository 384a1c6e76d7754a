// Stand-in for the host's state guard mark: the states a method may run in (not enforced here).
package org.sonatype.nexus.common.stateguard;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

import org.sonatype.nexus.repository.FacetSupport.State;

@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.METHOD)
public @interface Guarded
{
  State[] by();
}
