/*
 * Runs JdbcDaoTemplate against a real table from TestSettings, covering insert, load, update,
 * delete and both list forms. The list forms are a raw where clause and a QueryParam with filters,
 * ordering and paging. Each step builds on the rows the previous steps left behind, so the order
 * of the calls matters.
 */
package vms.common.db.jdbc;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;

import java.util.Arrays;
import java.util.List;

import org.junit.Test;
import org.springframework.jdbc.core.JdbcTemplate;

import vms.TestSettings;
import vms.common.db.QueryParam;
import vms.common.db.jdbc.annotation.Column;
import vms.common.db.jdbc.annotation.Id;
import vms.common.db.jdbc.annotation.Table;

public class JdbcDaoTemplateTest {

	/**
	 * Score maps to column item_score, and id is declared after name.
	 */
	@Table("jdbc_template_item")
	public static class Item extends JdbcEntity {
		private static final long serialVersionUID = 1L;
		@Column
		private String name;
		@Id
		private Long id;
		@Column(name = "item_score")
		private Integer score;

		public Item() {
		}

		Item(long id, String name, int score) {
			this.id = id;
			this.name = name;
			this.score = score;
		}
	}

	public static class Tagged extends JdbcEntity {
		private static final long serialVersionUID = 1L;
		@Column
		private String name;
		@Column(name = "tag_id")
		@Id
		private Long id;
	}

	@Test
	public void idColumnComesFirstEvenWithColumnAnnotation() throws Exception {
		// The @Id column is listed first, under its @Column name tag_id.
		assertEquals("tag_id", JdbcEntityUtils.getColumnNames(Tagged.class).get(0)[0]);
	}

	private static String names(List<Item> items) {
		StringBuilder names = new StringBuilder();
		for (Item item : items) {
			names.append(item.name).append(' ');
		}
		return names.toString().trim();
	}

	@Test
	public void insertLoadUpdateDeleteAndList() throws Exception {
		JdbcTemplate jdbc = new JdbcTemplate(TestSettings.dataSource());
		// The table is dropped and recreated so each run starts empty.
		jdbc.execute("drop table if exists jdbc_template_item");
		jdbc.execute("create table jdbc_template_item (id bigint primary key, name varchar(64), item_score int)");
		// An empty anonymous subclass is enough here; init is called only after the data source is
		// set.
		JdbcDaoTemplate dao = new JdbcDaoTemplate() {
		};
		dao.setDataSource(TestSettings.dataSource());
		dao.init();

		Item apple = dao.insert(new Item(1, "apple", 10));
		// Insert fills in createDate on the returned entity.
		assertNotNull(apple.getCreateDate());
		dao.insert(new Item(2, "apricot", 20));
		dao.insert(new Item(3, "banana", 30));
		dao.insert(new Item(4, "pineapple", 40));

		Item loaded = dao.loadById(Item.class, 3L);
		assertEquals("banana", loaded.name);
		assertEquals(Integer.valueOf(30), loaded.score);

		loaded.name = "plantain";
		assertNotNull(dao.update(loaded).getUpdateDate());
		assertEquals("plantain", dao.loadById(Item.class, 3L).name);

		// Removing apricot (id 2, score 20) changes every later result.
		dao.delete(Item.class, 2L);
		assertNull(dao.loadById(Item.class, 2L));

		// Scores above 15 now belong to ids 3 and 4, and id desc puts pineapple (4) before
		// plantain (3).
		assertEquals("pineapple plantain", names(dao.list(Item.class, "item_score > ?", new Object[] { 15 }, "id desc")));

		QueryParam param = new QueryParam();
		// LIKE matches apple and pineapple, both in the IN list, and score desc orders 40 before
		// 10.
		param.addFilter("name", QueryParam.FilterType.LIKE, "apple");
		param.addFilter("id", QueryParam.FilterType.IN, Arrays.asList(1L, 3L, 4L));
		param.addOrder("item_score", QueryParam.OrderType.DESC);
		assertEquals("pineapple apple", names(dao.list(Item.class, param)));

		param = new QueryParam();
		// Ids 1, 3 and 4 pass, giving a total of 3. With pages of 2, index 1 is the second page,
		// holding only id 4, so pages count from zero.
		param.addFilter("item_score", QueryParam.FilterType.GREATEEQUAL, 10);
		param.addOrder("id", QueryParam.OrderType.ASC);
		param.setPageSize(2);
		param.setIndexPage(1);
		assertEquals("pineapple", names(dao.list(Item.class, param)));
		assertEquals(3, param.getTotalCounts());
		// The next call keeps the total it was given and its page.
		assertEquals("pineapple", names(dao.list(Item.class, param)));
		assertEquals(3, param.getTotalCounts());
		assertEquals(1, param.getIndexPage());

		param = new QueryParam();
		// EQUALS matches the exact name only, so pineapple is left out.
		param.addFilter("name", QueryParam.FilterType.EQUALS, "apple");
		assertEquals("apple", names(dao.list(Item.class, param)));
	}
}
