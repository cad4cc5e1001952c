/*
 * Loads thumbnails one at a time on a single background thread, trying an ordered list of
 * strategies and falling back to the next usable one when a strategy yields nothing. load submits
 * a ScheduleLoad task at priority 0, which picks the first strategy whose canRun holds and submits
 * a RunStrategy task for it, so every request is a chain of tasks. Each task returns the Future of
 * the task it submitted next, and the Cancelable handed back to the caller walks that chain. One
 * AtomicBoolean per request is shared by its whole chain and is checked before each step and again
 * on the UI thread.
 */
package sk.quabevan.photoframe.fsimpl.cache;

import android.graphics.Bitmap;

import java.io.Closeable;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.util.concurrent.Callable;
import java.util.concurrent.CancellationException;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Future;
import java.util.concurrent.FutureTask;
import java.util.concurrent.PriorityBlockingQueue;
import java.util.concurrent.RejectedExecutionException;
import java.util.concurrent.RunnableFuture;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;
import java.util.concurrent.atomic.AtomicBoolean;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import sk.quabevan.photoframe.App;
import sk.quabevan.photoframe.fs.IFileSystem;
import sk.quabevan.photoframe.fs.ImageTypeSet;
import sk.quabevan.photoframe.util.Check;
import sk.quabevan.photoframe.util.MiscUtils;
import sk.quabevan.photoframe.util.android.ViewsKt;

/**
 * Thumbnail loading flow:<br>
 * 1) If thumbnail is already available immediately (locally cached), do it<br>
 * 2) If file is already available and reading is fast, load and downscale to thumbnail<br>
 * 3) If wifi, download cached bitmap and downscale to thumbnail
 * 4) If wifi, download file and downscale to thumbnail
 */
public final class ThumbnailLoader implements Closeable {
	private static final Logger log = LoggerFactory.getLogger(ThumbnailLoader.class);

	private final File tempDirectory;
	private final ThumbnailCache.ThumbnailCacheFileSystem fs;
	private final ImageTypeSet imageTypeSet;
	/**
	 * One worker thread with an unbounded priority queue, so tasks with the lowest priority value
	 * run first and submit never rejects before shutdown. newTaskFor wraps each Callable in a
	 * ComparableRunnableFuture, which the queue needs to order it.
	 */
	private final ExecutorService executor = new ThreadPoolExecutor(1, 1, 0, TimeUnit.MILLISECONDS, new PriorityBlockingQueue<Runnable>(), MiscUtils.daemonFactory("ThumbnailLoader")) {
		@Override
		protected <T> RunnableFuture<T> newTaskFor(Callable<T> callable) {
			return new ComparableRunnableFuture<>(callable);
		}
	};

	public ThumbnailLoader(File tempDirectory, ThumbnailCache.ThumbnailCacheFileSystem fs, ImageTypeSet imageTypeSet) {
		this.tempDirectory = tempDirectory;
		this.fs = fs;
		this.imageTypeSet = imageTypeSet;
	}

	public interface Listener {
		/** Executed on UI thread. */
		void onThumbnailAvailable(IFileSystem.IFile file, Bitmap thumbnail);
	}

	public interface Cancelable {
		void cancel();

		Cancelable NOOP = new Cancelable() {
			@Override
			public void cancel() {
			}
		};

		class FutureChainWrapper implements Cancelable {
			private final Future<?> future;

			public FutureChainWrapper(Future<?> future) {
				this.future = future;
			}

			@Override
			public void cancel() {
				// Each task in the chain returns the next task's Future, so this loop follows the
				// chain until one link is cancelled before it runs or a link returns null.
				Future<?> f = future;
				do {
					if (f.cancel(false)) {
						break;
					}

					try {
						// cancel(false) failed, so this task has already started or finished; get
						// waits for it and yields the Future of the task it submitted, or null
						// when it submitted none.
						f = (Future<?>) f.get(1, TimeUnit.MILLISECONDS);
					} catch (CancellationException e) {
						break;
					} catch (InterruptedException | ExecutionException e) {
						// continue jumps to the loop condition with f unchanged, so the same
						// future is tried again.
						continue;
					} catch (TimeoutException e) {
						throw new RuntimeException("Shouldn't happen", e);
					}
				} while (f != null);
			}
		}
	}

	public Cancelable load(IFileSystem.IFile file, Listener listener) {
		if (executor.isShutdown()) {
			log.debug("shutdown, not loading " + file);
			return Cancelable.NOOP;
		}

		if (!imageTypeSet.accepts(file)) {
			log.debug("not an image, not loading " + file + ". Only loading thumbnails of " + imageTypeSet);
			return Cancelable.NOOP;
		}

		log.debug("Loading thumbnail for " + file);
		try {
			final AtomicBoolean canceled = new AtomicBoolean(false);
			// The canceled flag is shared by every task of this request's chain.
			final Future<?> future = executor.submit(new ScheduleLoad(Check.requireNotNull(file), canceled, listener));
			return new Cancelable() {
				@Override
				public void cancel() {
					// Setting the flag first stops a task that is already running from submitting
					// its follow-up or calling the listener.
					canceled.set(true);
					new Cancelable.FutureChainWrapper(future).cancel();
				}
			};
		} catch (RejectedExecutionException e) {
			// the executor has been shut down in the meantime
			return Cancelable.NOOP;
		}
	}

