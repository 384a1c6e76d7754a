// Stand-in for the host's token parser: {name} and {name:regex} tokens, null when the path does not match.
package org.sonatype.nexus.repository.view.matchers.token;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.annotation.Nullable;

public class TokenParser
{
  private final Pattern pattern;

  private final List<String> names = new ArrayList<>();

  public TokenParser(final String template) {
    StringBuilder regex = new StringBuilder();
    int i = 0;
    while (i < template.length()) {
      int open = template.indexOf('{', i);
      if (open < 0) {
        regex.append(Pattern.quote(template.substring(i)));
        break;
      }
      regex.append(Pattern.quote(template.substring(i, open)));
      int close = template.indexOf('}', open);
      String token = template.substring(open + 1, close);
      int colon = token.indexOf(':');
      String name = colon < 0 ? token : token.substring(0, colon);
      names.add(name);
      regex.append("(?<").append(name).append('>').append(colon < 0 ? "[^/]+" : token.substring(colon + 1)).append(')');
      i = close + 1;
    }
    this.pattern = Pattern.compile(regex.toString());
  }

  @Nullable
  public Map<String, String> parse(final String path) {
    Matcher matcher = pattern.matcher(path);
    if (!matcher.matches()) {
      return null;
    }
    Map<String, String> tokens = new LinkedHashMap<>();
    for (String name : names) {
      tokens.put(name, matcher.group(name));
    }
    return tokens;
  }
}
