// Stand-in for the host's licence verifier: there is no licence here, so every feature is refused.
package org.sonatype.licensing.feature;

import javax.inject.Named;
import javax.inject.Singleton;

import org.sonatype.goodies.common.ComponentSupport;

@Named
@Singleton
public class LicenseFeatureVerifier
    extends ComponentSupport
{
  public boolean verify(final Feature feature) {
    log.debug("Licensed feature {} refused: no licence", feature.getId());
    return false;
  }
}
