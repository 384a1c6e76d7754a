// Stand-in for the host's availability version mark: the schema version a component needs.
package org.sonatype.nexus.common.upgrade;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.TYPE)
public @interface AvailabilityVersion
{
  String from();
}
