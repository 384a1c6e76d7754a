/*
 * Scheduled task that walks every repository the manager lists and asks each one carrying the
 * hosted docker facet to purge its uploads older than the configured age. The age comes from the
 * task setting "age" in hours and falls back to the descriptor's initial value. Repositories
 * without the facet are passed over. The task message is the descriptor's task name, served
 * through a message bundle.
 */
package org.sonatype.nexus.repository.docker.tasks;

import java.time.Duration;
import java.util.Optional;

import javax.inject.Inject;
import javax.inject.Named;

import org.sonatype.goodies.i18n.I18N;
import org.sonatype.goodies.i18n.MessageBundle;
import org.sonatype.nexus.repository.Repository;
import org.sonatype.nexus.repository.docker.internal.DockerHostedFacet;
import org.sonatype.nexus.repository.manager.RepositoryManager;
import org.sonatype.nexus.scheduling.TaskSupport;

import static com.google.common.base.Preconditions.checkNotNull;

/**
 * Deletes the incomplete uploads older than {@code age} hours of every docker hosted repository.
 */
@Named
public class DockerUploadPurgeTask
    extends TaskSupport
{
  private static final Messages messages = I18N.create(Messages.class);

  private final RepositoryManager repositoryManager;

  @Inject
  public DockerUploadPurgeTask(final RepositoryManager repositoryManager) {
    this.repositoryManager = checkNotNull(repositoryManager);
  }

  @Override
  public String getMessage() {
    return messages.message();
  }

  @Override
  protected Object execute() {
    // The setting is a whole number of hours, so "24" gives a one-day cutoff and "0" a zero one;
    // with zero, the upload test sees an upload made moments before get purged.
    Duration age = Duration.ofHours(getConfiguration().getInteger("age",
        DockerUploadPurgeTaskDescriptor.AGE_HOURS_INIT_VALUE.intValue()));
    for (Repository repository : repositoryManager.browse()) {
      Optional<DockerHostedFacet> hostedFacet = repository.optionalFacet(DockerHostedFacet.class);
      if (hostedFacet.isPresent()) {
        log.info("Purging incomplete uploads older than {} from {}", age, repository.getName());
        hostedFacet.get().purgeUploads(age);
      }
    }
    return null;
  }

  private interface Messages
      extends MessageBundle
  {
    @DefaultMessage(DockerUploadPurgeTaskDescriptor.TASK_NAME)
    String message();
  }
}
