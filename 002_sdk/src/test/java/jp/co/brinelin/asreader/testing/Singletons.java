package jp.co.brinelin.asreader.testing;

import java.lang.reflect.Field;
import java.lang.reflect.Modifier;

/**
 * Test helper: Robolectric keeps one class loader for the tests of one configuration, so the
 * SDK's static singletons would carry one test's instances into the next. reset() clears them.
 */
public final class Singletons {
    private Singletons() {
    }

    /** Sets each class's own non-final static instance field back to null. */
    public static void reset(Class<?>... classes) {
        for (Class<?> type : classes) {
            for (Field field : type.getDeclaredFields()) {
                int modifiers = field.getModifiers();
                if (Modifier.isStatic(modifiers) && !Modifier.isFinal(modifiers) && field.getType() == type) {
                    try {
                        field.setAccessible(true);
                        field.set(null, null);
                    } catch (IllegalAccessException e) {
                        throw new IllegalStateException(e);
                    }
                }
            }
        }
    }
}
