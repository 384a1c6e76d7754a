// Stand-in for the host's content facet base: the content store (MyBatis on H2) and the blob store.
package org.sonatype.nexus.repository.content.facet;

import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.core.type.TypeReference;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.google.common.hash.HashCode;
import com.google.common.hash.HashingInputStream;

import java.io.IOException;
import java.io.InputStream;
import java.io.UncheckedIOException;
import java.time.OffsetDateTime;
import java.util.Collection;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.function.Consumer;
import java.util.function.Function;
import java.util.function.Supplier;

import org.sonatype.nexus.blobstore.api.Blob;
import org.sonatype.nexus.blobstore.api.BlobStore;
import org.sonatype.nexus.common.hash.HashAlgorithm;
import org.sonatype.nexus.datastore.api.DataSession;
import org.sonatype.nexus.repository.FacetSupport;
import org.sonatype.nexus.repository.Format;
import org.sonatype.nexus.repository.Repository;
import org.sonatype.nexus.repository.config.WritePolicy;
import org.sonatype.nexus.repository.content.Asset;
import org.sonatype.nexus.repository.content.fluent.FluentAssets;
import org.sonatype.nexus.repository.content.fluent.FluentBlobs;
import org.sonatype.nexus.repository.content.fluent.FluentComponents;
import org.sonatype.nexus.repository.content.store.FormatStoreManager;
import org.sonatype.nexus.repository.view.Payload;
import org.sonatype.nexus.repository.view.payloads.TempBlob;

import static com.google.common.base.Preconditions.checkNotNull;

public abstract class ContentFacetSupport
    extends FacetSupport
    implements ContentFacet
{
  private static final ObjectMapper MAPPER = new ObjectMapper();

  private final FormatStoreManager formatStoreManager;

  private final Stores stores = new Stores(this::blobStore);

  private final VersionNormalizerService versionNormalizerService = new VersionNormalizerService();

  protected ContentFacetSupport(final FormatStoreManager formatStoreManager) {
    this.formatStoreManager = checkNotNull(formatStoreManager);
  }

  public static class Stores
  {
    public final Supplier<BlobStore> blobStoreProvider;

    Stores(final Supplier<BlobStore> blobStoreProvider) {
      this.blobStoreProvider = checkNotNull(blobStoreProvider);
    }
  }

  /**
   * Versions are stored as given.
   */
  public static class VersionNormalizerService
  {
    public String getNormalizedVersionByFormat(final String version, final Format format) {
      return version;
    }
  }

  public Repository repository() {
    return getRepository();
  }

  public Stores stores() {
    return stores;
  }

  protected DataSession<?> openSession() {
    return formatStoreManager.sessionSupplier().openSession();
  }

  protected VersionNormalizerService versionNormalizerService() {
    return versionNormalizerService;
  }

  protected WritePolicy writePolicy(final Asset asset) {
    return getConfiguredWritePolicy();
  }

  protected WritePolicy getConfiguredWritePolicy() {
    Object policy = getRepository().getConfiguration().attributes("storage").get("writePolicy");
    return policy == null ? WritePolicy.ALLOW : WritePolicy.valueOf(policy.toString().toUpperCase());
  }

  @Override
  public FluentAssets assets() {
    return new FluentAssetsImpl(this);
  }

  @Override
  public FluentComponents components() {
    return new FluentComponentsImpl(this);
  }

  @Override
  public FluentBlobs blobs() {
    return this::ingest;
  }

  private TempBlob ingest(final Payload payload, final Collection<HashAlgorithm> algorithms) {
    BlobStore blobStore = blobStore();
    Map<String, String> headers = new HashMap<>();
    headers.put(BlobStore.REPO_NAME_HEADER, getRepository().getName());
    headers.put(BlobStore.CONTENT_TYPE_HEADER, payload.getContentType());
    headers.put(BlobStore.TEMPORARY_BLOB_HEADER, "true");
    Map<HashAlgorithm, HashingInputStream> hashing = new LinkedHashMap<>();
    try (InputStream in = payload.openInputStream()) {
      InputStream stream = in;
      for (HashAlgorithm algorithm : algorithms) {
        stream = new HashingInputStream(algorithm.function(), stream);
        hashing.put(algorithm, (HashingInputStream) stream);
      }
      Blob blob = blobStore.create(stream, headers);
      Map<HashAlgorithm, HashCode> hashes = new LinkedHashMap<>();
      hashing.forEach((algorithm, hashed) -> hashes.put(algorithm, hashed.hash()));
      return new TempBlob(blob, hashes, blobStore);
    }
    catch (IOException e) {
      throw new UncheckedIOException(e);
    }
  }

  BlobStore blobStore() {
    return formatStoreManager.blobStoreManager().forRepository(getRepository());
  }

  BlobStore blobStore(final String name) {
    return checkNotNull(formatStoreManager.blobStoreManager().get(name), "Blob store %s is not open", name);
  }

  void update(final Consumer<DataSession<?>> work) {
    inTransaction(session -> {
      work.accept(session);
      return null;
    });
  }

  /**
   * Runs the work in one session and commits it.
   */
  <T> T inTransaction(final Function<DataSession<?>, T> work) {
    try (DataSession<?> session = openSession()) {
      T result = work.apply(session);
      session.getTransaction().commit();
      return result;
    }
  }

  static OffsetDateTime now() {
    return OffsetDateTime.now();
  }

  static String toJson(final Object value) {
    try {
      return MAPPER.writeValueAsString(value);
    }
    catch (JsonProcessingException e) {
      throw new IllegalArgumentException(e);
    }
  }

  static Map<String, Object> fromJson(final String json) {
    try {
      return MAPPER.readValue(json, new TypeReference<LinkedHashMap<String, Object>>() { });
    }
    catch (JsonProcessingException e) {
      throw new IllegalStateException(e);
    }
  }
}
