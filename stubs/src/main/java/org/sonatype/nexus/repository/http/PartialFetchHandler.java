// Stand-in for the host's partial fetch handler: one byte range of a 200 answer as 206, else 416.
package org.sonatype.nexus.repository.http;

import com.google.common.io.ByteStreams;

import java.io.InputStream;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.inject.Named;
import javax.inject.Singleton;

import org.sonatype.nexus.repository.view.Context;
import org.sonatype.nexus.repository.view.Handler;
import org.sonatype.nexus.repository.view.Payload;
import org.sonatype.nexus.repository.view.Response;
import org.sonatype.nexus.repository.view.Status;
import org.sonatype.nexus.repository.view.payloads.StreamPayload;

@Named
@Singleton
public class PartialFetchHandler
    implements Handler
{
  private static final Pattern RANGE = Pattern.compile("bytes=(\\d*)-(\\d*)");

  @Override
  public Response handle(final Context context) throws Exception {
    Response response = context.proceed();
    String range = context.getRequest().getHeaders().get("Range");
    Payload payload = response.getPayload();
    if (range == null || !HttpMethods.GET.equals(context.getRequest().getAction())
        || response.getStatus().getCode() != HttpStatus.OK || payload == null || payload.getSize() < 0) {
      return response;
    }
    Matcher m = RANGE.matcher(range.trim());
    if (!m.matches() || (m.group(1).isEmpty() && m.group(2).isEmpty())) {
      return response; // several ranges or another unit: send it whole
    }
    long size = payload.getSize();
    long first;
    long last;
    if (m.group(1).isEmpty()) {
      first = Math.max(0, size - Long.parseLong(m.group(2)));
      last = size - 1;
    }
    else {
      first = Long.parseLong(m.group(1));
      last = m.group(2).isEmpty() ? size - 1 : Math.min(Long.parseLong(m.group(2)), size - 1);
      if (last < first && first < size) {
        return response; // invalid range: ignored
      }
    }
    if (first >= size || last < first) {
      return new Response.Builder().status(Status.failure(HttpStatus.REQUESTED_RANGE_NOT_SATISFIABLE))
          .header("Content-Range", "bytes */" + size).build();
    }
    long length = last - first + 1;
    Payload part = new StreamPayload(() -> {
      InputStream in = payload.openInputStream();
      ByteStreams.skipFully(in, first);
      return ByteStreams.limit(in, length);
    }, length, payload.getContentType());
    return new Response.Builder().copy(response).status(Status.success(HttpStatus.PARTIAL_CONTENT))
        .header("Content-Range", "bytes " + first + "-" + last + "/" + size).payload(part).build();
  }
}
