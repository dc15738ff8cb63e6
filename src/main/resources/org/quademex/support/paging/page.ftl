<p align="right">
<#if page.firstPage>First Previous<#else><a href="${pageParameter(1, page.pageSize?c)}">First</a> <a href="${pageParameter((page.pageNo - 1)?c, page.pageSize?c)}">Previous</a></#if>
<#if page.lastPage>Next Last<#else><a href="${pageParameter((page.pageNo + 1)?c, page.pageSize?c)}">Next</a> <a href="${pageParameter(page.pageCount?c, page.pageSize?c)}">Last</a></#if>
page ${page.pageNo} of ${page.pageCount}
</p>
