// Stand-in for the host's REST resources: a @Named("<key>") bean serves /service/rest/<key> on the main port.
package runner;

import com.sun.net.httpserver.HttpExchange;

public interface HostCall
{
  void handle(HttpExchange exchange) throws Exception;
}
