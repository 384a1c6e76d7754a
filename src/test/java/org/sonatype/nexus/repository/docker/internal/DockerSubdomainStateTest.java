/*
 * Boots a runner with no licence and checks that the UI state map reports the Docker subdomain
 * feature as off. After a licence change event is posted, the map must hold exactly that one false
 * entry and nothing else.
 */
package org.sonatype.nexus.repository.docker.internal;

import com.telralix.nexus.licensing.ext.LicenseChangedEvent;

import java.nio.file.Path;
import java.util.Map;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.sonatype.nexus.common.event.EventManager;
import org.sonatype.nexus.rapture.StateService;

import runner.Runner;

import static org.junit.jupiter.api.Assertions.assertEquals;

/**
 * The UI state map shows the licensed subdomain feature off, before and after a licence change.
 */
class DockerSubdomainStateTest
{
  @TempDir
  Path work;

  @Test
  void subdomainStaysDisabledWithoutLicence() throws Exception {
    Runner runner = RunnerFixture.boot(work);
    try {
      StateService state = runner.getInjector().getInstance(StateService.class);
      assertEquals(false, state.getState().get("dockerSubdomainEnabled"));
      runner.getInjector().getInstance(EventManager.class).post(new LicenseChangedEvent());
      // Copying into an immutable map and comparing whole maps fails on any extra key, not only on
      // a wrong value.
      assertEquals(Map.of("dockerSubdomainEnabled", false), Map.copyOf(state.getState()));
    }
    finally {
      runner.stop();
    }
  }
}
