// Stand-in for the host's form field: a task's setting as a UI shows it; nothing here reads it.
package org.sonatype.nexus.formfields;

public abstract class FormField
{
}
