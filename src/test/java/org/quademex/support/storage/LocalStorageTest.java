/*
 * Exercises LocalStorage, which writes each object to a numbered file under a temporary folder,
 * hands it to a persist bean and removes the file once persisting succeeds. Every storage is built
 * through start, which sets all properties and calls afterPropertiesSet. Start also records each
 * storage so that stopStorages destroys it after the test. Collector records each persist call and
 * throws for a chosen number of first calls. Background persisting is checked by polling with
 * await. Startup replay without async is checked as soon as start returns.
 */
package org.quademex.support.storage;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.io.Serializable;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.TreeSet;
import java.util.concurrent.Callable;
import java.util.concurrent.CopyOnWriteArrayList;

import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class LocalStorageTest {

	public static class Note implements Serializable {
		private static final long serialVersionUID = 1L;
		final String text;

		Note(String text) {
			this.text = text;
		}

		@Override
		public String toString() {
			return text;
		}
	}

	/** Collects every try; fails the first {@code failures} of them. */
	static class Collector implements LocalStoragePersistBeanFailedSupport<Serializable> {
		/**
		 * Copy-on-write lists let await read them from the test thread while persisting happens in
		 * the background.
		 */
		final List<String> tries = new CopyOnWriteArrayList<String>();
		final List<String> givenUp = new CopyOnWriteArrayList<String>();
		volatile int failures;

		Collector(int failures) {
			this.failures = failures;
		}

		public void persist(Serializable obj) throws Exception {
			tries.add(obj.toString());
			// Post-decrement: with failures at 1, the first call sees 1, throws and leaves 0, and
			// the second call sees 0 and succeeds. Integer.MAX_VALUE makes every call in a test
			// fail.
			if (failures-- > 0) {
				throw new Exception("database down");
			}
		}

		public void persistOnFailed(Serializable obj) {
			givenUp.add(obj.toString());
		}
	}

	@Rule
	public TemporaryFolder root = new TemporaryFolder();
	/**
	 * Every storage started in the current test, so that each one is destroyed after it.
	 */
	private final List<LocalStorage<Serializable>> started = new ArrayList<LocalStorage<Serializable>>();

	@After
	public void stopStorages() throws Exception {
		for (LocalStorage<Serializable> storage : started) {
			storage.destroy();
		}
	}

	private LocalStorage<Serializable> start(String folder, Collector bean, int maxRetry, boolean text, boolean async) throws Exception {
		LocalStorage<Serializable> storage = new LocalStorage<Serializable>();
		storage.setFileRoot(root.getRoot());
		storage.setFolderPath(folder);
		storage.setPersistBean(bean);
		storage.setMaxRetry(maxRetry);
		storage.setText(text);
		storage.setAsyncPersistWhenStartup(async);
		storage.afterPropertiesSet();
		started.add(storage);
		return storage;
	}

	/** Files waiting in the folder, or in its failed/ folder. */
	private List<String> files(String folder) {
		List<String> names = new ArrayList<String>();
		// Only plain files are counted, so the failed subfolder does not show up when its parent
		// is listed. Names are sorted to give stable comparisons.
		for (File f : new File(root.getRoot(), folder).listFiles()) {
			if (f.isFile()) {
				names.add(f.getName());
			}
		}
		Collections.sort(names);
		return names;
	}

	private static void await(Callable<Boolean> done) throws Exception {
		// Polls every 20 ms for up to 30 s and fails with "timed out" once the deadline passes.
		long deadline = System.currentTimeMillis() + 30000;
		while (!done.call()) {
			assertTrue("timed out", System.currentTimeMillis() < deadline);
			Thread.sleep(20);
		}
	}

	@Test
	public void putPersistsInTheBackgroundAndDeletesTheFile() throws Exception {
		final Collector bean = new Collector(0);
		LocalStorage<Serializable> storage = start("orders", bean, 3, false, false);
		storage.put(new Note("a"));
		storage.put(new Note("b"));

		await(() -> bean.tries.size() == 2 && files("orders").isEmpty());
		// The order of the two background tries is not fixed, so the names are compared as a
		// sorted set.
		assertEquals(Arrays.asList("a", "b"), new ArrayList<String>(new TreeSet<String>(bean.tries)));
	}

	@Test
	public void exhaustedRetriesMoveTheFileToFailed() throws Exception {
		final Collector bean = new Collector(Integer.MAX_VALUE);
		// maxRetry 1 with a bean that always fails is expected to give exactly one try and then
		// persistOnFailed and the listener. The file then moves to failed/ with a ".failed"
		// suffix.
		LocalStorage<Serializable> storage = start("orders", bean, 1, false, false);
		final List<Object> failures = new CopyOnWriteArrayList<Object>();
		storage.put(new Note("a"), "order-7", new LocalStoragePersistListener<Serializable, String>() {
			public void onFailed(Serializable obj, String file, String context, Exception e) {
				failures.addAll(Arrays.asList(obj.toString(), new File(file).getName(), context, e.getMessage()));
			}
		});

		await(() -> !failures.isEmpty());
		// The listener gets the object, the file path, the context passed to put and the
		// exception. The first file's name is the nine-digit counter 000000001.
		assertEquals(Arrays.<Object> asList("a", "000000001", "order-7", "database down"), failures);
		assertEquals(Collections.singletonList("a"), bean.tries);
		assertEquals(Collections.singletonList("a"), bean.givenUp);
		assertEquals(Collections.emptyList(), files("orders"));
		assertEquals(Collections.singletonList("000000001.failed"), files("orders/failed"));
		// A new storage on the same folder is expected to continue at 000000002, counting the file
		// already in failed/.
		assertEquals("000000002", new File(start("orders", bean, 1, false, false).writeFile(new Note("b"))).getName());
	}

	@Test
	public void leftoverFilesAreReplayedOldestFirstAtStartup() throws Exception {
		LocalStorage<Serializable> earlierRun = start("orders", new Collector(0), 3, false, false);
		File newer = new File(earlierRun.writeFile(new Note("newer")));
		File older = new File(earlierRun.writeFile(new Note("older")));
		// The files were written newer first. Pushing newer's timestamp 60 s past older's makes
		// the expected replay order older then newer, the reverse of write order.
		assertTrue(newer.setLastModified(older.lastModified() + 60000));
		earlierRun.destroy();

		Collector bean = new Collector(0);
		start("orders", bean, 3, false, false);
		// With async off, replay has already finished when start returns, so tries is checked
		// without waiting.
		assertEquals(Arrays.asList("older", "newer"), bean.tries);
		assertEquals(Collections.emptyList(), files("orders"));

		start("orders", new Collector(0), 3, false, false).writeFile(new Note("left"));
		final Collector asyncBean = new Collector(0);
		// With async on, replay runs after start returns, so the test polls for it.
		start("orders", asyncBean, 3, false, true);
		await(() -> asyncBean.tries.equals(Collections.singletonList("left")) && files("orders").isEmpty());
	}

	@Test
	public void textIsStoredAsUtf8AndReplayedAsStrings() throws Exception {
		LocalStorage<Serializable> earlierRun = start("texts", new Collector(0), 3, true, false);
		// The non-string file is deleted at once, which leaves only the string for the next start
		// to replay.
		assertTrue(new File(earlierRun.writeFile(new Note("not a string"))).delete());
		String file = earlierRun.writeFile("grüße, 你好");
		// Text mode stores exactly the string's UTF-8 bytes, with nothing added.
		assertArrayEquals("grüße, 你好".getBytes(StandardCharsets.UTF_8), Files.readAllBytes(new File(file).toPath()));

		final List<Object> replayed = new CopyOnWriteArrayList<Object>();
		LocalStorage<Serializable> storage = start("texts", new Collector(0) {
			@Override
			public void persist(Serializable obj) throws Exception {
				replayed.add(obj);
			}
		}, 3, true, false);
		// Replay in text mode yields the String itself.
		assertEquals(Collections.<Object> singletonList("grüße, 你好"), replayed);

		storage.put("plain");
		await(() -> replayed.size() == 2 && files("texts").isEmpty());
		assertEquals("plain", replayed.get(1));
	}

	@Test
	public void maxRetryRetriesUntilSuccessFallsBackOrGivesUp() throws Exception {
		final Collector untilSuccess = new Collector(1);
		final Collector fallback = new Collector(1);
		final Collector once = new Collector(1);
		// Each bean fails only its first try. With maxRetry -1 and 0 the test expects a second,
		// successful try and an empty folder. With 1 it expects a single try, a give-up call and
		// the file in once/failed.
		start("untilSuccess", untilSuccess, -1, false, false).put(new Note("a"));
		start("fallback", fallback, 0, false, false).put(new Note("a"));
		start("once", once, 1, false, false).put(new Note("a"));

		await(() -> untilSuccess.tries.size() == 2 && files("untilSuccess").isEmpty() && fallback.tries.size() == 2
				&& files("fallback").isEmpty() && once.givenUp.size() == 1);
		assertEquals(Collections.singletonList("a"), once.tries);
		assertEquals(Collections.singletonList("000000001.failed"), files("once/failed"));
	}
}
