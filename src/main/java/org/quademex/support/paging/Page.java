/*
 * Holds one page's number, size and total record count, and derives from them the page count and
 * the first-page and last-page checks.
 */
package org.quademex.support.paging;

/**
 * <p>
 * 分页信息: 当前页、每页记录数和记录总数
 * <p>
 */
public class Page {
	public static final int DEFAULT_PAGESIZE = 10;

	private final int pageNo;
	private final int pageSize;
	private final int resultCount;

	public Page(int pageNo, int pageSize, int resultCount) {
		this.pageNo = pageNo;
		this.pageSize = pageSize;
		this.resultCount = resultCount;
	}

	public int getPageNo() {
		return pageNo;
	}

	public int getPageSize() {
		return pageSize;
	}

	public int getResultCount() {
		return resultCount;
	}

	/**
	 * The count of pages the results fill, at least 1.
	 */
	public int getPageCount() {
		// Ceiling division: 25 records at 10 per page give (25 + 9) / 10 = 3. A pageSize of 0
		// throws ArithmeticException.
		int count = (resultCount + pageSize - 1) / pageSize;
		return count > 0 ? count : 1;
	}

	public boolean isFirstPage() {
		return pageNo <= 1;
	}

	public boolean isLastPage() {
		// With 0 records the page count is 1, so page 1 is then both the first and the last page.
		return pageNo >= getPageCount();
	}
}
