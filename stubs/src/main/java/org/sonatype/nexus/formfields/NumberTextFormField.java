// Stand-in for the host's number field: a form field with an initial and a minimum value.
package org.sonatype.nexus.formfields;

public class NumberTextFormField
    extends FormField<Number>
{
  private Number minimumValue;

  public NumberTextFormField(final String id, final String label, final String helpText, final boolean required) {
    super(id, label, helpText, required);
  }

  public NumberTextFormField withInitialValue(final Number initialValue) {
    setInitialValue(initialValue);
    return this;
  }

  public NumberTextFormField withMinimumValue(final Number minimumValue) {
    this.minimumValue = minimumValue;
    return this;
  }

  @Override
  public void validate(final String value) {
    if (minimumValue != null && Double.parseDouble(value) < minimumValue.doubleValue()) {
      throw new IllegalArgumentException(getId() + " must be at least " + minimumValue);
    }
  }
}
