package unnamed;

import java.lang.invoke.MethodType;
import java.util.HashMap;

/**
 * Kotlin's names for the primitive and basic java.lang types.
 */
public final class KotlinClassNames {
    public static final HashMap NAMES = new HashMap<>();

    static {
        String[] pairs = {"boolean", "Boolean", "char", "Char", "byte", "Byte", "short", "Short", "int", "Int",
                "float", "Float", "long", "Long", "double", "Double", "java.lang.Boolean", "Boolean",
                "java.lang.Character", "Char", "java.lang.Byte", "Byte", "java.lang.Short", "Short",
                "java.lang.Integer", "Int", "java.lang.Float", "Float", "java.lang.Long", "Long",
                "java.lang.Double", "Double", "java.lang.Object", "Any", "java.lang.String", "String",
                "java.lang.CharSequence", "CharSequence", "java.lang.Number", "Number",
                "java.lang.Comparable", "Comparable", "java.lang.Enum", "Enum", "java.lang.Throwable", "Throwable",
                "java.lang.Cloneable", "Cloneable"};
        for (int i = 0; i < pairs.length; i += 2) {
            NAMES.put(pairs[i], pairs[i + 1]);
        }
    }

    /**
     * Null when the Java name has no Kotlin name of its own.
     */
    public static String simpleKotlinName(String javaName) {
        return (String) NAMES.get(javaName);
    }

    /**
     * A primitive class is replaced by its wrapper, so int and Integer compare equal.
     */
    public static Class boxedClass(ClassReference reference) {
        return MethodType.methodType(reference.jClass).wrap().returnType();
    }
}
