/*
 * Describes the standard Docker garbage collection task and names DockerGCTask as the class to
 * run. Its form asks for a required repository, limited to repositories with DockerGCFacet plus an
 * entry for all repositories. It also asks for a required deploy offset in hours, initially 24
 * with a minimum of 0. Unlike the custom descriptor, it carries no feature flag.
 */
package org.sonatype.nexus.repository.docker.tasks;

import javax.inject.Named;
import javax.inject.Singleton;

import org.sonatype.goodies.i18n.I18N;
import org.sonatype.goodies.i18n.MessageBundle;
import org.sonatype.nexus.common.upgrade.AvailabilityVersion;
import org.sonatype.nexus.formfields.NumberTextFormField;
import org.sonatype.nexus.formfields.RepositoryCombobox;
import org.sonatype.nexus.repository.docker.DockerGCFacet;
import org.sonatype.nexus.scheduling.TaskDescriptorSupport;

@Named
@Singleton
@AvailabilityVersion(from = "1.0")
public class DockerGCTaskDescriptor extends TaskDescriptorSupport
{
  public static final String TYPE_ID = "repository.docker.gc";

  /**
   * Configuration key the form field writes and DockerGCTask reads; it equals the custom
   * descriptor's key but is a separate constant.
   */
  public static final String DEPLOY_OFFSET = "deployOffset";

  public static final Number DEPLOY_OFFSET_INIT_VALUE = 24;

  public static final Number DEPLOY_OFFSET_MIN_VALUE = 0;

  private static final Messages messages = I18N.create(Messages.class);

  public DockerGCTaskDescriptor() {
    super(TYPE_ID, DockerGCTask.class, messages.name(), true, true,
        new RepositoryCombobox("repositoryName", messages.repositoryLabel(),
            messages.repositoryHelpText(), true)
            .includingAnyOfFacets(DockerGCFacet.class).includeAnEntryForAllRepositories(),
                new NumberTextFormField(
                    DEPLOY_OFFSET,
                    "Deploy offset in hours",
                    "Manifests and images deployed within this period before the task starts will not be deleted",
                    true
                ).withInitialValue(DEPLOY_OFFSET_INIT_VALUE).withMinimumValue(DEPLOY_OFFSET_MIN_VALUE));
  }

  /**
   * Task-specific messages.
   */
  private interface Messages
      extends MessageBundle
  {
    /**
     * Reuses the task's own description as the task type name, so both show the same text.
     */
    @DefaultMessage(DockerGCTask.TASK_DESCRIPTION)
    String name();

    @DefaultMessage("Repository")
    String repositoryLabel();

    @DefaultMessage("Select the Docker repository to clean up")
    String repositoryHelpText();
  }
}
