package org.sonatype.nexus.repository.docker.internal;

import java.net.URI;
import java.util.List;

import javax.annotation.Nullable;
import javax.inject.Inject;
import javax.inject.Named;

import org.apache.shiro.subject.Subject;
import org.sonatype.nexus.common.app.BaseUrlHolder;
import org.sonatype.nexus.repository.FacetSupport;
import org.sonatype.nexus.repository.http.HttpStatus;
import org.sonatype.nexus.repository.security.SecurityFacet;
import org.sonatype.nexus.repository.view.Context;
import org.sonatype.nexus.repository.view.Request;
import org.sonatype.nexus.repository.view.Response;
import org.sonatype.nexus.security.SecurityHelper;
import org.sonatype.nexus.security.anonymous.AnonymousHelper;

import static com.google.common.base.Preconditions.checkNotNull;

/**
 * Docker repository security: reads need "read", deletes "delete", other writes "add". A subject that
 * has not signed in is sent to the token endpoint with a Bearer challenge (401); a signed-in one
 * lacking the right is denied (403).
 */
@Named
public class DockerSecurityFacet
    extends FacetSupport
    implements SecurityFacet
{
  private final SecurityHelper securityHelper;

  @Inject
  public DockerSecurityFacet(final SecurityHelper securityHelper) {
    this.securityHelper = checkNotNull(securityHelper);
  }

  @Nullable
  @Override
  public Response authorize(final Context context) {
    Request request = context.getRequest();
    Subject subject = securityHelper.subject();
    // The version check challenges every subject without credentials, even anonymous readers:
    // clients read the challenge only there, and without it they never send their credentials.
    boolean challenge = "/v2/".equals(request.getPath()) && !subject.isAuthenticated();
    // A null result lets the request proceed.
    if (!challenge && securityHelper.isPermitted(getRepository().getName(), action(request.getAction()))) {
      return null;
    }
    // The anonymous subject may count as authenticated. It gets 401 with a challenge, not 403, so
    // clients can still sign in.
    if (subject.isAuthenticated() && !AnonymousHelper.isAnonymous(subject)) {
      return error(HttpStatus.FORBIDDEN, V2Error.DENIED);
    }
    Response response = error(HttpStatus.UNAUTHORIZED, V2Error.UNAUTHORIZED);
    String baseUrl = BaseUrlHolder.get();
    // The realm is the token endpoint under the base URL; the service is the base URL's authority,
    // its host and any port.
    response.getHeaders().set("WWW-Authenticate", "Bearer realm=\"" + baseUrl + "/v2/token\",service=\""
        + URI.create(baseUrl).getAuthority() + "\"");
    return response;
  }

  private static String action(final String method) {
    switch (method) {
      case "GET":
      case "HEAD":
        return "read";
      case "DELETE":
        return "delete";
      // PUT, POST, PATCH and any other method need "add".
      default:
        return "add";
    }
  }

  private static Response error(final int code, final V2Error error) {
    return V2Handlers.errorResponse(code, List.of(error));
  }
}
