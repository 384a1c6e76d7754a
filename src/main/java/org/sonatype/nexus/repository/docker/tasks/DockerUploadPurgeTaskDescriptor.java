/*
 * Describes the scheduled task that deletes incomplete Docker uploads and names
 * DockerUploadPurgeTask as the class to run. Its only form field is a required age in hours,
 * stored under the key age, starting at 24 with a minimum of 0. Per its help text, uploads older
 * than that age are deleted.
 */
package org.sonatype.nexus.repository.docker.tasks;

import javax.inject.Named;
import javax.inject.Singleton;

import org.sonatype.nexus.common.upgrade.AvailabilityVersion;
import org.sonatype.nexus.formfields.NumberTextFormField;
import org.sonatype.nexus.scheduling.TaskDescriptorSupport;

@Named
@Singleton
@AvailabilityVersion(from = "1.0")
public class DockerUploadPurgeTaskDescriptor
    extends TaskDescriptorSupport
{

  public static final String TYPE_ID = "repository.docker.upload-purge";

  /**
   * A plain string constant, not taken from a message bundle as in the garbage collection
   * descriptors.
   */
  public static final String TASK_NAME = "Docker - Delete incomplete uploads";

  public static final Number AGE_HOURS_INIT_VALUE = 24;

  public static final Number AGE_HOURS_MIN_VALUE = 0;

  public DockerUploadPurgeTaskDescriptor() {
    super(
        TYPE_ID,
        DockerUploadPurgeTask.class,
        TASK_NAME,
        true,
        true,
        new NumberTextFormField(
            "age",
            "Age in hours",
            "Delete incomplete docker uploads that are older than the specified " +
                "age in hours.",
            true
        ).withInitialValue(AGE_HOURS_INIT_VALUE).withMinimumValue(AGE_HOURS_MIN_VALUE)
    );
  }
}
