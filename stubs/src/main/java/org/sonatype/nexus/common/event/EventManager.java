// Stand-in for the host's event manager: a Guava event bus that every EventAware bean listens on.
package org.sonatype.nexus.common.event;

import com.google.common.eventbus.EventBus;

import java.util.List;

import javax.inject.Inject;
import javax.inject.Named;
import javax.inject.Singleton;

@Named
@Singleton
public class EventManager
{
  private final EventBus eventBus = new EventBus();

  @Inject
  public EventManager(final List<EventAware> receivers) {
    receivers.forEach(eventBus::register);
  }

  public void post(final Object event) {
    eventBus.post(event);
  }
}
