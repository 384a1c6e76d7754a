// Stand-in for the host's task descriptor: type id, task class and form fields of a task (name and flags are for a UI).
package org.sonatype.nexus.scheduling;

import java.util.List;

import org.sonatype.nexus.formfields.FormField;

import static com.google.common.base.Preconditions.checkNotNull;

public abstract class TaskDescriptorSupport
{
  private final String id;

  private final Class<? extends TaskSupport> type;

  private final List<FormField<?>> formFields;

  public TaskDescriptorSupport(
      final String id,
      final Class<? extends TaskSupport> type,
      final String name,
      final boolean visible,
      final boolean exposed,
      final FormField<?>... formFields)
  {
    this.id = checkNotNull(id);
    this.type = checkNotNull(type);
    this.formFields = List.of(formFields);
  }

  public String getId() {
    return id;
  }

  public Class<? extends TaskSupport> getType() {
    return type;
  }

  public List<FormField<?>> getFormFields() {
    return formFields;
  }
}
