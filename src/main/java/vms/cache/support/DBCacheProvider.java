/*
 * Stores cache entries as rows of a db_cache table through JDBC, with columns key, value, group,
 * expires in seconds, and created. Each public method borrows its own connection from the data
 * source, runs its statements, and closes the connection in finally, turning SQLException into
 * JdbcException that carries the SQL state and message as text. Reads check expiry in Java against
 * the created timestamp and delete stale rows on the spot. Only string contents can be stored,
 * since values go through setString.
 */
package vms.cache.support;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Timestamp;

import javax.sql.DataSource;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import vms.cache.CacheContent;
import vms.cache.ICacheProvider;
import vms.common.db.jdbc.JdbcException;

public class DBCacheProvider implements ICacheProvider {
  private static final Logger log = LoggerFactory.getLogger(DBCacheProvider.class);
  
  /**
   * Must be set, for example through setDataSource, before any cache call; every method calls
   * getConnection on it.
   */
  private DataSource dataSource;
  
  public void init(){
    log.info("DBCacheProvider inited.{}",dataSource);
  }
  
  @Override
  public String toString() {
    return "DBCacheProvider written by sample.dev 2014-10";
  }
  
  public CacheContent getFromCache(String key) throws Exception {
    CacheContent content=null;
    
    Connection connection = null;
    try {
      connection = getDataSource().getConnection();
      // No auto-insert here: a miss or an expired row simply returns null.
      content=this.getFromCache(key, connection,false,null);
    }
    catch(SQLException e) {
      throw new JdbcException(e.getSQLState() + ":" + e.getMessage());
    }
    finally {
      try {
        if (connection != null) connection.close();
      }
      catch (Exception e) { }
    }
    
    return content;
  }
  
  /**
   * When autoInsert is true and nothing live is found, autoContent is written under key and null
   * is still returned; autoContent must then be non-null because putIntoCache reads it.
   */
  public CacheContent getFromCache(String key,boolean autoInsert,CacheContent autoContent) throws Exception {
    CacheContent content=null;
    
    Connection connection = null;
    try {
      connection = getDataSource().getConnection();
      content=this.getFromCache(key, connection,autoInsert,autoContent);
    }
    catch(SQLException e) {
      throw new JdbcException(e.getSQLState() + ":" + e.getMessage());
    }
    finally {
      try {
        if (connection != null) connection.close();
      }
      catch (Exception e) { }
    }
    
    return content;
  }

  private CacheContent getFromCache(String key,Connection connection,boolean autoInsert,CacheContent autoContent) throws Exception {
    String sql="select `value`,`group`,`expires`,`created` from db_cache where `key` = ?";
    PreparedStatement ps = connection.prepareStatement(sql);
    ps.setString(1, key);
    ResultSet rs=ps.executeQuery();
    
    CacheContent content=null;
    if(rs.next()){
      String value=rs.getString(1);
      String group=rs.getString(2);
      int expires=rs.getInt(3);
      Timestamp time=rs.getTimestamp(4);
      
      // An expires of 0 or less never expires. Otherwise, for example, expires=120 with created at
      // T ms is stale once now passes T+120000, and the row is deleted over the same connection.
      if(expires>0 && System.currentTimeMillis()>expires*1000L+time.getTime()){
        this.removeFromCache(key,connection);
        log.warn("cache expired.Now=" + System.currentTimeMillis() + ",Expired="+ expires);
      }else{
        content=new CacheContent();
        content.setKey(key);
        content.setContent(value);
        content.setCacheGroup(group);
        // lastModified comes from created, so getExpired on the result agrees with the check
        // above.
        content.setCacheTime(expires);
        content.setLastModified(time.getTime());
      }
    }
    
    rs.close();
    ps.close();
    
    if(content==null && autoInsert){
      // Runs on a fresh connection opened by putIntoCache, not on the one passed in.
      this.putIntoCache(key, autoContent);
    }
    
    return content;
  }

  public void putIntoCache(String key, CacheContent content) throws Exception {
    Connection connection = null;
    try {
      connection = getDataSource().getConnection();
      
      // REPLACE INTO overwrites any existing row that clashes on a unique key; created is not
      // supplied in this statement.
      String sql="replace into db_cache set `key`=?,`value`=?,`group`=?,`expires`=?";
      PreparedStatement ps = connection.prepareStatement(sql);
      ps.setString(1, key);
      // The cast throws ClassCastException for non-String content.
      ps.setString(2, (String) content.getContent());
      ps.setString(3,content.getCacheGroup());
      ps.setInt(4,content.getCacheTime());
      ps.executeUpdate();
      ps.close();
    }
    catch(SQLException e) {
      throw new JdbcException(e.getSQLState() + ":" + e.getMessage());
    }
    finally {
      try {
        if (connection != null) connection.close();
      }
      catch (Exception e) { }
    }
  }

  public void removeFromCache(String key) throws Exception {
    Connection connection = null;
    try {
      connection = getDataSource().getConnection();
      this.removeFromCache(key,connection);
    }
    catch(SQLException e) {
      throw new JdbcException(e.getSQLState() + ":" + e.getMessage());
    }
    finally {
      try {
        if (connection != null) connection.close();
      }
      catch (Exception e) { }
    }
  }

  /**
   * Deletes every row whose group equals the argument in a single statement.
   */
  public void removeGroupFromCache(String group) throws Exception {
    Connection connection = null;
    try {
      connection = getDataSource().getConnection();
      
      String sql="delete from db_cache where `group`=?";
      PreparedStatement ps = connection.prepareStatement(sql);
      ps.setString(1, group);
      ps.executeUpdate();
      ps.close();
    }
    catch(SQLException e) {
      throw new JdbcException(e.getSQLState() + ":" + e.getMessage());
    }
    finally {
      try {
        if (connection != null) connection.close();
      }
      catch (Exception e) { }
    }
  }

  private void removeFromCache(String key,Connection connection) throws Exception {
    String sql="delete from db_cache where `key`=?";
    PreparedStatement ps = connection.prepareStatement(sql);
    ps.setString(1, key);
    ps.executeUpdate();
    ps.close();
  }

  public DataSource getDataSource() {
    return dataSource;
  }

  public void setDataSource(DataSource dataSource) {
    this.dataSource = dataSource;
  }

}
