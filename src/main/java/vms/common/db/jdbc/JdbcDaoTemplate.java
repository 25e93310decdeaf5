/*
 * Builds and runs CRUD SQL for annotated JdbcEntity classes over Spring JdbcTemplate. Writes go to
 * the master data source, and reads go to a slave picked at random and kept for the calling
 * thread. JdbcEntityUtils supplies the table name and ordered (db column, field name) pairs with
 * the id column first; delete, update and loadById use index 0 as the primary key. init must run
 * after setDataSource, and after any setSlaveDataSources call, because the templates are only
 * created there. Rows map back to objects by column position through direct field access, and
 * errors are wrapped in JdbcException.
 */
package vms.common.db.jdbc;

import com.google.common.base.Objects;

import java.io.Serializable;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Random;

import javax.sql.DataSource;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.BeanUtils;
import org.springframework.beans.ConfigurablePropertyAccessor;
import org.springframework.beans.PropertyAccessorFactory;
import org.springframework.jdbc.core.JdbcTemplate;
import org.springframework.jdbc.core.RowMapper;
import org.springframework.jdbc.core.namedparam.NamedParameterJdbcTemplate;
import org.springframework.transaction.annotation.Propagation;
import org.springframework.transaction.annotation.Transactional;
import org.springframework.util.Assert;

import vms.common.db.QueryParam;

/**
 * JDBC DAO模板类
 */
public abstract class JdbcDaoTemplate {

	protected final Logger log = LoggerFactory.getLogger(JdbcDaoTemplate.class);

	private DataSource dataSource;

	/**
	 * Starts empty; the setter may replace it with null, which init tolerates.
	 */
	private List<DataSource> slaveDataSources = new ArrayList<DataSource>();

	private JdbcTemplate _master;

	/**
	 * Stays null when no slaves are configured, which makes getSlaveJdbcTemplate fall back to the
	 * master.
	 */
	private List<JdbcTemplate> _slaves;

	/**
	 * Per-thread slave index, chosen once and never cleared, so every read on a thread, including
	 * a pooled thread, hits the same slave.
	 */
	private ThreadLocal<Integer> currentSlaveId = new ThreadLocal<Integer>();

	public void init() {
		log.debug("in init");
		// Assert.notNull throws IllegalArgumentException if no master data source was set before
		// init.
		Assert.notNull(dataSource);
		_master = new JdbcTemplate(this.dataSource);
		log.debug("init master datasource");
		if (this.slaveDataSources != null && this.slaveDataSources.size() > 0) {
			_slaves = new ArrayList<JdbcTemplate>();
			log.debug("init slave datasource,counts={}", this.slaveDataSources.size());
			for (DataSource slave : this.slaveDataSources) {
				JdbcTemplate jdbcTemplate = new JdbcTemplate(slave);
				_slaves.add(jdbcTemplate);
			}
		}
	}

	/**
	 * 取得JdbcTemplate，master
	 * 
	 * @return
	 */
	public JdbcTemplate getJdbcTemplate() {
		return _master;
	}

	/**
	 * 取得slave的JdbcTemplate,若不支持slave,则返回master,一般用于查询
	 * 
	 * @return
	 */
	public JdbcTemplate getSlaveJdbcTemplate() {
		// Without slaves, reads use the master.
		if (_slaves == null) {
			return getJdbcTemplate();
		}
		Integer slaveId = this.currentSlaveId.get();
		if (slaveId == null) {
			// Example: with 3 slaves, nextInt(3) gives 0, 1 or 2, and that index is stored for
			// this thread.
			Random random = new Random();
			slaveId = random.nextInt(_slaves.size());
			if (this.currentSlaveId != null) {
				this.currentSlaveId.set(slaveId);
			}
		}
		log.debug("getSlaveJdbcTemplate index=" + slaveId);
		return _slaves.get(slaveId);
	}

