// Stand-in for the host's data session supplier: MyBatis over an H2 database opened by the runner.
package org.sonatype.nexus.datastore.api;

import java.util.List;

import javax.inject.Named;
import javax.inject.Singleton;

import org.apache.ibatis.datasource.pooled.PooledDataSource;
import org.apache.ibatis.mapping.Environment;
import org.apache.ibatis.session.Configuration;
import org.apache.ibatis.session.SqlSession;
import org.apache.ibatis.session.SqlSessionFactory;
import org.apache.ibatis.session.SqlSessionFactoryBuilder;
import org.apache.ibatis.transaction.jdbc.JdbcTransactionFactory;
import org.sonatype.nexus.repository.content.store.AssetBlobDAO;
import org.sonatype.nexus.repository.content.store.AssetDAO;
import org.sonatype.nexus.repository.content.store.ComponentDAO;

import static com.google.common.base.Preconditions.checkNotNull;
import static com.google.common.base.Preconditions.checkState;

@Named
@Singleton
public class DataSessionSupplier
{
  private PooledDataSource dataSource;

  private SqlSessionFactory factory;

  public synchronized void open(final String jdbcUrl) {
    checkState(factory == null, "Already open");
    dataSource = new PooledDataSource("org.h2.Driver", jdbcUrl, "sa", "");
    Configuration configuration =
        new Configuration(new Environment("content", new JdbcTransactionFactory(), dataSource));
    configuration.setMapUnderscoreToCamelCase(true);
    factory = new SqlSessionFactoryBuilder().build(configuration);
    List.of(ComponentDAO.class, AssetBlobDAO.class, AssetDAO.class).forEach(this::register);
  }

  public synchronized void close() {
    if (dataSource != null) {
      dataSource.forceCloseAll();
      dataSource = null;
      factory = null;
    }
  }

  public DataSession<?> openSession() {
    checkState(factory != null, "Content store is not open");
    return new Session(factory.openSession());
  }

  private synchronized void register(final Class<?> daoType) {
    Configuration configuration = factory.getConfiguration();
    if (!configuration.hasMapper(daoType)) {
      configuration.addMapper(daoType);
      String schema = daoType.getName() + ".createSchema";
      if (configuration.hasStatement(schema)) {
        try (SqlSession session = factory.openSession(true)) {
          session.update(schema);
        }
      }
    }
  }

  private class Session
      implements DataSession<Session>, DataSession.Transaction
  {
    private final SqlSession sqlSession;

    Session(final SqlSession sqlSession) {
      this.sqlSession = checkNotNull(sqlSession);
    }

    @Override
    public <D> D access(final Class<D> daoType) {
      register(daoType);
      return sqlSession.getMapper(daoType);
    }

    @Override
    public Session getTransaction() {
      return this;
    }

    @Override
    public void commit() {
      sqlSession.commit();
    }

    @Override
    public void close() {
      sqlSession.close();
    }
  }
}
