// Stand-in for the host's logic matchers: and/or over matchers, evaluated in order, short-circuit.
package org.sonatype.nexus.repository.view.matchers.logic;

import java.util.List;

import org.sonatype.nexus.repository.view.Matcher;

public final class LogicMatchers
{
  private LogicMatchers() {
  }

  public static Matcher and(final Matcher... matchers) {
    List<Matcher> all = List.of(matchers);
    return context -> all.stream().allMatch(matcher -> matcher.matches(context));
  }

  public static Matcher or(final Matcher... matchers) {
    List<Matcher> all = List.of(matchers);
    return context -> all.stream().anyMatch(matcher -> matcher.matches(context));
  }
}