	private static class ComparableRunnableFuture<T> extends FutureTask<T> implements Comparable<ComparableRunnableFuture<T>> {
		/**
		 * Holds the Callable itself, so ordering uses the PriorityRunnable priorities; submitted
		 * Callables must therefore implement Comparable.
		 */
		private final Comparable c;

		public ComparableRunnableFuture(Callable<T> callable) {
			super(callable);
			c = (Comparable) callable;
		}

		@Override
		public int compareTo(ComparableRunnableFuture<T> o) {
			return c.compareTo(o.c);
		}
	}

	/**
	 * Base of the chained tasks: call returns the Future of a follow-up task, or null when the
	 * chain ends.
	 */
	private abstract class PriorityRunnable implements Callable<Future<?>>, Comparable<PriorityRunnable> {
		private final int priority;
		protected final IFileSystem.IFile file;
		protected final AtomicBoolean canceled;
		protected final Listener listener;

		protected PriorityRunnable(int priority, IFileSystem.IFile file, AtomicBoolean canceled, Listener listener) {
			this.priority = priority;
			this.file = file;
			this.canceled = canceled;
			this.listener = listener;
		}

		protected final boolean isCanceled() {
			return canceled.get();
		}

		@Override
		public final Future<?> call() {
			try {
				return runImpl();
			} catch (Throwable e) {
				// shutdownNow interrupts the running task, so failures after close are expected
				// and not logged.
				if (!executor.isShutdown()) {
					log.error(getClass().getSimpleName() + ": Failed to load thumbnail", e);
				}
				// Returning null ends the chain, so an exception in a strategy means no fallback
				// to later strategies.
				return null;
			}
		}

		protected abstract Future<?> runImpl() throws Exception;

		@Override
		public int compareTo(PriorityRunnable o) {
			if (priority < o.priority) {
				return -1;
			} else if (priority > o.priority) {
				return 1;
			} else {
				return 0;
			}
		}

		/** Runs on other thread! */
		protected final boolean fireThumbnailAvailable(IFileSystem.LocalFile thumbnailFile) {
			ViewsKt.checkNotUIThread();

			if (isCanceled()) {
				return true;
			}

			Bitmap loadedBitmap;
			try {
				loadedBitmap = BitmapLoaderKt.loadBitmap(thumbnailFile.localCache, ThumbnailCache.getThumbnailSizePixels(), ImageMetaFilter.Companion.getANY());
			} catch (FileNotFoundException e) {
				log.info("Asi nam niekto zmazal subor pod zadkom, nerob nic", e);
				loadedBitmap = null;
			} catch (IOException e) {
				log.warn("Failed to load image: " + e, e);
				loadedBitmap = null;
			}

			// The thumbnail file is removed whether decoding worked or not, since the bitmap is
			// now in memory.
			thumbnailFile.deleteIfTemporary();

			if (loadedBitmap == null) {
				return false;
			}

			fireThumbnailAvailable(loadedBitmap);
			return true;
		}

		private void fireThumbnailAvailable(final Bitmap thumbnail) {
			ViewsKt.checkNotUIThread();

			if (isCanceled()) {
				return;
			}

			App.ui(new Runnable() {
				@Override
				public void run() {
					// Checked again on the UI thread because cancel may be called after the
					// runnable was posted but before it runs.
					if (!isCanceled()) {
						listener.onThumbnailAvailable(file, thumbnail);
					}
				}
			});
		}
	}

	private class ScheduleLoad extends PriorityRunnable {
		public ScheduleLoad(IFileSystem.IFile file, AtomicBoolean canceled, Listener listener) {
			// Priority 0 places scheduling tasks ahead of every strategy task, whose priorities
			// start at 1.
			super(0, file, canceled, listener);
		}

		@Override
		protected Future<?> runImpl() throws Exception {
			// Strategies are tried in declaration order; only the first one whose canRun holds is
			// submitted, and later ones serve as fallbacks.
			for (LoadStrategy strategy : LoadStrategy.values()) {
				if (strategy.canRun(fs, file)) {
					if (isCanceled()) {
						return null;
					}
					return executor.submit(new RunStrategy(file, strategy, canceled, listener));
				}
			}
			log.debug("Can't load thumbnail for " + file + "?!?");
			return null;
		}
	}

	private class RunStrategy extends PriorityRunnable {
		private final LoadStrategy strategy;

		public RunStrategy(IFileSystem.IFile file, LoadStrategy strategy, AtomicBoolean canceled, Listener listener) {
			// Priority is ordinal plus one, e.g. LoadThumbnailLocally gets 1 and
			// CreateThumbnailFromRemoteFile gets 4, so cheaper strategies for any file run before
			// costlier fallbacks.
			super(strategy.ordinal() + 1, file, canceled, listener);
			this.strategy = strategy;
		}

