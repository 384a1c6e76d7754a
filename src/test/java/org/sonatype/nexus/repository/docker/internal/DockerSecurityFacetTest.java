package org.sonatype.nexus.repository.docker.internal;

import java.util.Base64;
import java.util.List;

import javax.annotation.Nullable;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.sonatype.nexus.common.app.BaseUrlHolder;
import org.sonatype.nexus.repository.Format;
import org.sonatype.nexus.repository.Repository;
import org.sonatype.nexus.repository.Type;
import org.sonatype.nexus.repository.config.Configuration;
import org.sonatype.nexus.repository.view.Context;
import org.sonatype.nexus.repository.view.Headers;
import org.sonatype.nexus.repository.view.Parameters;
import org.sonatype.nexus.repository.view.Request;
import org.sonatype.nexus.repository.view.Response;
import org.sonatype.nexus.security.SecurityHelper;
import org.sonatype.nexus.security.SecuritySystem;
import org.sonatype.nexus.security.UsersRealm;
import org.sonatype.nexus.security.UsersRealm.User;

import static java.nio.charset.StandardCharsets.UTF_8;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

/**
 * The rights rule: who may do what, and 401 (challenge) versus 403 (denied).
 */
class DockerSecurityFacetTest
{
  private Repository repository;

  @BeforeEach
  void setUp() throws Exception {
    UsersRealm realm = new UsersRealm();
    new SecuritySystem(List.of(realm), realm).configure(List.of(
        new User("admin", "secret", List.of("admin")), new User("reader", "secret", List.of("read"))), true);
    Configuration configuration = new Configuration();
    configuration.setRepositoryName("docker-hosted");
    repository = new Repository(configuration, new Type("hosted"), new Format("docker"));
    repository.attach(new DockerSecurityFacet(new SecurityHelper()));
    BaseUrlHolder.set("http://localhost:8082");
  }

  @Test
  void decidesByActionAndSubject() throws Exception {
    assertNull(authorize(null, "GET", "/v2/demo/manifests/1.0"));
    assertNull(authorize("admin:secret", "PUT", "/v2/demo/manifests/1.0"));
    assertNull(authorize("admin:secret", "GET", "/v2/"));

    // anonymous readers are still challenged on the version check, so clients fetch a token
    Response versionCheck = authorize(null, "GET", "/v2/");
    assertEquals(401, versionCheck.getStatus().getCode());
    assertEquals("Bearer realm=\"http://localhost:8082/v2/token\",service=\"localhost:8082\"",
        versionCheck.getHeaders().get("WWW-Authenticate"));

    Response anonymousPush = authorize(null, "POST", "/v2/demo/blobs/uploads/");
    assertEquals(401, anonymousPush.getStatus().getCode());
    assertTrue(body(anonymousPush).contains("\"code\":\"UNAUTHORIZED\""));
    assertEquals(401, authorize("admin:wrong", "GET", "/v2/demo/manifests/1.0").getStatus().getCode());

    Response readerPush = authorize("reader:secret", "POST", "/v2/demo/blobs/uploads/");
    assertEquals(403, readerPush.getStatus().getCode());
    assertNull(readerPush.getHeaders().get("WWW-Authenticate"));
    assertTrue(body(readerPush).contains("\"code\":\"DENIED\""));
    assertEquals(403, authorize("reader:secret", "DELETE", "/v2/demo/manifests/1.0").getStatus().getCode());
  }

  @Nullable
  private Response authorize(@Nullable final String basic, final String method, final String path) {
    Headers headers = new Headers();
    if (basic != null) {
      headers.set("Authorization", "Basic " + Base64.getEncoder().encodeToString(basic.getBytes(UTF_8)));
    }
    SecuritySystem.authenticate(headers);
    Request request = new Request(method, path, new Parameters(), headers, null);
    return repository.facet(DockerSecurityFacet.class).authorize(new Context(repository, request));
  }

  private static String body(final Response response) throws Exception {
    return new String(response.getPayload().openInputStream().readAllBytes(), UTF_8);
  }
}
