/*
 * Generic persistence contract for one entity type: list by QueryParam, insert, delete, update and
 * load by primary key, with failures reported as DAOException.
 */
package vms.common.db;

import java.io.Serializable;
import java.util.List;

/**
 * 通用DAO接口
 */
public interface IDAO<T extends IEntity> {
	public List<T> list(QueryParam param) throws DAOException;

	public void insert(T entity) throws DAOException;

	public void delete(T entity) throws DAOException;

	public void update(T entity) throws DAOException;

	public T loadById(Serializable primaryKey) throws DAOException;
}
