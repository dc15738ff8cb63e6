/*
 * Buffers objects on local disk before handing them to a LocalStoragePersistBean, so that data
 * outlives a failed store or a restart. put writes each object to a numbered file and then queues
 * a task. The task calls the persist bean with retries and deletes the file on success; once every
 * retry has failed, it moves the file into the failed folder with a ".failed" suffix.
 * afterPropertiesSet must run first: it fixes the folder paths, builds the executor and replays
 * files left from an earlier run, oldest first.
 */
package org.quademex.support.storage;

import com.google.common.base.Charsets;
import com.google.common.util.concurrent.ThreadFactoryBuilder;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FilenameFilter;
import java.io.IOException;
import java.io.ObjectOutputStream;
import java.io.Serializable;
import java.text.DecimalFormat;
import java.text.NumberFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicLong;

import org.quademex.core.tool.ThreadPool;
import org.quademex.core.tool.TryFreeTask;
import org.quademex.core.util.CollectionUtils;
import org.quademex.core.util.ResourceUtils;
import org.quademex.core.util.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.DisposableBean;
import org.springframework.beans.factory.InitializingBean;

public class LocalStorage<T extends Serializable> extends Utils
	implements InitializingBean, DisposableBean {
	
	protected final Logger log = LoggerFactory.getLogger(this.getClass());
	
	// 文件夹计数器
	private static final AtomicInteger folderCounter = new AtomicInteger( 0 );
	// 文件数计数器
	// 最大大约9223372036854775807
	private final AtomicLong fileCounter = new AtomicLong( 0L );
	
	/**
	 * Pause after every failed attempt; with the default 360 attempts, retrying spans 360 × 5 s =
	 * 1800 s, half an hour.
	 */
	private static final long RetryDelay = TimeUnit.SECONDS.toMillis(5L);
	// 最大重试次数
	private static final int RetryUntilSuccess = 9999;
	// 默认重试次数
	private static final int RetryDefault = 360;
	// 与cpu数量相同的线程工作
	private static final int WorkerDefault = Runtime.getRuntime().availableProcessors();
	
	// 文件根路径
	private File fileRoot;
	// 文件夹名
	private String folderPath;
	// 启动时是否异步处理文件
	private boolean asyncPersistWhenStartup = false;
	// 是否顺序执行持久化
	private boolean isOrdered;
	// 是否为字符串
	private boolean isText = false;
	// 默认重试次数
	private int maxRetry = RetryDefault;

	// 工作线程
	private int worker = WorkerDefault;
	// 线程池
	private ExecutorService executor = null;
	
	// 持久化类
	protected LocalStoragePersistBean persistBean;

	// 文件处理的全路径
	private String fullPath = null;
	private String failedFullPath = null;
	
	public LocalStorage(){
		
	}
	
	public LocalStorage(boolean isText) {
		this.isText = isText;
	}
	
	public LocalStorage(boolean isText, boolean isOrdered, int maxRetry){
		this.isText = isText;
		this.isOrdered = isOrdered;
		this.setMaxRetry(maxRetry);
	}
	
	public LocalStorage(boolean isText, boolean isOrdered, int maxRetry, int worker){
		this.isText = isText;
		this.isOrdered = isOrdered;
		this.worker = worker;
		this.setMaxRetry(maxRetry);
	}

	public void put(final T obj) {
		// The file is written on the caller's thread before the task is queued, so the object is
		// on disk even if the process stops first. A write failure surfaces here as a
		// RuntimeException, and nothing is queued.
		final String file = writeFile(obj);
		
		persist(obj, file, null, null);
	}
	
	public <C> void put(final T obj, final C context, final LocalStoragePersistListener<T, C> listener) {
		// Same as put, but listener.onFailed receives the object, path, context and exception
		// whenever doPersist reports an error. That also happens after a successful
		// persistOnFailed.
		final String file = writeFile(obj);
		
		persist(obj, file, context, listener);
	}

	@Override
	public void afterPropertiesSet() throws Exception {
		// 处理文件夹相关的
		processFilePath();

		// Thread names combine the folder name with a counter, e.g. storage_01Persist-<n>, which
		// tells the pools of different instances apart.
		String threadGroup = this.folderPath + "Persist-%d";

		ThreadFactory threadFactory = new ThreadFactoryBuilder()
				.setNameFormat(threadGroup)
				.build();
		
		// 顺序持久化，则使用单线程
		if(isOrdered ) {
			executor = Executors.newSingleThreadExecutor(threadFactory);
		} else {
			// Half the workers form the core pool. Because the queue is unbounded,
			// ThreadPoolExecutor starts no threads beyond the core, so 8 workers run as 4 threads.
			int corePoolSize = worker/2;
			int maximumPoolSize = worker;
			
			executor = new ThreadPoolExecutor(corePoolSize,
							maximumPoolSize, 60L,
							TimeUnit.SECONDS,
							new LinkedBlockingQueue<Runnable>(),
							threadFactory
						);
		}

		// Runs only after the executor exists, so replayed files can be queued on it when
		// asyncPersistWhenStartup is set.
		scanAndPersist(true);
	}
	
	@Override
	public void destroy() throws Exception {
		if(executor != null) {
			// shutdown stops new tasks and lets queued ones run, but it does not wait. A file
			// whose task has not finished stays on disk and is replayed at the next startup.
			executor.shutdown();
		}
	}

	/**
	 * Replays the files found in the storage folder, passing a null object so each one is read
	 * back from disk. With asyncPersistWhenStartup false, every file, retries included, is
	 * persisted on the calling thread before this returns.
	 */
	private void scanAndPersist(boolean startup) {
		List<String> files = scan(this.fullPath);
		if(CollectionUtils.isEmpty(files)) {
			return;
		}

		for (String f : files) {
			if(startup) {
				log.debug("found file and persist: {}", f);
			}
			if(asyncPersistWhenStartup) {
				persist(null, f, null, null);
			}else {
				doPersist(null, f);
			}
		}
	}
	
	protected <C> void persist(final T obj, final String file, 
			final C context, final LocalStoragePersistListener<T, C> listener) {
		Runnable task = new TryFreeTask() {
			@Override
			public void call() {
				Exception e = doPersist(obj, file);
				
				if(e != null && listener != null) {
					// 自定义处理
					listener.onFailed(obj, file, context, e);
				}
			}
		};
		
		// The executor stays null until afterPropertiesSet builds it; until then, tasks go to the
		// ThreadPool singleton.
		if(executor != null) {
			executor.execute(task);
		} else {
			ThreadPool.getInstance().addTask( task );
		}
	}
	
	/**
	 * Returns null on success or when there is nothing to read, and otherwise the last exception.
	 * A null obj means the object is read back from the file, as during startup replay.
	 */
	private Exception doPersist(T obj, String file) {
		try {
			@SuppressWarnings("unchecked")
			T objToPersist = obj != null ? obj : (T) readFile(file, isText);
			
			// readFile gives null when the file no longer exists, and that case counts as already
			// persisted.
			if(objToPersist == null) {
				return null;
			}

			Exception ex = null;
			
			// 重复尝试持久化
			for(int i = 1; i <= maxRetry; i++) {
				try{
					persistBean.persist( objToPersist );
					// The file is deleted only after persist succeeds, so a stop between the two
					// steps leaves the file to be persisted again at the next startup.
					deleteFile( file );
					return null;
				}catch (Exception e) {
					ex = e;
					// 等待后再重试
					log.error("persist failed! "+ i +" times, retry "
							+ ( RetryDelay / 1000 ) + " seconds later. file: "
							+ file, e);
					// An InterruptedException thrown here reaches the outer catch, which renames
					// the file and returns the exception.
					Thread.sleep(RetryDelay);
				}
			}

			// 重试全部失败，重命名保留此文件
			renameFailedFile(file);
			
			// The fallback runs after the rename, and its outcome does not change the return
			// value, which stays the last persist exception.
			if(persistBean instanceof LocalStoragePersistBeanFailedSupport) {
				log.error("persist failed, will try on failed. file: " + file);

				LocalStoragePersistBeanFailedSupport bean = (LocalStoragePersistBeanFailedSupport)persistBean;
				try {
					bean.persistOnFailed( objToPersist );
					return ex;
				}catch (Exception e){
					log.error("persist failed, exception occur when try on failed. file: " + file, e);
					return ex;
				}
			}

			return ex;
		}catch (Exception e) {
			// Reached when reading or deserializing the file fails or the retry sleep is
			// interrupted. The file is moved aside, so the dot-free scan no longer picks it up.
			log.error("persist failed then rename! file: " + file, e);
			
			renameFailedFile(file);
			return e;
		}
	}

	/**
	 * 将文件重命名，以備不时之需
	 * @param file
	 */
	private void renameFailedFile(String file) {
		// Swaps the storage folder prefix for the failed folder, e.g. <root>/storage_01/000000007
		// becomes <root>/storage_01/failed/000000007.failed.
		String newFile = file.replace( this.fullPath, this.failedFullPath );
		
		renameFile(file, newFile, ".failed");
	}

	private void processFilePath() throws Exception {
		// 判断目录
		if (this.fileRoot == null) {
			// Without a configured root, files go under local_storage in the working directory
			// given by user.dir.
			String defaultDir = directoryPath(System.getProperty("user.dir")) +
					directoryPath( "local_storage" );
			this.fileRoot = new File(defaultDir);
		}
		
		checkDirectory(this.fileRoot);
		
		if ( StringUtils.isEmpty( folderPath )) {
			// Padded to two digits, so counter 3 gives storage_03; past 99 the name simply grows,
			// e.g. storage_100.
			folderPath = "storage_" + String.format("%02d", folderCounter.incrementAndGet());
		}
		
		String directory = this.directoryPath(this.fileRoot.getAbsolutePath())
				+ this.directoryPath(this.folderPath);
		
		checkDirectory(new File(directory));
		
		log.info("persist file to path: " + directory);
		this.fullPath = directory;
		
		// directory already ends with a separator, so the failed folder is a subfolder named
		// failed inside the storage folder.
		String failedDirectory = this.directoryPath(directory + "failed");
		checkDirectory(new File(failedDirectory));
		
		log.info("persist failed file to path: " + failedDirectory);
		this.failedFullPath = failedDirectory;
	}
	
	protected List<String> scan(String directory) {
		return scan( directory, new FilenameFilter() {
			/**
			 * 文件名不含.
			 */
			@Override
			public boolean accept(File dir, String name) {
				 // Accepts only names with no dot. The plain numbers that write produces qualify,
				 // while names with an extension such as .failed are skipped.
				 if (name.indexOf('.') < 0) {
					return true;
				}
				return false;
			}
		});
	}

	protected List<String> scan(String directory, FilenameFilter filter) {
		List<File> filelist = scanInternal(directory, filter);
		
		List<String> list = new ArrayList<String>( filelist.size() );
		for (File f : filelist) {
			list.add( f.getAbsolutePath() );
		}
		
		return list;
	}

	private List<File> scanInternal(String directory,
			FilenameFilter filter) {
		File root = new File(directory);
		
		File[] files = root.listFiles(filter);
		
		if(CollectionUtils.isEmpty(files)){
			return Collections.emptyList();
		}
		
		List<File> filelist = Arrays.asList(files);
		
		// 根据时间先后，进行排序，先处理老数据
		Collections.sort(filelist, new Comparator<File>() {

			@Override
			public int compare(File o1, File o2) {
				// Oldest modification time first, so replay follows roughly the order of writing.
				// The sort is stable, so files with equal times keep their listing order.
				long d1 = o1.lastModified();
				long d2 = o2.lastModified();
				return d1 < d2 ? -1 : (d1 == d2 ? 0 : 1);
			}
		});
		
		return filelist;
	}
	
	protected String writeFile(T obj) {
		// In text mode a String is stored as UTF-8 bytes that readFileToString reads back; any
		// other object falls through to Java serialization.
		if( isText ) {
			if(obj instanceof String) {
				return writeStringToFile((String)obj);
			}
			
			// Only this object is serialized; strings are still written as text.
		}

		ByteArrayOutputStream bos = null;
		ObjectOutputStream oos = null;
		try {
			bos = new ByteArrayOutputStream();
			oos = new ObjectOutputStream(bos);
			
			oos.writeObject(obj);
			
			return write(bos);

		} catch (IOException e) {
			throw new RuntimeException("write file failed", e);
		} finally {
			ResourceUtils.closeResource(oos);
			
			ResourceUtils.closeResource(bos);
		}
	}

	protected String writeStringToFile(String txt) {
		
		ByteArrayOutputStream bos = null;
		
		try {
			bos = new ByteArrayOutputStream();
			bos.write(txt.getBytes(Charsets.UTF_8));
			
			return write(bos);
		} catch (IOException e) {
			throw new RuntimeException("write file failed", e);
		} finally {
			ResourceUtils.closeResource(bos);
		}
	}

	private final NumberFormat fileSeedFormatShort = new DecimalFormat("000000000");
	private final NumberFormat fileSeedFormatLong = new DecimalFormat("0000000000000000000");
	private static final long fileSeedRange = 999999999L;

	/**
	 * Picks the next unused number, writes the buffer to that file and returns the file's full
	 * path.
	 */
	protected String write(ByteArrayOutputStream stream) throws IOException{
		
		// Starts from 0 on each run and for each instance; a number whose file is still waiting
		// or kept in the failed folder is skipped.
		String fileName;
		do {
			long index = fileCounter.incrementAndGet();
			
			// Numbers below 999999999 get 9 digits and larger ones 19, the width of
			// Long.MAX_VALUE; e.g. 42 becomes 000000042 and 999999999 becomes 0000000000999999999.
			NumberFormat format = index < fileSeedRange ? fileSeedFormatShort
					: fileSeedFormatLong;
			
			fileName = format.format( index );
		} while (new File(fullPath + fileName).exists() || new File(failedFullPath + fileName + ".failed").exists());
		String filepath = fullPath + fileName;
		
		write(stream, filepath);
		return filepath;
	}

	public void setFileRoot(File fileRoot) {
		this.fileRoot = fileRoot;
	}

	public void setFolderPath(String folderPath) {
		this.folderPath = folderPath;
	}

	public void setPersistBean(LocalStoragePersistBean persistBean) {
		this.persistBean = persistBean;
	}
	
	public void setAsyncPersistWhenStartup(boolean asyncPersistWhenStartup) {
		this.asyncPersistWhenStartup = asyncPersistWhenStartup;
	}

	public void setWorker(int worker) {
		this.worker = worker;
	}

	public void setOrdered(boolean isOrdered) {
		this.isOrdered = isOrdered;
	}

	public void setText(boolean isText) {
		this.isText = isText;
	}
	
	public void setMaxRetry(int maxRetry){
		// -1 means 9999 attempts, while 0, other negatives and anything above 9999 fall back to
		// 360; e.g. setMaxRetry(10000) gives 360.
		if(maxRetry == -1){
			this.maxRetry = RetryUntilSuccess;
		}else if(maxRetry > RetryUntilSuccess || maxRetry <= 0) {
			this.maxRetry = RetryDefault;
		}else {
			this.maxRetry = maxRetry;
		}
	}
}
