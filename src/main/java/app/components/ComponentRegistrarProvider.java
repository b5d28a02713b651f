/*
 * Rewrites each registrar's component list so that every named component's factory runs inside a
 * ComponentTracer begin/end pair keyed by its name. Unnamed components pass through unchanged, and
 * the list keeps its order.
 */
package app.components;

import com.google.firebase.components.Component;
import com.google.firebase.components.ComponentContainer;
import com.google.firebase.components.ComponentRegistrar;
import com.google.firebase.components.ComponentRegistrarProcessor;

import java.util.ArrayList;
import java.util.List;

public class ComponentRegistrarProvider implements ComponentRegistrarProcessor {
    //为有名称的组件包装工厂，使其创建过程被追踪
    @Override
    public List<Component<?>> processRegistrar(ComponentRegistrar registrar) {
        List<Component<?>> list = new ArrayList<>();
        for (Component<?> component : registrar.getComponents()) {
            String name = component.getName();
            if (name != null) {
                // The loop variable is reassigned on the next line, so the lambda captures this
                // copy and calls the unwrapped factory rather than itself.
                final Component original = component;
                component = original.withFactory(input -> traceCall(name, original, input));
            }
            list.add(component);
        }
        return list;
    }

    private static Object traceCall(String name, Component component, ComponentContainer input) {
        try {
            ComponentTracer.begin(name);
            // The finally block ends the trace even when the factory throws.
            return component.getFactory().create(input);
        } finally {
            ComponentTracer.end();
        }
    }
}
