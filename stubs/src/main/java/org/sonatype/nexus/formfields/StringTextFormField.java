// Stand-in for the host's text field: a form field holding a string.
package org.sonatype.nexus.formfields;

public class StringTextFormField
    extends FormField<String>
{
  public StringTextFormField(final String id, final String label, final String helpText, final boolean required) {
    super(id, label, helpText, required);
  }

  public StringTextFormField withInitialValue(final String initialValue) {
    setInitialValue(initialValue);
    return this;
  }
}
