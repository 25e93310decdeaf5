/*
 * Collects the criteria of a list query for a DAO to read. Filters and orders are appended through
 * the chainable addFilter and addOrder, e.g. addFilter("age", FilterType.GREATETHAN,
 * 18).addOrder("name", OrderType.ASC), and the isNeed methods tell which parts are present.
 * totalCounts has no effect inside this class; it is only held for whoever sets and reads it.
 */
package vms.common.db;

import java.util.ArrayList;
import java.util.List;

/**
 * Filters, orders and the page of a list query. Filters are joined with "and"; a page size of 0
 * reads all rows.
 */
public class QueryParam {
	public enum FilterType {
		LIKE, EQUALS, GREATETHAN, GREATEEQUAL, LESSTHAN, LESSEQUAL, NOTEQUAL, IN, NOT_IN
	}

	public enum OrderType {
		ASC, DESC
	}

	public static class QueryFilter {
		public String name;
		public FilterType type;
		public Object value;
	}

	public static class QueryOrder {
		public String name;
		public OrderType type;
	}

	/**
	 * Both lists keep the order of the calls, and repeated names are kept as separate entries.
	 */
	private List<QueryFilter> filters = new ArrayList<QueryFilter>();
	private List<QueryOrder> orders = new ArrayList<QueryOrder>();
	private int indexPage;
	private int pageSize;
	private int totalCounts;

	/**
	 * For IN and NOT_IN the value is a collection.
	 */
	public QueryParam addFilter(String name, FilterType type, Object value) {
		QueryFilter filter = new QueryFilter();
		filter.name = name;
		filter.type = type;
		filter.value = value;
		filters.add(filter);
		return this;
	}

	public QueryParam addOrder(String name, OrderType type) {
		QueryOrder order = new QueryOrder();
		order.name = name;
		order.type = type;
		orders.add(order);
		return this;
	}

	/**
	 * The live list is returned, so changes made through it affect the query.
	 */
	public List<QueryFilter> getFilters() {
		return filters;
	}

	public List<QueryOrder> getOrders() {
		return orders;
	}

	public boolean isNeedFilter() {
		return !filters.isEmpty();
	}

	public boolean isNeedOrder() {
		return !orders.isEmpty();
	}

	/**
	 * A negative page size also counts as no paging.
	 */
	public boolean isNeedPage() {
		return pageSize > 0;
	}

	/**
	 * 0-based.
	 */
	public int getIndexPage() {
		return indexPage;
	}

	public void setIndexPage(int indexPage) {
		this.indexPage = indexPage;
	}

	public int getPageSize() {
		return pageSize;
	}

	public void setPageSize(int pageSize) {
		this.pageSize = pageSize;
	}

	public int getTotalCounts() {
		return totalCounts;
	}

	public void setTotalCounts(int totalCounts) {
		this.totalCounts = totalCounts;
	}
}