		@Override
		protected Future<?> runImpl() throws Exception {
			if (isCanceled()) {
				return null;
			}

			IFileSystem.LocalFile thumbnailFile = strategy.run(fs, file, tempDirectory);
			if ((thumbnailFile == null) || !fireThumbnailAvailable(thumbnailFile)) {
				// fall back to the next strategy that can run
				for (int i = strategy.ordinal() + 1; i < LoadStrategy.values().length; i++) {
					LoadStrategy next = LoadStrategy.values()[i];
					if (next.canRun(fs, file)) {
						if (isCanceled()) {
							return null;
						}
						return executor.submit(new RunStrategy(file, next, canceled, listener));
					}
				}
			}
			return null;
		}
	}

	private enum LoadStrategy {
		LoadThumbnailLocally {
			@Override
			public boolean canRun(IFileSystem fileSystem, IFileSystem.IFile file) {
				return fileSystem.isThumbnailAvailableImmediately(file);
			}

			@Override
			public IFileSystem.LocalFile run(IFileSystem fileSystem, IFileSystem.IFile file, File tempDirectory) throws IOException {
				return fileSystem.getThumbnail(file, tempDirectory);
			}
		},
		CreateThumbnailFromLocalFile {
			@Override
			public boolean canRun(IFileSystem fileSystem, IFileSystem.IFile file) {
				try {
					// A file that cannot be found makes this strategy unusable, not a failure of
					// the whole request.
					return fileSystem.canReadImmediately(file);
				} catch (FileNotFoundException e) {
					return false;
				}
			}

			@Override
			public IFileSystem.LocalFile run(IFileSystem fileSystem, IFileSystem.IFile file, File tempDirectory) throws IOException {
				IFileSystem.LocalFile localFile = fileSystem.read(file, tempDirectory);

				// Checked again after the read in case the read made a thumbnail available; the
				// full-size copy is then not needed.
				if (fileSystem.isThumbnailAvailableImmediately(file)) {
					IFileSystem.LocalFile cached = fileSystem.getThumbnail(file, tempDirectory);
					if (cached != null) {
						localFile.deleteIfTemporary();
						return cached;
					}
				}

				// A missing temporary file means the read result is unusable, so this fails with
				// an exception instead of producing an empty thumbnail.
				if (!localFile.localCache.exists() && localFile.temporary) {
					throw new FileNotFoundException(localFile.localCache + " is temporary but does not exist, produced by " + fileSystem);
				}

				// The downscaled image goes to a temporary file in tempDirectory; the LocalFile
				// made from it is marked temporary, so fireThumbnailAvailable deletes it after
				// decoding.
				File tempFile = File.createTempFile(file.name, ".jpg", tempDirectory);

				try {
					CacheBitmapTransformer transformer = new CacheBitmapTransformer(ThumbnailCache.getThumbnailSizePixels(), false);
					transformer.transform(localFile, tempFile);
				} catch (FileNotFoundException e) {
					log.info("File not found: " + localFile + " on " + fileSystem, e);
					tempFile.delete();
					return null;
				} catch (IOException e) {
					tempFile.delete();
					throw e;
				} finally {
					// The full-size copy is not needed once the thumbnail is made or has failed.
					localFile.deleteIfTemporary();
				}

				// An empty or missing output file counts as no thumbnail, so the caller falls
				// back.
				if (!tempFile.exists() || (tempFile.length() <= 0)) {
					tempFile.delete();
					return null;
				} else {
					return new IFileSystem.LocalFile(file, tempFile, true);
				}
			}
		},
		LoadThumbnailRemotely {
			@Override
			public boolean canRun(IFileSystem fileSystem, IFileSystem.IFile file) {
				// Usable only on an unmetered connection, whatever the file's state.
				return isWifiUp();
			}

			@Override
			public IFileSystem.LocalFile run(IFileSystem fileSystem, IFileSystem.IFile file, File tempDirectory) throws IOException {
				return fileSystem.getThumbnail(file, tempDirectory);
			}
		},
		CreateThumbnailFromRemoteFile {
			@Override
			public boolean canRun(IFileSystem fileSystem, IFileSystem.IFile file) {
				return isWifiUp();
			}

			@Override
			public IFileSystem.LocalFile run(IFileSystem fileSystem, IFileSystem.IFile file, File tempDirectory) throws IOException {
				// Same steps as CreateThumbnailFromLocalFile; only the canRun condition differs.
				return CreateThumbnailFromLocalFile.run(fileSystem, file, tempDirectory);
			}
		};

		protected boolean isWifiUp() {
			return App.isConnectedViaUnmetered();
		}

		public abstract boolean canRun(IFileSystem fileSystem, IFileSystem.IFile file);
		public abstract IFileSystem.LocalFile run(IFileSystem fileSystem, IFileSystem.IFile file, File tempDirectory) throws IOException;
	}

	@Override
	public void close() {
		// Interrupts the running task and drops queued ones; later load calls return NOOP.
		executor.shutdownNow();
	}
}
