// Stand-in for the host's task descriptor: type id and task class of a task (name, flags and form fields are for a UI).
package org.sonatype.nexus.scheduling;

import org.sonatype.nexus.formfields.FormField;

import static com.google.common.base.Preconditions.checkNotNull;

public abstract class TaskDescriptorSupport
{
  private final String id;

  private final Class<? extends TaskSupport> type;

  public TaskDescriptorSupport(
      final String id,
      final Class<? extends TaskSupport> type,
      final String name,
      final boolean visible,
      final boolean exposed,
      final FormField... formFields)
  {
    // The name, visible, exposed and formFields arguments are dropped in this stub, unlike the
    // host's descriptor, which keeps them.
    this.id = checkNotNull(id);
    this.type = checkNotNull(type);
  }

  public String getId() {
    return id;
  }

  public Class<? extends TaskSupport> getType() {
    return type;
  }
}
