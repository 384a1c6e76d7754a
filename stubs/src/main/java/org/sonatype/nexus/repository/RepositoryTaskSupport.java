// Stand-in for the host's repository task base: runs the task on the named repository or on all it applies to.
package org.sonatype.nexus.repository;

import javax.inject.Inject;

import org.sonatype.nexus.repository.manager.RepositoryManager;
import org.sonatype.nexus.scheduling.TaskSupport;

import static com.google.common.base.Preconditions.checkArgument;
import static com.google.common.base.Preconditions.checkNotNull;

public abstract class RepositoryTaskSupport
    extends TaskSupport
{
  public static final String REPOSITORY_NAME_FIELD_ID = "repositoryName";

  public static final String ALL_REPOSITORIES = "*";

  private RepositoryManager repositoryManager;

  @Inject
  public void install(final RepositoryManager repositoryManager) {
    this.repositoryManager = checkNotNull(repositoryManager);
  }

  @Override
  protected Object execute() throws Exception {
    String name = checkNotNull(getConfiguration().getString(REPOSITORY_NAME_FIELD_ID), "repositoryName");
    if (ALL_REPOSITORIES.equals(name)) {
      for (Repository repository : repositoryManager.browse()) {
        if (appliesTo(repository)) {
          execute(repository);
        }
      }
    }
    else {
      Repository repository = repositoryManager.get(name);
      checkArgument(repository != null, "Missing repository: %s", name);
      checkArgument(appliesTo(repository), "Task does not apply to repository: %s", name);
      execute(repository);
    }
    return null;
  }

  protected abstract void execute(Repository repository);

  protected abstract boolean appliesTo(Repository repository);
}
