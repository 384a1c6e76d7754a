// Stand-in for the host's request context: repository, request, shared attributes and the handler chain.
package org.sonatype.nexus.repository.view;

import java.util.Iterator;
import java.util.List;

import org.sonatype.nexus.common.collect.AttributesMap;
import org.sonatype.nexus.repository.Repository;

import static com.google.common.base.Preconditions.checkNotNull;
import static com.google.common.base.Preconditions.checkState;

public class Context
{
  private final Repository repository;

  private final Request request;

  private final AttributesMap attributes = new AttributesMap();

  private Iterator<Handler> handlers;

  public Context(final Repository repository, final Request request) {
    this.repository = checkNotNull(repository);
    this.request = checkNotNull(request);
  }

  public Repository getRepository() {
    return repository;
  }

  public Request getRequest() {
    return request;
  }

  public AttributesMap getAttributes() {
    return attributes;
  }

  /**
   * Runs the given handler chain from its first handler.
   */
  public Response start(final List<Handler> chain) throws Exception {
    handlers = chain.iterator();
    return proceed();
  }

  /**
   * Runs the next handler of the chain.
   */
  public Response proceed() throws Exception {
    checkState(handlers != null && handlers.hasNext(), "End of handler chain");
    return handlers.next().handle(this);
  }
}
