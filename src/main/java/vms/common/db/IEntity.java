/*
 * Base contract for entities: they are Serializable and must provide a toString.
 */
package vms.common.db;

import java.io.Serializable;

/**
 * 实体通用接口
 */
public interface IEntity extends Serializable {
	public String toString();
}
