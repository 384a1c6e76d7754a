// Stand-in for the host's REST resources: a call served under /service/rest/<key> on the main port by a
// @Named("<key>") bean.
package org.sonatype.nexus.runner;

import com.sun.net.httpserver.HttpExchange;

public interface HostCall
{
  void handle(HttpExchange exchange) throws Exception;
}