	/**
	 * 插入数据
	 * 
	 * @param entity
	 * @return
	 * @throws JdbcException
	 */
	@Transactional(propagation = Propagation.REQUIRED, rollbackFor = JdbcException.class)
	public <T extends JdbcEntity> T insert(T entity) throws JdbcException {
		try {
			// The timestamp is set before field values are read, so it is written if createDate is
			// a mapped column.
			entity.setCreateDate(new Date());
			String table = JdbcEntityUtils.getTableName(entity.getClass());
			List<String[]> columns = JdbcEntityUtils.getColumnNames(entity.getClass());

			StringBuffer sb = new StringBuffer();
			sb.append("insert into ").append(table).append("(");
			// Example: table user with columns id and name gives "insert into user(`id`,`name`)
			// values(?,?);".
			for (int i = 0; i < columns.size(); i++) {
				String dbColumn = columns.get(i)[0];
				sb.append(columnToString(dbColumn)).append(",");
			}
			// Drops the trailing comma; with no columns the statement becomes "insert into t()
			// values();".
			if (columns.size() > 0) {
				sb.setLength(sb.length() - 1);
			}
			sb.append(") values(");
			for (int i = 0; i < columns.size(); i++) {
				sb.append("?").append(",");
			}
			if (columns.size() > 0) {
				sb.setLength(sb.length() - 1);
			}
			sb.append(");");
			String insertSql = sb.toString();
			log.debug("insert sql=" + insertSql + ",values=" + Objects.toStringHelper(entity).toString());
			Object[] values = new Object[columns.size()];
			ConfigurablePropertyAccessor accessor = PropertyAccessorFactory.forDirectFieldAccess(entity);
			// Values are read in column order so that each one lines up with its placeholder; the
			// id comes from the entity and is not generated here.
			for (int i = 0; i < columns.size(); i++) {
				String fieldName = columns.get(i)[1];
				values[i] = accessor.getPropertyValue(fieldName);
			}
			this.getJdbcTemplate().update(insertSql, values);
			return entity;
		} catch (Exception e) {
			log.error("insert error", e);
			// Wrapping every failure in JdbcException matches rollbackFor, so the transaction
			// rolls back.
			throw new JdbcException("insert error", e);
		}
	}

	/**
	 * 列表查询
	 * 
	 * @param clazz
	 * @return
	 * @throws JdbcException
	 */
	public <T extends JdbcEntity> List<T> list(Class<T> clazz, String where, Object[] params, String order)
			throws JdbcException {
		// where and order are appended verbatim, and params bind the positional ? markers inside
		// where; a null where or order leaves out that clause. The query runs on the slave
		// template.
		try {
			String table = JdbcEntityUtils.getTableName(clazz);
			final List<String[]> columns = JdbcEntityUtils.getColumnNames(clazz);

			StringBuffer sb = new StringBuffer();

			sb.append("select ");
			for (int i = 0; i < columns.size(); i++) {
				String dbColumn = columns.get(i)[0];
				sb.append(columnToString(dbColumn)).append(",");
			}
			if (columns.size() > 0) {
				sb.setLength(sb.length() - 1);
			}
			sb.append(" from ").append(table);
			if (where != null) {
				sb.append(" where " + where);
			}
			if (order != null) {
				sb.append(" order by " + order);
			}
			String sql = sb.toString();
			log.debug("select sql=" + sql);
			return this.getSlaveJdbcTemplate().query(sql, params, new RowMapper<T>() {
				@Override
				public T mapRow(ResultSet rs, int rowNum) throws SQLException {
					// Needs a no-argument constructor. Columns are read by 1-based position
					// because the select list follows the columns order.
					T object = BeanUtils.instantiate(clazz);
					ConfigurablePropertyAccessor accessor = PropertyAccessorFactory.forDirectFieldAccess(object);
					for (int i = 0; i < columns.size(); i++) {
						String fieldName = columns.get(i)[1];
						accessor.setPropertyValue(fieldName, rs.getObject(i + 1));
					}
					return object;
				}
			});
		} catch (Exception e) {
			log.error("list error", e);
			throw new JdbcException("list error", e);
		}
	}

