/*
 * Holds one FqName for the platform-dependent annotation, built once and returned by every call.
 */
package app.resolve;

import app.names.FqName;

public final class PlatformDependentIds {

    private static final FqName platformDependentClassId = new FqName("kotlin.internal.PlatformDependent");

    public static final FqName getPlatformDependentClassId() {
        return platformDependentClassId;
    }
}
