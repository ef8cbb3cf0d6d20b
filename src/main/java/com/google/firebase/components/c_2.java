package com.google.firebase.components;

import com.google.firebase.inject.Provider;

import java.util.Set;

public abstract class c_2 {
    public static Object a(ComponentContainer componentContainer, Qualified qualified) {
        Provider provider = componentContainer.c(qualified);
        // Null when nothing is registered under the qualifier; get() is not called in that case.
        return provider == null ? null : provider.get();
    }

    public static Object b(ComponentContainer componentContainer, Class cls) {
        // Class lookups are wrapped as an unqualified Qualified so they share the qualified lookup
        // path.
        return componentContainer.a(Qualified.b(cls));
    }

    public static Provider c(ComponentContainer componentContainer, Class cls) {
        return componentContainer.c(Qualified.b(cls));
    }

    public static Set d(ComponentContainer componentContainer, Qualified qualified) {
        // Set providers are resolved eagerly here.
        return (Set) componentContainer.f(qualified).get();
    }

    public static Set e(ComponentContainer componentContainer, Class cls) {
        return componentContainer.e(Qualified.b(cls));
    }
}
