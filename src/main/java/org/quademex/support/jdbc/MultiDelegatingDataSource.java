/*
 * Routes each connection request to one of the configured target DataSources by a key held per
 * thread. The static setters change that key, and the command interceptors reset it after each
 * command. A thread that never set a key, or passed an empty name, gets default. Because the key
 * lives in a ThreadLocal, it has to be reset after each unit of work, or a reused thread keeps the
 * last routing.
 */
package org.quademex.support.jdbc;

import org.quademex.core.util.StringUtils;
import org.springframework.jdbc.datasource.lookup.AbstractRoutingDataSource;

/**
 * 扩展Spring实现根据在命令行设置datasource名字来动态使用datasource的类
 *  <pre>
 *  &lt;bean id="dataSource" class=&quot;org.quademex.support.jdbc.MultiDelegatingDataSource&quot;&gt;
 *    &lt;property name=&quot;defaultTargetDataSource&quot; ref=&quot;defaultTargetDataSource&quot;/&gt;
 *  	&lt;property name=&quot;targetDataSources&quot;&gt;
 *  		&lt;map key-type=&quot;java.lang.String&quot;  value-type=&quot;javax.sql.DataSource&quot;&gt;
 *  			&lt;entry key=&quot;default&quot; value-ref=&quot;defaultTargetDataSource&quot;/&gt;
 *  			&lt;entry key=&quot;readOnly&quot; value-ref=&quot;readOnlyTargetDataSource&quot;/&gt;
 *  		&lt;/map&gt;
 *  	&lt;/property&gt;
 *  &lt;/bean&gt;
 *  </pre>
 * 
 */
public class MultiDelegatingDataSource extends AbstractRoutingDataSource {
	private final static ThreadLocal<String> currentDataSource = new ThreadLocal<String>();
	private final static String DataSourceDefault = "default";
	private final static String DataSourceReadOnly = "readOnly";

	@Override
	protected Object determineCurrentLookupKey() {
		// Called on each connection lookup; a null thread value maps to default.
		String key = currentDataSource.get();
		return key != null ? key : DataSourceDefault;
	}

	public static void setDefault() {
		setDatesource(DataSourceDefault);
	}

	public static void setReadOnly() {
		setDatesource(DataSourceReadOnly);
	}

	/**
	 * Null or empty names store default rather than removing the thread value, so the thread keeps
	 * an entry after any call.
	 */
	public static void setDatesource(String dataSourceName) {
		String dataSourceToUse = StringUtils.notEmpty(dataSourceName) ? dataSourceName : DataSourceDefault;
		currentDataSource.set(dataSourceToUse);
	}
}
