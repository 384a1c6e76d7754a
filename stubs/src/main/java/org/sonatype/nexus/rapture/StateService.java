// Stand-in for the host's UI state: the map merged from every state contributor.
package org.sonatype.nexus.rapture;

import java.util.List;
import java.util.Map;
import java.util.TreeMap;

import javax.inject.Inject;
import javax.inject.Named;
import javax.inject.Singleton;

import static com.google.common.base.Preconditions.checkNotNull;

@Named
@Singleton
public class StateService
{
  private final List<StateContributor> contributors;

  @Inject
  public StateService(final List<StateContributor> contributors) {
    this.contributors = checkNotNull(contributors);
  }

  public Map<String, Object> getState() {
    Map<String, Object> state = new TreeMap<>();
    for (StateContributor contributor : contributors) {
      Map<String, Object> entries = contributor.getState();
      if (entries != null) {
        state.putAll(entries);
      }
    }
    return state;
  }
}
