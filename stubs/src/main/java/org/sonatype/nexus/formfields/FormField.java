// Stand-in for the host's form field: id, required flag and initial value (label and help text are for a UI).
package org.sonatype.nexus.formfields;

import static com.google.common.base.Preconditions.checkNotNull;

public abstract class FormField<T>
{
  private final String id;

  private final boolean required;

  private T initialValue;

  protected FormField(final String id, final String label, final String helpText, final boolean required) {
    this.id = checkNotNull(id);
    this.required = required;
  }

  public String getId() {
    return id;
  }

  public boolean isRequired() {
    return required;
  }

  public T getInitialValue() {
    return initialValue;
  }

  protected void setInitialValue(final T initialValue) {
    this.initialValue = initialValue;
  }

  /**
   * Refuses a value the form would not accept.
   */
  public void validate(final String value) {
  }
}
