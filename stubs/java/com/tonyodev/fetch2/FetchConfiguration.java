// Stand-in for the Fetch2 download library (com.tonyodev.fetch2.FetchConfiguration): the settings
// of a Fetch instance. Instances with the same namespace share one download list.
package com.tonyodev.fetch2;

import android.content.Context;

public class FetchConfiguration {
    final Context appContext;
    final String namespace;
    final int concurrentLimit;
    final NetworkType globalNetworkType;
    final long progressReportingIntervalMillis;
    final int autoRetryMaxAttempts;
    final boolean retryOnNetworkGain;
    final boolean loggingEnabled;

    private FetchConfiguration(Builder b) {
        appContext = b.context;
        namespace = b.namespace;
        concurrentLimit = b.concurrentLimit;
        globalNetworkType = b.globalNetworkType;
        progressReportingIntervalMillis = b.progressInterval;
        autoRetryMaxAttempts = b.autoRetryMaxAttempts;
        retryOnNetworkGain = b.retryOnNetworkGain;
        loggingEnabled = b.logging;
    }

    public Context getAppContext() { return appContext; }
    public String getNamespace() { return namespace; }
    public int getConcurrentLimit() { return concurrentLimit; }
    public NetworkType getGlobalNetworkType() { return globalNetworkType; }
    public long getProgressReportingIntervalMillis() { return progressReportingIntervalMillis; }
    public int getAutoRetryMaxAttempts() { return autoRetryMaxAttempts; }

    public static class Builder {
        private final Context context;
        private String namespace = "LibGlobalFetchLib";
        private int concurrentLimit = 1;
        private NetworkType globalNetworkType = NetworkType.GLOBAL_OFF;
        private long progressInterval = 1000;
        private int autoRetryMaxAttempts;
        private boolean retryOnNetworkGain;
        private boolean logging;

        public Builder(Context context) {
            this.context = context.getApplicationContext() != null ? context.getApplicationContext() : context;
        }

        public Builder setNamespace(String namespace) {
            if (namespace != null && !namespace.isEmpty()) this.namespace = namespace;
            return this;
        }

        /** How many downloads run at once (at least 0). */
        public Builder setDownloadConcurrentLimit(int limit) {
            this.concurrentLimit = Math.max(0, limit);
            return this;
        }

        /** Overrides every request's network type unless GLOBAL_OFF. */
        public Builder setGlobalNetworkType(NetworkType type) {
            this.globalNetworkType = type == null ? NetworkType.GLOBAL_OFF : type;
            return this;
        }

        public Builder setProgressReportingInterval(long millis) {
            this.progressInterval = Math.max(0, millis);
            return this;
        }

        /** How often a failed download is queued again by itself (requests may set their own). */
        public Builder setAutoRetryMaxAttempts(int attempts) {
            this.autoRetryMaxAttempts = Math.max(0, attempts);
            return this;
        }

        /** When true, a download that fails while its network is gone waits for it instead. */
        public Builder enableRetryOnNetworkGain(boolean enabled) {
            this.retryOnNetworkGain = enabled;
            return this;
        }

        public Builder enableLogging(boolean enabled) {
            this.logging = enabled;
            return this;
        }

        public FetchConfiguration build() {
            return new FetchConfiguration(this);
        }
    }
}
