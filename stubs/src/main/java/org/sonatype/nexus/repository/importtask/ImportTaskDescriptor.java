// Stand-in for the host's import task descriptor: import a directory of files into a repository.
package org.sonatype.nexus.repository.importtask;

import javax.inject.Named;
import javax.inject.Singleton;

import org.sonatype.nexus.scheduling.TaskDescriptorSupport;

@Named
@Singleton
public class ImportTaskDescriptor
    extends TaskDescriptorSupport
{
  public static final String TYPE_ID = "repository.import";

  public static final String DIRECTORY = "directory";

  public static final String HARD_LINKING = "hardLinking";

  public ImportTaskDescriptor() {
    super(TYPE_ID, ImportTask.class, "Repository - Import external components", true, true);
  }
}
