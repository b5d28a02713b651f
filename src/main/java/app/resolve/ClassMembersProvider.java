/*
 * Supplies the members of a class: its constructors, the names of its nested classes, the
 * functions contributed under a given name, and its supertypes. EmptyProvider is a stateless
 * shared instance that checks each argument with Intrinsics.checkNotNullParameter and then returns
 * an empty collection from CollectionUtils for every query. Using it makes a class look as if it
 * has no constructors, nested classes, functions or supertypes.
 */
package app.resolve;

import app.collections.CollectionUtils;
import app.descriptors.ClassConstructorDescriptor;
import app.descriptors.ClassDescriptor;
import app.descriptors.SimpleFunctionDescriptor;
import app.intrinsics.Intrinsics;
import app.names.Name;
import app.types.KotlinType;

import java.util.Collection;

public interface ClassMembersProvider {
    Collection<ClassConstructorDescriptor> getConstructors(ClassDescriptor classDescriptor);

    Collection<Name> getNestedClassNames(ClassDescriptor classDescriptor);

    Collection<SimpleFunctionDescriptor> getContributedFunctions(Name name, ClassDescriptor classDescriptor);

    Collection<KotlinType> getSupertypes(ClassDescriptor classDescriptor);

    /**
     * The private constructor leaves INSTANCE as the only instance.
     */
    final class EmptyProvider implements ClassMembersProvider {
        public static final EmptyProvider INSTANCE = new EmptyProvider();

        private EmptyProvider() {}

        @Override
        public Collection<ClassConstructorDescriptor> getConstructors(ClassDescriptor classDescriptor) {
            Intrinsics.checkNotNullParameter(classDescriptor, "classDescriptor");
            return CollectionUtils.emptyList();
        }

        @Override
        public Collection<Name> getNestedClassNames(ClassDescriptor classDescriptor) {
            Intrinsics.checkNotNullParameter(classDescriptor, "classDescriptor");
            return CollectionUtils.emptyList();
        }

        @Override
        public Collection<SimpleFunctionDescriptor> getContributedFunctions(Name name, ClassDescriptor classDescriptor) {
            Intrinsics.checkNotNullParameter(name, "name");
            Intrinsics.checkNotNullParameter(classDescriptor, "classDescriptor");
            return CollectionUtils.emptyList();
        }

        @Override
        public Collection<KotlinType> getSupertypes(ClassDescriptor classDescriptor) {
            Intrinsics.checkNotNullParameter(classDescriptor, "classDescriptor");
            return CollectionUtils.emptyList();
        }
    }
}
