// Stand-in for the host's licensed feature: what a licence may grant, by id.
package org.sonatype.licensing.feature;

public interface Feature
{
  String getId();
}
