package vms.common.db.jdbc;

import java.util.Date;

import vms.common.db.GenericEntity;

/**
 * Base of the entities that JdbcDaoTemplate maps. insert sets createDate and update sets
 * updateDate before the column values are read.
 */
public class JdbcEntity extends GenericEntity {
	private static final long serialVersionUID = 7307561230431374213L;

	protected Date createDate;

	protected Date updateDate;

	public Date getCreateDate() {
		return createDate;
	}

	public void setCreateDate(Date createDate) {
		this.createDate = createDate;
	}

	public Date getUpdateDate() {
		return updateDate;
	}

	public void setUpdateDate(Date updateDate) {
		this.updateDate = updateDate;
	}
}