	/**
	 * 列表查询
	 * 
	 * @param clazz
	 * @param param
	 * @return
	 * @throws JdbcException
	 */
	public <T extends JdbcEntity> List<T> list(Class<T> clazz, QueryParam param) throws JdbcException {
		try {
			String table = JdbcEntityUtils.getTableName(clazz);
			final List<String[]> columns = JdbcEntityUtils.getColumnNames(clazz);

			// Two statements are built side by side: the paged select and a count query that
			// shares its where clause and named parameters.
			StringBuffer sqlSelect = new StringBuffer();
			StringBuffer sqlCounts = new StringBuffer();

			sqlSelect.append("select ");
			for (int i = 0; i < columns.size(); i++) {
				String dbColumn = columns.get(i)[0];
				sqlSelect.append(columnToString(dbColumn)).append(",");
			}
			if (columns.size() > 0) {
				sqlSelect.setLength(sqlSelect.length() - 1);
			}
			sqlCounts.append("select count(*) from ").append(table);
			sqlSelect.append(" from " + table);
			List<QueryParam.QueryFilter> filters = param.getFilters();
			List<QueryParam.QueryOrder> orders = param.getOrders();

			if (param.isNeedFilter()) {
				sqlSelect.append(" where ");
				sqlCounts.append(" where ");
				for (int i = 0; filters != null && i < filters.size(); i++) {
					QueryParam.QueryFilter filter = filters.get(i);
					String filterName = filter.name;
					QueryParam.FilterType filterType = filter.type;
					String filterTypStr = "";
					// Maps each filter type to its SQL operator.
					switch (filterType) {
					case LIKE:
						filterTypStr = " like ";
						break;
					case EQUALS:
						filterTypStr = " = ";
						break;
					case GREATETHAN:
						filterTypStr = " > ";
						break;
					case GREATEEQUAL:
						filterTypStr = " >= ";
						break;
					case LESSTHAN:
						filterTypStr = " < ";
						break;
					case LESSEQUAL:
						filterTypStr = " <= ";
						break;
					case NOTEQUAL:
						filterTypStr = " <> ";
						break;
					case IN:
						filterTypStr = " in ";
						break;
					case NOT_IN:
						filterTypStr = " not in ";
						break;
					}
					if (filterType == QueryParam.FilterType.IN || filterType == QueryParam.FilterType.NOT_IN) {
						// Each filter gets the named placeholder f plus its index. Example: name
						// LIKE and age GREATETHAN give "`name` like (:f0) and `age` > (:f1)". For
						// IN, Spring expands a collection value into a comma-separated list.
						sqlCounts.append(columnToString(filterName)).append(filterTypStr).append("(:f" + i + ")");
						sqlSelect.append(columnToString(filterName)).append(filterTypStr).append("(:f" + i + ")");
					} else {
						sqlCounts.append(columnToString(filterName)).append(filterTypStr).append("(:f" + i + ")");
						sqlSelect.append(columnToString(filterName)).append(filterTypStr).append("(:f" + i + ")");
					}
					// Inserts " and " between filters but not after the last one.
					if (i < param.getFilters().size() - 1) {
						sqlCounts.append(" and ");
						sqlSelect.append(" and ");
					}
				}
			}
			if (param.isNeedOrder()) {
				sqlSelect.append(" order by ");
				// An order whose type is neither ASC nor DESC adds only its separator.
				for (int i = 0; orders != null && i < orders.size(); i++) {
					QueryParam.QueryOrder order = orders.get(i);
					String name = order.name;
					QueryParam.OrderType type = order.type;
					if (type == QueryParam.OrderType.ASC) {
						sqlSelect.append(columnToString(name)).append(" asc");
					}
					if (type == QueryParam.OrderType.DESC) {
						sqlSelect.append(columnToString(name)).append(" desc");
					}
					if (i != param.getOrders().size() - 1) {
						sqlSelect.append(" , ");
					}
				}
			}
			// 分页
			if (param.isNeedPage()) {
				log.debug("set page info. IndexPage=" + param.getIndexPage() + " pageSize=" + param.getPageSize());
				// MySQL-style limit offset,count with a zero-based page index; for example
				// indexPage 2 and pageSize 10 give "limit 20,10", which is rows 21 to 30.
				sqlSelect.append(" limit ").append(param.getIndexPage() * param.getPageSize()).append(",")
						.append(param.getPageSize());
			}
			// 全部查询
			String select = sqlSelect.toString();
			log.debug("select sql=" + select);
			NamedParameterJdbcTemplate namedParameterJdbcTemplate = new NamedParameterJdbcTemplate(
					this.getSlaveJdbcTemplate());
			Map<String, Object> paramMap = new HashMap<String, Object>();
			// The key "f"+i must match the placeholder index used while building the SQL.
			for (int i = 0; filters != null && i < filters.size(); i++) {
				QueryParam.QueryFilter filter = filters.get(i);
				Object filterValue = filter.value;
				// LIKE values are wrapped in % unless they already contain one: "abc" becomes
				// "%abc%" and "ab%" is left as is. A non-String value fails the cast, and the
				// error is wrapped below.
				if (filter.type == QueryParam.FilterType.LIKE) {
					String value = (String) filterValue;
					if (value.indexOf("%") < 0) {
						value = "%" + value + "%";
					}
					filterValue = value;
				}
				paramMap.put("f" + i, filterValue);
			}
			List<T> list = namedParameterJdbcTemplate.query(select, paramMap, new RowMapper<T>() {
				@Override
				public T mapRow(ResultSet rs, int rowNum) throws SQLException {
					T object = BeanUtils.instantiate(clazz);
					ConfigurablePropertyAccessor accessor = PropertyAccessorFactory.forDirectFieldAccess(object);
					for (int i = 0; i < columns.size(); i++) {
						String fieldName = columns.get(i)[1];
						accessor.setPropertyValue(fieldName, rs.getObject(i + 1));
					}
					return object;
				}
			});
			// 查询计数
			boolean needCount = param.isNeedPage();
			if (param.getTotalCounts() > 0) {
				needCount = false;
			}
			if (needCount) {
				String count = sqlCounts.toString();
				log.debug("count sql=" + count);
				int totalCounts = namedParameterJdbcTemplate.queryForObject(count, paramMap, Integer.class);
				log.debug("Total Counts=" + totalCounts);
				param.setTotalCounts(totalCounts);
			} else if (!param.isNeedPage()) {
				param.setTotalCounts(list.size());
			}
			// Runs after the select, so it only affects the next call. Example: total 15, pageSize
			// 10, indexPage 2 gives 20 > 15, so the index resets to 0. An offset equal to the
			// total is not reset.
			if (param.getIndexPage() * param.getPageSize() > param.getTotalCounts()) {
				log.debug("exceed all page data.indexPage=" + param.getIndexPage() + " pageSize=" + param.getPageSize()
						+ " reset indexPage=0");
				param.setIndexPage(0);
			}
			return list;
		} catch (Exception e) {
			log.error("list error", e);
			throw new JdbcException("insert error", e);
		}
	}

