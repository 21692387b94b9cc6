package jp.synotia.sdk;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * singleton of thread manager.
 */
class NoahThreadManager {
	/**
	 * singleton instance.
	 */
	private static NoahThreadManager INSTANCE = null;
	
	/**
	 * fixed size of thread pool.
	 */
	private final ExecutorService mThreadPool;
	
	private static final int MAX_THREAD_POOL = 2;
	
	/**
	 * max number of thread.
	 */
	private final int mMaxThreads;

	/**
	 * thread pool for banner processing.
	 */
	private ExecutorService mBannerThread = null;
	
	/**
	 * constructor.
	 */
	private NoahThreadManager() {
		this(MAX_THREAD_POOL);
	}
	
	/**
	 * constructor with thread pool size.
	 * @param maxThreads the maximum number of threads
	 */
	private NoahThreadManager(final int maxThreads) {
		mMaxThreads = maxThreads;
		// At most two tasks run at once; further submissions wait in the queue.
		mThreadPool = Executors.newFixedThreadPool(mMaxThreads);
	}
	
	/**
	 * call this to get instance.
	 * @return singleton instance.
	 */
	public synchronized static NoahThreadManager getInstance() {
		if (INSTANCE == null) {
			INSTANCE = new NoahThreadManager();
		}
		return INSTANCE;
	}

	/**
	 * @return singleton instance of thread pool
	 */
	public static ExecutorService getThreadPool() {
		// This goes through getInstance, so it creates a new pool after clear().
		return getInstance().mThreadPool;
	}
	
	/**
	 * @return singleton instance of thread pool for banner
	 */
	public static ExecutorService getBannerThread() {
		NoahThreadManager instance = getInstance();
		// The executor is created on first use. It has a single thread, so banner tasks run one at
		// a time in order.
		if (instance.mBannerThread == null) {
			instance.mBannerThread = Executors.newSingleThreadExecutor();
		}
		return instance.mBannerThread;
	}
	
	/**
	 * call this to clear class.
	 */
	public void clear() {
		// shutdown lets queued tasks finish but rejects new ones. Dropping INSTANCE makes the next
		// call build new pools.
		mThreadPool.shutdown();
		
		if (mBannerThread != null) {
			mBannerThread.shutdown();
		}
		
		INSTANCE = null;
	}
	
}
