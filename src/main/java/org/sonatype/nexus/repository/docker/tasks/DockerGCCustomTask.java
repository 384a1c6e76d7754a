/*
 * Scheduled task that runs Docker garbage collection on repositories that have a DockerGCFacet. It
 * reads the deploy offset in hours from the task configuration, falling back to 24, and calls
 * deleteUnusedManifestsAndImages with true as the second argument. That flag is its only
 * difference from DockerGCTask; its description calls this skipping the cross-layers repository
 * usage check.
 */
package org.sonatype.nexus.repository.docker.tasks;

import javax.inject.Named;

import org.sonatype.goodies.i18n.I18N;
import org.sonatype.goodies.i18n.MessageBundle;
import org.sonatype.nexus.repository.Repository;
import org.sonatype.nexus.repository.RepositoryTaskSupport;
import org.sonatype.nexus.repository.docker.DockerGCFacet;
import org.sonatype.nexus.scheduling.Cancelable;

@Named
public class DockerGCCustomTask
    extends RepositoryTaskSupport
    implements Cancelable
{
  public static final String TASK_DESCRIPTION = "Docker - Delete unused manifests and images (Skip cross-layers repository usage check)";

  private static final Messages messages = I18N.create(Messages.class);

  @Override
  public String getMessage() {
    return messages.message();
  }

  @Override
  protected void execute(final Repository repository) {
    DockerGCFacet gcFacet = repository.facet(DockerGCFacet.class);
    // The key and default come from DockerGCCustomTaskDescriptor, whose form field writes this
    // setting.
    gcFacet.deleteUnusedManifestsAndImages(getConfiguration().getInteger(DockerGCCustomTaskDescriptor.DEPLOY_OFFSET,
        DockerGCCustomTaskDescriptor.DEPLOY_OFFSET_INIT_VALUE.intValue()), true);
  }

  @Override
  protected boolean appliesTo(final Repository repository) {
    // Repositories without the facet are not matched by this task.
    return repository.optionalFacet(DockerGCFacet.class).isPresent();
  }

  private interface Messages
      extends MessageBundle
  {
    @DefaultMessage(TASK_DESCRIPTION)
    String message();
  }
}
