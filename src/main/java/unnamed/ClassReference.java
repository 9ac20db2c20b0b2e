/*
 * Wraps a Java Class as a Kotlin classifier that works without full Kotlin reflection. It reports
 * a Kotlin-style simple name, and it compares and hashes through the boxed form of the class that
 * KotlinClassNames returns. toString prints the class with a note that reflection is unavailable.
 * A static table, built once when the class loads, pairs each of the 23 function interfaces
 * Function0 to Function22 with its arity.
 */
package unnamed;

import kotlin.collections.ArraysKt;
import kotlin.collections.CollectionsKt;
import kotlin.collections.MapsKt;
import kotlin.jvm.functions.*;
import kotlin.reflect.KClassifier;
import kotlin.text.StringsKt;

import java.lang.reflect.Constructor;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;

public final class ClassReference implements KClassifier {
    /**
     * Read-only after static init: keys are the function interface classes and values are Integer
     * arities 0 to 22. With 23 entries, the static block always takes the LinkedHashMap branch.
     */
    public static final Map FUNCTION_CLASSES;
    public final Class jClass;

    public ClassReference(Class cls) {
        this.jClass = cls;
    }

    // Maps each function interface to its arity.
    static {
        // Order matters: list position is the arity, so Function0 maps to 0, Function1
        // to 1, and Function22 to 22.
        Iterable classes = ArraysKt.asList(new Class[]{Function0.class, Function1.class, Function2.class,
                Function3.class, Function4.class, Function5.class, Function6.class,
                Function7.class, Function8.class, Function9.class, Function10.class,
                Function11.class, Function12.class, Function13.class, Function14.class,
                Function15.class, Function16.class, Function17.class, Function18.class,
                Function19.class, Function20.class, Function21.class, Function22.class});
        // The source is a list, so the capacity is its size, 23; 10 is only the fallback for
        // non-collections.
        ArrayList pairs = new ArrayList<>(CollectionsKt.collectionSizeOrDefault(classes, 10));
        int cursor = 0;
        int index = 0;
        for (Object o : classes) {
            int next = index + 1;
            // Guards against int wraparound of the index; with 23 entries it cannot fire.
            if (index < 0) {
                throw new ArithmeticException("Index overflow has happened.");
            }
            pairs.add(new ValuePair(o, index));
            index = next;
        }
        int size = pairs.size();
        Map map;
        // Picks the smallest map form for the count: an empty map for zero, a singleton for one,
        // and otherwise an insertion-ordered LinkedHashMap sized by mapCapacity.
        if (size != 0) {
            if (size != 1) {
                map = new LinkedHashMap<>(MapsKt.mapCapacity(pairs.size()));
                int total = pairs.size();
                while (cursor < total) {
                    Object o = pairs.get(cursor);
                    cursor++;
                    ValuePair pair = (ValuePair) o;
                    map.put(pair.first, pair.second);
                }
            } else {
                ValuePair pair = (ValuePair) pairs.get(0);
                map = Collections.singletonMap(pair.first, pair.second);
            }
        } else {
            map = MapsKt.emptyMap();
        }
        FUNCTION_CLASSES = map;
    }

    /**
     * Anonymous classes have no name, so they give null. For a local class, any enclosing method
     * or constructor name plus '$' is stripped from the front: a name "run$Helper" inside method
     * run gives "Helper". If neither is known, everything through the first '$' is dropped.
     */
    public final String getSimpleName() {
        Class cls = this.jClass;
        if (cls.isAnonymousClass()) {
            return null;
        }
        if (cls.isLocalClass()) {
            String simpleName = cls.getSimpleName();
            Method enclosingMethod = cls.getEnclosingMethod();
            if (enclosingMethod != null) {
                return StringsKt.substringAfter(simpleName, enclosingMethod.getName() + '$', simpleName);
            }
            Constructor<?> enclosingConstructor = cls.getEnclosingConstructor();
            if (enclosingConstructor != null) {
                return StringsKt.substringAfter(simpleName, enclosingConstructor.getName() + '$', simpleName);
            }
            int indexOf = simpleName.indexOf('$', 0);
            if (indexOf == -1) {
                return simpleName;
            }
            indexOf++;
            return simpleName.substring(indexOf, simpleName.length());
        } else if (cls.isArray()) {
            Class<?> componentType = cls.getComponentType();
            String concat = null;
            if (componentType.isPrimitive()) {
                String name = KotlinClassNames.simpleKotlinName(componentType.getName());
                if (name != null) {
                    concat = name.concat("Array");
                }
            }
            return concat == null ? "Array" : concat;
        } else {
            // A Kotlin name from KotlinClassNames wins, and Java's own simple name is the
            // fallback.
            String str = KotlinClassNames.simpleKotlinName(cls.getName());
            return str == null ? cls.getSimpleName() : str;
        }
    }

    /**
     * equals and hashCode both go through boxedClass, so they stay consistent with each other.
     */
    @Override
    public final boolean equals(Object obj) {
        return (obj instanceof ClassReference) && KotlinClassNames.boxedClass(this).equals(KotlinClassNames.boxedClass((ClassReference) obj));
    }

    @Override
    public final int hashCode() {
        return KotlinClassNames.boxedClass(this).hashCode();
    }

    @Override
    public final String toString() {
        return this.jClass.toString() + " (Kotlin reflection is not available)";
    }
}
