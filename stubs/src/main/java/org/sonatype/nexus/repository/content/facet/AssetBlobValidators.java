// Stand-in for the host's asset blob validators: one plain validator for every repository.
package org.sonatype.nexus.repository.content.facet;

import javax.inject.Named;
import javax.inject.Singleton;

import org.sonatype.nexus.repository.Repository;

@Named
@Singleton
public class AssetBlobValidators
{
  private final AssetBlobValidator validator = new AssetBlobValidator();

  public AssetBlobValidator selectValidator(final Repository repository) {
    return validator;
  }
}