	/**
	 * 删除一条记录
	 * 
	 * @param clazz
	 * @param primaryKey
	 * @throws JdbcException
	 */
	@Transactional(propagation = Propagation.REQUIRED, rollbackFor = JdbcException.class)
	public <T extends JdbcEntity> void delete(Class<T> clazz, Serializable primaryKey) throws JdbcException {
		// The where clause uses columns.get(0), the id column. An entity with no mapped columns
		// throws IndexOutOfBoundsException, which is wrapped. The delete runs on the master.
		try {
			String table = JdbcEntityUtils.getTableName(clazz);
			List<String[]> columns = JdbcEntityUtils.getColumnNames(clazz);

			StringBuffer sb = new StringBuffer();

			sb.append("delete from ").append(table);
			sb.append(" where " + columnToString(columns.get(0)[0])).append("=?");
			String sql = sb.toString();
			log.debug("delete sql=" + sql + ",primaryKey=" + primaryKey);
			this.getJdbcTemplate().update(sql, new Object[] { primaryKey });
		} catch (Exception e) {
			log.error("delete error", e);
			throw new JdbcException("insert error", e);
		}
	}

	/**
	 * 更新
	 * 
	 * @param entity
	 * @return
	 * @throws JdbcException
	 */
	@Transactional(propagation = Propagation.REQUIRED, rollbackFor = JdbcException.class)
	public <T extends JdbcEntity> T update(T entity) throws JdbcException {
		try {
			// Sets updateDate before values are read, so a mapped updateDate column is written.
			entity.setUpdateDate(new Date());
			String table = JdbcEntityUtils.getTableName(entity.getClass());
			List<String[]> columns = JdbcEntityUtils.getColumnNames(entity.getClass());

			StringBuffer sb = new StringBuffer();
			sb.append("update ").append(table).append(" set ");
			for (int i = 0; i < columns.size(); i++) {
				String dbColumn = columns.get(i)[0];
				// Every column is set, including the id, which is written back with its own value.
				sb.append(columnToString(dbColumn)).append("=?").append(",");
			}
			if (columns.size() > 0) {
				sb.setLength(sb.length() - 1);
			}
			sb.append(" where " + columnToString(columns.get(0)[0])).append("=?");
			String sql = sb.toString();
			log.debug("update sql=" + sql + ",values=" + Objects.toStringHelper(entity));
			Object[] values = new Object[columns.size() + 1];
			ConfigurablePropertyAccessor accessor = PropertyAccessorFactory.forDirectFieldAccess(entity);
			for (int i = 0; i < columns.size(); i++) {
				String fieldName = columns.get(i)[1];
				values[i] = accessor.getPropertyValue(fieldName);
			}
			// 主键值作为where条件参数
			values[columns.size()] = values[0];
			this.getJdbcTemplate().update(sql, values);
			return entity;
		} catch (Exception e) {
			log.error("update error", e);
			throw new JdbcException("update error", e);
		}
	}

