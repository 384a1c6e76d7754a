/*
 * Integration test through the running server's HTTP API: it opens a blob upload, sends one chunk
 * with PATCH, then runs the upload purge task twice. With an age of 24 hours the fresh upload
 * survives and its status answers 204. With an age of 0 it is purged, so the status request
 * answers 404 with the BLOB_UPLOAD_UNKNOWN code.
 */
package org.sonatype.nexus.repository.docker.internal;

import java.net.http.HttpResponse;
import java.util.Map;

import org.junit.jupiter.api.Test;
import org.sonatype.nexus.scheduling.TaskRunner;

import static java.nio.charset.StandardCharsets.UTF_8;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

/**
 * The purge of incomplete uploads by age.
 */
class DockerHostedUploadTest
    extends RunnerFixture
{
  @Test
  void purgeTaskDeletesUploadsOlderThanTheAge() throws Exception {
    String location = header(send("POST", "/v2/demo/left/blobs/uploads/", null), "Location");
    assertEquals(202, send("PATCH", location, "abc".getBytes(UTF_8)).statusCode());
    TaskRunner tasks = runner.getInjector().getInstance(TaskRunner.class);

    tasks.run("repository.docker.upload-purge", Map.of("age", "24"));
    assertEquals(204, send("GET", location, null).statusCode());

    tasks.run("repository.docker.upload-purge", Map.of("age", "0"));
    HttpResponse<String> purged = send("GET", location, null);
    assertEquals(404, purged.statusCode());
    assertTrue(purged.body().contains("BLOB_UPLOAD_UNKNOWN"), purged.body());
  }
}
