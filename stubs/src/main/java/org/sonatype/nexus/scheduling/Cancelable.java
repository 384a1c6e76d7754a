// Stand-in for the host's cancelable task marker: the task checks for cancellation while it runs.
package org.sonatype.nexus.scheduling;

public interface Cancelable
{
}
