/*
 * Describes the custom Docker garbage collection task and names DockerGCCustomTask as the class to
 * run. It is marked with the nexus.docker.gc.custom.enabled feature flag. Its form has a required
 * repository combobox limited to repositories with DockerGCFacet, plus an entry for all
 * repositories. It also has a required deploy offset in hours that starts at 24 and has a minimum
 * of 0.
 */
package org.sonatype.nexus.repository.docker.tasks;

import javax.inject.Named;
import javax.inject.Singleton;

import org.sonatype.goodies.i18n.I18N;
import org.sonatype.goodies.i18n.MessageBundle;
import org.sonatype.nexus.common.app.FeatureFlag;
import org.sonatype.nexus.common.upgrade.AvailabilityVersion;
import org.sonatype.nexus.formfields.NumberTextFormField;
import org.sonatype.nexus.formfields.RepositoryCombobox;
import org.sonatype.nexus.repository.docker.DockerGCFacet;
import org.sonatype.nexus.scheduling.TaskDescriptorSupport;

@Named
@Singleton
@FeatureFlag(name = "nexus.docker.gc.custom.enabled")
@AvailabilityVersion(from = "1.0")
public class DockerGCCustomTaskDescriptor extends TaskDescriptorSupport
{
  public static final String TYPE_ID = "repository.docker.gc.custom";

  /**
   * Configuration key written by the form field and read by DockerGCCustomTask, so both sides use
   * this one constant.
   */
  public static final String DEPLOY_OFFSET = "deployOffset";

  /**
   * Also the fallback DockerGCCustomTask uses when the setting is absent; per the help text,
   * anything deployed in the 24 hours before the task starts is kept.
   */
  public static final Number DEPLOY_OFFSET_INIT_VALUE = 24;

  public static final Number DEPLOY_OFFSET_MIN_VALUE = 0;

  private static final Messages messages = I18N.create(Messages.class);

  public DockerGCCustomTaskDescriptor() {
    super(TYPE_ID, DockerGCCustomTask.class, messages.name(), true, true,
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
    @DefaultMessage(DockerGCCustomTask.TASK_DESCRIPTION)
    String name();

    @DefaultMessage("Repository")
    String repositoryLabel();

    @DefaultMessage("Select the Docker repository to clean up (Potential data loss if used incorrectly. Please contact support for any queries/concerns before to run)")
    String repositoryHelpText();
  }
}
