// Stand-in for the host's data session: one database transaction handing out DAO mappers.
package org.sonatype.nexus.datastore.api;

public interface DataSession<T extends DataSession.Transaction>
    extends AutoCloseable
{
  interface Transaction
  {
    void commit();
  }

  /**
   * The MyBatis mapper of the given DAO interface, bound to this session.
   */
  <D> D access(Class<D> daoType);

  T getTransaction();

  /**
   * Closing without a commit rolls the work back.
   */
  @Override
  void close();
}
