/*
 * Keeps a cached yes/no answer to whether the license verifier accepts the Docker subdomain
 * feature, and exposes it to Java callers through isFeatureAllowed and as UI state under the key
 * dockerSubdomainEnabled. The answer is computed once in the constructor and recomputed on each
 * LicenseChangedEvent delivered to on, so readers get the latest check without calling the
 * verifier themselves.
 */
package org.sonatype.nexus.repository.docker.internal;

import com.google.common.collect.ImmutableMap;
import com.google.common.eventbus.Subscribe;
import com.telralix.nexus.licensing.ext.LicenseChangedEvent;

import java.util.Map;
import java.util.concurrent.atomic.AtomicBoolean;

import javax.annotation.Nullable;
import javax.inject.Inject;
import javax.inject.Named;
import javax.inject.Singleton;

import org.sonatype.licensing.feature.LicenseFeatureVerifier;
import org.sonatype.nexus.common.event.EventAware;
import org.sonatype.nexus.rapture.StateContributor;

/**
 * Service to determine if subdomain configuration is allowed (required docker feature enabled).
 */
@Named
@Singleton
public class DockerSubdomainFeatureControlService
    implements StateContributor, EventAware
{
  private static final String DOCKER_SUBDOMAIN_ENABLED = "dockerSubdomainEnabled";

  /**
   * Atomic so that a write from the event handler is visible to threads reading isFeatureAllowed
   * or getState.
   */
  private final AtomicBoolean isFeatureAllowed = new AtomicBoolean();

  private final LicenseFeatureVerifier licenseFeatureVerifier;

  private final DockerSubdomainFeature dockerSubdomainFeature;

  @Inject
  public DockerSubdomainFeatureControlService(final LicenseFeatureVerifier licenseFeatureVerifier,
                                              final DockerSubdomainFeature dockerSubdomainFeature)
  {
    this.licenseFeatureVerifier = licenseFeatureVerifier;
    this.dockerSubdomainFeature = dockerSubdomainFeature;
    // Must run after both fields are assigned, because the check reads them; without it the flag
    // would stay false until the first license change.
    setIsFeatureAllowed();
  }

  public boolean isFeatureAllowed() {
    return isFeatureAllowed.get();
  }

  @Nullable
  @Override
  public Map<String, Object> getState() {
    // Built fresh on each call from the current flag, so the state reflects any license change
    // already handled.
    return ImmutableMap.of(
        DOCKER_SUBDOMAIN_ENABLED, isFeatureAllowed()
    );
  }

  @Subscribe
  public void on(final LicenseChangedEvent event) {
    setIsFeatureAllowed();
  }

  private void setIsFeatureAllowed() {
    isFeatureAllowed.set(licenseFeatureVerifier.verify(dockerSubdomainFeature));
  }
}
