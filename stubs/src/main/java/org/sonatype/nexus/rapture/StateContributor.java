// Stand-in for the host's UI state contributor: adds entries to the state map sent to the UI.
package org.sonatype.nexus.rapture;

import java.util.Map;

import javax.annotation.Nullable;

public interface StateContributor
{
  @Nullable
  Map<String, Object> getState();
}