	/**
	 * 根据ID取得单个记录
	 * 
	 * @param clazz
	 * @param primaryKey
	 * @return
	 * @throws JdbcException
	 */
	public <T extends JdbcEntity> T loadById(Class<T> clazz, Serializable primaryKey) throws JdbcException {
		try {
			String table = JdbcEntityUtils.getTableName(clazz);
			final List<String[]> columns = JdbcEntityUtils.getColumnNames(clazz);

			StringBuffer sb = new StringBuffer();

			sb.append("select ");
			for (int i = 0; i < columns.size(); i++) {
				String dbColumn = columns.get(i)[0];
				sb.append(columnToString(dbColumn)).append(",");
			}
			if (columns.size() > 0) {
				sb.setLength(sb.length() - 1);
			}
			sb.append(" from ").append(table);
			sb.append(" where ").append(columnToString(columns.get(0)[0])).append("=?");
			String sql = sb.toString();
			log.debug("loadById sql=" + sql + ",pk=" + primaryKey);
			// Reads from the slave template and returns the first matching row, or null when none
			// match.
			List<T> list = this.getSlaveJdbcTemplate().query(sql, new Object[] { primaryKey }, new RowMapper<T>() {
				@Override
				public T mapRow(ResultSet rs, int rowNum) throws SQLException {
					T object = BeanUtils.instantiate(clazz);
					ConfigurablePropertyAccessor accessor = PropertyAccessorFactory.forDirectFieldAccess(object);
					for (int i = 0; i < columns.size(); i++) {
						String fieldName = columns.get(i)[1];
						accessor.setPropertyValue(fieldName, rs.getObject(i + 1));
					}
					return object;
				}
			});
			if (list != null && list.size() > 0) {
				return list.get(0);
			}
			return null;
		} catch (Exception e) {
			log.error("loadById error", e);
			throw new JdbcException("loadById error", e);
		}
	}

	/**
	 * Quotes identifiers with backticks and doubles any backtick inside, so "a`b" becomes
	 * "`a``b`".
	 */
	protected String columnToString(String column) {
		return "`" + column.replace("`", "``") + "`";
	}

	/**
	 * getter and setter
	 */
	public DataSource getDataSource() {
		return dataSource;
	}

	public void setDataSource(DataSource dataSource) {
		this.dataSource = dataSource;
	}

	public List<DataSource> getSlaveDataSources() {
		return slaveDataSources;
	}

	/**
	 * Replacing the list after init has no effect until init runs again.
	 */
	public void setSlaveDataSources(List<DataSource> slaveDataSources) {
		this.slaveDataSources = slaveDataSources;
	}
}
