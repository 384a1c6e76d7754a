// Stand-in for the host's message lookup: a bundle proxy answering each method with its default text.
package org.sonatype.goodies.i18n;

import java.lang.reflect.Proxy;

import org.sonatype.goodies.i18n.MessageBundle.DefaultMessage;

public final class I18N
{
  private I18N() {
  }

  /**
   * Only the default texts are used; no bundle files are read.
   */
  public static <T extends MessageBundle> T create(final Class<T> type) {
    return type.cast(Proxy.newProxyInstance(type.getClassLoader(), new Class<?>[]{type}, (proxy, method, args) -> {
      DefaultMessage message = method.getAnnotation(DefaultMessage.class);
      if (message == null) {
        return method.getName();
      }
      return args == null ? message.value() : String.format(message.value(), args);
    }));
  }
}
