// Stand-in for the host's format store module: binds the format's FormatStoreManager under its @Named value.
package org.sonatype.nexus.repository.content.store;

import com.google.inject.AbstractModule;
import com.google.inject.Provider;
import com.google.inject.name.Names;

import javax.inject.Named;

import org.sonatype.nexus.blobstore.api.BlobStoreManager;
import org.sonatype.nexus.datastore.api.DataSessionSupplier;

/**
 * The type arguments are ignored here, while the host's module uses them to bind the format's
 * stores.
 */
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
