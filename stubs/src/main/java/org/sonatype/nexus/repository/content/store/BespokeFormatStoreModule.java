// Stand-in for the host's format store module: binds the format's FormatStoreManager under the
// module's @Named value (Sisu installs @Named modules). The type arguments name the format's stores.
package org.sonatype.nexus.repository.content.store;

import javax.inject.Named;

import com.google.inject.AbstractModule;
import com.google.inject.Provider;
import com.google.inject.name.Names;
import org.sonatype.nexus.blobstore.api.BlobStoreManager;
import org.sonatype.nexus.datastore.api.DataSessionSupplier;

public abstract class BespokeFormatStoreModule<R, C, A, B>
    extends AbstractModule
{
  @Override
  protected void configure() {
    Provider<DataSessionSupplier> sessionSupplier = getProvider(DataSessionSupplier.class);
    Provider<BlobStoreManager> blobStoreManager = getProvider(BlobStoreManager.class);
    bind(FormatStoreManager.class)
        .annotatedWith(Names.named(getClass().getAnnotation(Named.class).value()))
        .toInstance(new FormatStoreManager(sessionSupplier::get, blobStoreManager::get));
  }
}
