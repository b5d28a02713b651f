/*
 * Hands out a shared ExecutorFactory, by default one whose create builds a single-thread pool
 * through createPool. Each pool has equal core and maximum sizes, an unbounded queue and a
 * 60-second keep-alive, and is wrapped so callers cannot reconfigure it.
 */
package app.concurrent;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

public class ExecutorProvider {
    private static final ExecutorFactory DEFAULT_FACTORY = new SingleThreadExecutorFactory();

    private static volatile ExecutorFactory executorFactory = DEFAULT_FACTORY;

    public static ExecutorFactory getExecutorFactory() {
        return executorFactory;
    }

    private static class SingleThreadExecutorFactory implements ExecutorFactory {
        @Override
        public ExecutorService create(ThreadFactory threadFactory, ExecutorOptions options) {
            return createPool(1, threadFactory, options);
        }

        public ExecutorService createPool(int maximumPoolSize, ThreadFactory threadFactory, ExecutorOptions options) {
            ThreadPoolExecutor executor = new ThreadPoolExecutor(
                    maximumPoolSize, maximumPoolSize, 60L, TimeUnit.SECONDS, new LinkedBlockingQueue<>(), threadFactory);
            // With core timeout on, even core threads exit after 60 idle seconds, so an unused
            // pool holds no threads at all.
            executor.allowCoreThreadTimeOut(true);
            return Executors.unconfigurableExecutorService(executor);
        }
    }
}
