/*
 * Hook that adjusts a type computed for a ClassId. IdentityEnhancer is a stateless shared instance
 * that checks both arguments and returns computedType unchanged, so using it leaves every type
 * exactly as computed.
 */
package app.resolve;

import app.intrinsics.Intrinsics;
import app.names.ClassId;
import app.types.SimpleType;

public interface TypeEnhancer {
    SimpleType enhance(ClassId classId, SimpleType computedType);

    final class IdentityEnhancer implements TypeEnhancer {
        public static final IdentityEnhancer INSTANCE = new IdentityEnhancer();

        private IdentityEnhancer() {}

        @Override
        public SimpleType enhance(ClassId classId, SimpleType computedType) {
            Intrinsics.checkNotNullParameter(classId, "classId");
            Intrinsics.checkNotNullParameter(computedType, "computedType");
            return computedType;
        }
    }
}
