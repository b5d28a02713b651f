// Stand-in for the Fetch2 download library (com.tonyodev.fetch2.FetchConfiguration): the settings
// of a Fetch instance. Instances with the same namespace share one download list.
package com.tonyodev.fetch2;

import android.content.Context;

public class FetchConfiguration {
    final Context appContext;
    final String namespace;
    final int concurrentLimit;

    private FetchConfiguration(Builder b) {
        appContext = b.context;
        namespace = b.namespace;
        concurrentLimit = b.concurrentLimit;
    }

    public static class Builder {
        private final Context context;
        private String namespace = "LibGlobalFetchLib";
        private int concurrentLimit = 1;

        public Builder(Context context) {
            this.context = context.getApplicationContext() != null ? context.getApplicationContext() : context;
        }

        public Builder setNamespace(String namespace) {
            if (namespace != null && !namespace.isEmpty()) this.namespace = namespace;
            return this;
        }

        /** How many downloads run at once (at least 0). */
        public Builder setDownloadConcurrentLimit(int limit) {
            // A negative limit becomes 0 here, while Fetch2 throws a FetchException instead.
            this.concurrentLimit = Math.max(0, limit);
            return this;
        }

        public FetchConfiguration build() {
            return new FetchConfiguration(this);
        }
    }
}
