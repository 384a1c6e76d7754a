// Stand-in for the host's scheduler: creates a task from its descriptor by type id and runs it now.
package org.sonatype.nexus.scheduling;

import com.google.inject.Injector;

import java.util.List;
import java.util.Map;

import javax.inject.Inject;
import javax.inject.Named;
import javax.inject.Singleton;

import org.sonatype.goodies.common.ComponentSupport;
import org.sonatype.nexus.common.app.FeatureFlag;

import static com.google.common.base.Preconditions.checkNotNull;

@Named
@Singleton
public class TaskRunner
    extends ComponentSupport
{
  private final Injector injector;

  private final List<TaskDescriptorSupport> descriptors;

  @Inject
  public TaskRunner(final Injector injector, final List<TaskDescriptorSupport> descriptors) {
    this.injector = checkNotNull(injector);
    this.descriptors = checkNotNull(descriptors);
  }

  public Object run(final String typeId, final Map<String, String> fields) throws Exception {
    TaskDescriptorSupport descriptor = descriptors.stream()
        .filter(d -> d.getId().equals(typeId) && offered(d))
        .findFirst()
        .orElseThrow(() -> new IllegalArgumentException("Unknown task type: " + typeId));

    TaskConfiguration configuration = new TaskConfiguration();
    fields.forEach(configuration::setString);

    TaskSupport task = injector.getInstance(descriptor.getType());
    task.configure(configuration);
    return task.call();
  }

  /**
   * A descriptor with a feature flag is offered only while the flag's system property is true.
   */
  private static boolean offered(final TaskDescriptorSupport descriptor) {
    FeatureFlag flag = descriptor.getClass().getAnnotation(FeatureFlag.class);
    return flag == null || Boolean.getBoolean(flag.name());
  }
}
