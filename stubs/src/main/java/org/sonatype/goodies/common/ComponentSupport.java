// Stand-in for the host's component base class: gives subclasses a logger.
package org.sonatype.goodies.common;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public abstract class ComponentSupport
{
  protected final Logger log = LoggerFactory.getLogger(getClass());
}
