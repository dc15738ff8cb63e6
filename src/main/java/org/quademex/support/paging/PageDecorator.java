package org.quademex.support.paging;

/**
 * <p>
 * 分页修饰器
 * <p>
 */
public interface PageDecorator {
	// 分页跳转页数
	public static final int GotoPageDisplayCount = 25;

	/**
	 * 按照装饰器呈现产生html内容
	 */
	public String renderHtml(Page page);
}
