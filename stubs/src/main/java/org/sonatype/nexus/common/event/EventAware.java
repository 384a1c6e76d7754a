// Stand-in for the host's event receiver mark: the event manager registers such beans.
package org.sonatype.nexus.common.event;

public interface EventAware
{
}
