/*
 * Decides whether a function of a class is included. AllowAll includes every function.
 * NotPlatformDependent excludes a function whose annotations contain the FqName that
 * PlatformDependentIds returns. Both check their arguments with Intrinsics.checkNotNullParameter
 * first and keep no state.
 */
package app.resolve;

import app.descriptors.ClassDescriptor;
import app.descriptors.SimpleFunctionDescriptor;
import app.intrinsics.Intrinsics;

public interface FunctionFilter {
    boolean isFunctionIncluded(ClassDescriptor classDescriptor, SimpleFunctionDescriptor functionDescriptor);

    final class AllowAll implements FunctionFilter {
        public static final AllowAll INSTANCE = new AllowAll();

        private AllowAll() {}

        @Override
        public boolean isFunctionIncluded(ClassDescriptor classDescriptor, SimpleFunctionDescriptor functionDescriptor) {
            Intrinsics.checkNotNullParameter(classDescriptor, "classDescriptor");
            Intrinsics.checkNotNullParameter(functionDescriptor, "functionDescriptor");
            return true;
        }
    }

    final class NotPlatformDependent implements FunctionFilter {
        public static final NotPlatformDependent INSTANCE = new NotPlatformDependent();

        private NotPlatformDependent() {}

        @Override
        public boolean isFunctionIncluded(ClassDescriptor classDescriptor, SimpleFunctionDescriptor functionDescriptor) {
            Intrinsics.checkNotNullParameter(classDescriptor, "classDescriptor");
            Intrinsics.checkNotNullParameter(functionDescriptor, "functionDescriptor");
            // Returns false when the annotation is present, so a function annotated with
            // kotlin.internal.PlatformDependent is excluded; classDescriptor is checked but not
            // otherwise used.
            return !functionDescriptor.getAnnotations().hasAnnotation(PlatformDependentIds.getPlatformDependentClassId());
        }
    }
}
