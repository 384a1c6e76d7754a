// Stand-in for the host's restore task descriptor: restore asset metadata from the blob stores.
package org.sonatype.nexus.blobstore.restore;

import javax.inject.Named;
import javax.inject.Singleton;

import org.sonatype.nexus.scheduling.TaskDescriptorSupport;

@Named
@Singleton
public class RestoreTaskDescriptor
    extends TaskDescriptorSupport
{
  public static final String TYPE_ID = "blobstore.restore";

  public static final String REPOSITORY_NAME = "repositoryName";

  public static final String DRY_RUN = "dryRun";

  public static final String UPDATE_ASSETS = "updateAssets";

  public RestoreTaskDescriptor() {
    super(TYPE_ID, RestoreTask.class, "Repair - Restore asset metadata from the blob stores", true, true);
  }
}
