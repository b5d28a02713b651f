/*
 * Contract for looking up classes nested under an FqName, listing them, or resolving a ClassId to
 * its descriptor.
 */
package app.resolve;

import app.descriptors.ClassDescriptor;
import app.names.ClassId;
import app.names.FqName;
import app.names.Name;

import java.util.Collection;

public interface NestedClassResolver {
    boolean hasNestedClass(FqName fqName, Name name);

    Collection<ClassDescriptor> getNestedClasses(FqName fqName);

    ClassDescriptor resolveClass(ClassId classId);
}
