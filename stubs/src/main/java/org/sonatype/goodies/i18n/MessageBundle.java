// Stand-in for the host's message bundle: an interface whose methods carry their default text.
package org.sonatype.goodies.i18n;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

public interface MessageBundle
{
  @Target(ElementType.METHOD)
  @Retention(RetentionPolicy.RUNTIME)
  @interface DefaultMessage
  {
    String value();
  }
}
