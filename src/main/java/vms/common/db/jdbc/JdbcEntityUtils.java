/*
 * Reads the @Table, @Column and @Id annotations of an entity class to give its table name and an
 * ordered list of {db column, field name} pairs. The id column goes to index 0, which
 * JdbcDaoTemplate treats as the primary key.
 */
package vms.common.db.jdbc;

import java.lang.annotation.Annotation;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;

import org.springframework.core.annotation.AnnotationUtils;
import org.springframework.util.ReflectionUtils;

import vms.common.db.jdbc.annotation.Column;
import vms.common.db.jdbc.annotation.Id;
import vms.common.db.jdbc.annotation.Table;

/**
 * 实体数据库元素分析工具
 */
public class JdbcEntityUtils {
	/**
	 * 根据实体类对应的表名称
	 * 
	 * @param entityClass
	 * @return
	 */
	public static String getTableName(Class<? extends JdbcEntity> entityClass) throws JdbcException {
		// Spring's findAnnotation also searches superclasses and interfaces. A class without
		// @Table throws JdbcException.
		Annotation annotation = AnnotationUtils.findAnnotation(entityClass, Table.class);
		if (annotation == null) {
			throw new JdbcException(entityClass.getName() + " is not annotation by @Table");
		}
		String value = (String) AnnotationUtils.getValue(annotation);
		// An empty value falls back to the simple class name; for example, class User with
		// @Table("") maps to "User".
		if (value == null || value.length() <= 0) {
			return entityClass.getSimpleName();
		}
		return value;
	}

	/**
	 * 根据实体类对应的字段名称
	 * 
	 * @param entityClass
	 * @return
	 * @throws JdbcException
	 */
	public static List<String[]> getColumnNames(Class<? extends JdbcEntity> entityClass) throws JdbcException {
		final List<String[]> columns = new ArrayList<String[]>();
		/**
		 * 生成列映射(数据库列，实体属性列)
		 */
		ReflectionUtils.doWithFields(entityClass, new ReflectionUtils.FieldCallback() {
			@Override
			public void doWith(Field field) throws IllegalArgumentException, IllegalAccessException {
				// @Column is checked first; a field that also carries @Id still goes to the front.
				Annotation annotation = field.getAnnotation(Column.class);
				if (annotation != null) {
					String column = (String) AnnotationUtils.getValue(annotation, "name");
					if (column == null || column.length() == 0) {
						column = field.getName();
					}
					// Example: fields name (@Column) and id (@Id) give [[id, id], [name, name]].
					// If several fields carry @Id, the last one visited ends up first.
					columns.add(field.getAnnotation(Id.class) == null ? columns.size() : 0, new String[] { column, field.getName() });
					return;
				}
				// id--当做列处理
				annotation = field.getAnnotation(Id.class);
				if (annotation != null) {
					String column = (String) AnnotationUtils.getValue(annotation, "name");
					if (column == null || column.length() == 0) {
						column = field.getName();
					}
					columns.add(0, new String[] { column, field.getName() });
					return;
				}
			}
		});
		return columns;
	}
}
