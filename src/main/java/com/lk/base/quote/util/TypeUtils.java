package com.lk.base.quote.util;

import java.lang.reflect.ParameterizedType;
import java.lang.reflect.Type;

/**
 * Creates an instance of a type argument of an object's generic superclass, e.g. the presenter P
 * (index 0) and model M (index 1) of a BaseMvpFragment&lt;P, M&gt; subclass. The class must have a
 * public no-argument constructor. Returns null when the argument can't be found or created.
 */
public class TypeUtils {

    @SuppressWarnings("unchecked")
    public static <T> T getTypeArgument(Object object, int index) {
        Class<?> clazz = object.getClass();
        // The nearest generic superclass with concrete arguments.
        while (clazz != null && clazz != Object.class) {
            Type type = clazz.getGenericSuperclass();
            if (type instanceof ParameterizedType) {
                Type[] arguments = ((ParameterizedType) type).getActualTypeArguments();
                if (index < arguments.length && arguments[index] instanceof Class) {
                    try {
                        return ((Class<T>) arguments[index]).newInstance();
                    } catch (InstantiationException e) {
                        return null;
                    } catch (IllegalAccessException e) {
                        return null;
                    }
                }
            }
            clazz = clazz.getSuperclass();
        }
        return null;
    }
}
