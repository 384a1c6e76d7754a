// Stand-in for the host's task base: a configured task that executes once per run.
package org.sonatype.nexus.scheduling;

import org.sonatype.goodies.common.ComponentSupport;

public abstract class TaskSupport
    extends ComponentSupport
{
  private TaskConfiguration configuration = new TaskConfiguration();

  public TaskConfiguration getConfiguration() {
    return configuration;
  }

  public void configure(final TaskConfiguration configuration) {
    this.configuration = configuration;
  }

  public abstract String getMessage();

  public Object call() throws Exception {
    log.info("Task starting: {}", getMessage());
    Object result = execute();
    log.info("Task finished: {}", getMessage());
    return result;
  }

  protected abstract Object execute() throws Exception;
}
