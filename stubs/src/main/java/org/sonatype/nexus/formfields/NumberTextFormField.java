// Stand-in for the host's number field: a form field with an initial and a minimum value.
package org.sonatype.nexus.formfields;

public class NumberTextFormField
    extends FormField
{
  /**
   * All arguments are ignored here; the host's field keeps them.
   */
  public NumberTextFormField(final String id, final String label, final String helpText, final boolean required) {
  }

  public NumberTextFormField withInitialValue(final Number initialValue) {
    return this;
  }

  public NumberTextFormField withMinimumValue(final Number minimumValue) {
    return this;
  }
}
