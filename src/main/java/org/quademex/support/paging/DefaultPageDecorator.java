/*
 * Renders the pager for a Page as one HTML paragraph, built by hand in a single pass. The first
 * and previous labels become links unless the page is the first, and the next and last labels
 * become links unless it is the last. Page and record counts follow, then two drop-downs that
 * navigate on change: one for page size and one for jumping to a page. Link targets come from
 * buildRequestParameters, computed once per call, passed with a page number and size to the
 * inherited buildPageParameter or buildPageSizeParameter.
 */
package org.quademex.support.paging;

import java.util.Locale;

import org.quademex.web.ServletUtils;

/**
 * <p>
 * 分页标签实现
 * <p>
 */
public class DefaultPageDecorator extends PageDecoratorSupport {

	public String renderHtml(Page page) {
		// The locale is read once and reused for every message lookup below, so all labels come
		// out in the same language.
		Locale locale = ServletUtils.getLocale();
		String requestParameters = buildRequestParameters();

		StringBuffer sb = new StringBuffer();
		sb.append("<p align=\"right\">");
		sb.append("&gt;&gt;&nbsp;");

		// 第一页
		if (page.isFirstPage()) {
			// On the first page there is nothing before it, so both labels are written as plain
			// text with no link.
			sb.append(getMessage("jsp.common.page.firstPage", locale)).append(
					"&nbsp;");
			sb.append(getMessage("jsp.common.page.previousPage", locale))
					.append("&nbsp;");
		} else {
			// Otherwise page 1 and page pageNo - 1 are linked, each keeping the current page size;
			// on page 3 the previous link targets page 2.
			sb.append("<a href=").append(
					buildPageParameter(requestParameters, 1, page.getPageSize()))
					.append(">").append(
							getMessage("jsp.common.page.firstPage", locale))
					.append("</a>&nbsp;");
			// 上一页
			sb.append(
					"<a href="
							+ buildPageParameter(requestParameters, page
									.getPageNo() - 1, page.getPageSize()))
					.append(">").append(
							getMessage("jsp.common.page.previousPage", locale))
					.append("</a>&nbsp;");
		}

		// 下一页
		if (page.isLastPage()) {
			// On the last page the next and last labels are plain text, the mirror of the
			// first-page case.
			sb.append(getMessage("jsp.common.page.nextPage", locale)).append(
					"&nbsp;");
			sb.append(getMessage("jsp.common.page.lastPage", locale)).append(
					"&nbsp;");
		} else {
			// The next link targets pageNo + 1 and the last link targets getPageCount(), both with
			// the current page size.
			sb.append(
					"<a href="
							+ buildPageParameter(requestParameters, page
									.getPageNo() + 1, page.getPageSize()))
					.append(">").append(
							getMessage("jsp.common.page.nextPage", locale))
					.append("</a>&nbsp;");
			// 最后一页
			sb.append("<a href="
					+ buildPageParameter(requestParameters, page
							.getPageCount(), page.getPageSize())).append(">")
					.append(getMessage("jsp.common.page.lastPage", locale))
					.append("</a>&nbsp;");
		}

		// 页数信息
		sb.append("&nbsp;").append(
				getMessage("jsp.common.page.pageInfo", new Object[] {
						page.getPageNo(), page.getPageCount() }, locale));

		// 记录信息
		sb.append("&nbsp;").append(
				getMessage("jsp.common.page.recordInfo",
						new Object[] { page.getResultCount() }, locale))
				.append("&nbsp;&nbsp;");

		// 每页记录数
		sb.append("&nbsp;<select name=\"pageSize\" onChange='javascript:window.location.replace(this.options[this.selectedIndex].value);'>");
		// Offers sizes 10, 20, 30, 40 and 50; the script sends the browser to the chosen option's
		// value, so each value is a full page-size link.
		for (int i = 1; i <= 5; i++) {
			int pageSize = i * 10;

			// Only the option equal to the current size is marked selected; a page size of 15
			// matches none, so no option is selected.
			if (page.getPageSize() != pageSize) {
				sb.append("<option value=\"")
						.append(buildPageSizeParameter(requestParameters,
								pageSize)).append("\">").append(pageSize)
						.append("</option>");
			} else {
				sb.append("<option value=\"")
						.append(buildPageSizeParameter(requestParameters,
								pageSize)).append("\" selected>").append(
								pageSize).append("</option>");
			}
		}
		sb.append("</select>").append(
				getMessage("jsp.common.page.pageSizeInfo", locale))
				.append("&nbsp;&nbsp;");

		// 前往
		sb.append("&nbsp;").append(getMessage("jsp.common.page.goto", locale))
				.append(
						" <select name=\"page\" onChange='javascript:window.location.replace(this.options[this.selectedIndex].value);'>");
		// The jump list is a window around the current page; with GotoPageDisplayCount 25, the
		// half-width 25 / 2 is 12 by integer division.
		int start = page.getPageNo() - GotoPageDisplayCount / 2;
		int end = page.getPageNo() + GotoPageDisplayCount / 2;
		// If the window runs below page 1, its start is moved to 1 and the surplus is added to the
		// end. Then the end is capped at the page count. Example: page 5 of 40 gives start -7, end
		// 17, which becomes 1..24. If the window runs past the last page, it is shifted down by the
		// surplus, never below page 1: page 40 of 40 gives 16..40.
		if (start <= 0) {
			end -= start;
			start = 1;
			if (end > page.getPageCount())
				end = page.getPageCount();
		}
		if (end > page.getPageCount()) {
			start -= end - page.getPageCount();
			if (start < 1)
				start = 1;
			end = page.getPageCount();
		}

		// Each page in the window becomes an option linking to that page at the current size, and
		// the current page is the selected one.
		for (int i = start; i <= end; i++) {
			if (page.getPageNo() != i) {
				sb.append("<option value=\"")
						.append(
								buildPageParameter(requestParameters, i, page
										.getPageSize())).append("\">").append(
								getMessage("jsp.common.page.goto.index",
										new Object[] { i }, locale)).append(
								"</option>");
			} else {
				sb.append("<option value=\"")
						.append(
								buildPageParameter(requestParameters, i, page
										.getPageSize())).append("\" selected>")
						.append(
								getMessage("jsp.common.page.goto.index",
										new Object[] { i }, locale)).append(
								"</option>");
			}
		}
		sb.append("</select>&nbsp;&nbsp;");

		sb.append("</p>");

		return sb.toString();
	}
}
