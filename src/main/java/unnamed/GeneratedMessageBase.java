package unnamed;

import java.util.concurrent.ConcurrentHashMap;

/**
 * Base of generated message classes. Each class has one default instance, made with its no-argument
 * constructor; invokeMethod answers for the class (method 3: its MessageInfo).
 */
public abstract class GeneratedMessageBase {
    public static final ConcurrentHashMap DEFAULTS = new ConcurrentHashMap<>();

    public static GeneratedMessageBase defaultInstanceOf(Class cls) throws ReflectiveOperationException {
        GeneratedMessageBase instance = (GeneratedMessageBase) DEFAULTS.get(cls);
        if (instance == null) {
            java.lang.reflect.Constructor constructor = cls.getDeclaredConstructor();
            constructor.setAccessible(true);
            instance = (GeneratedMessageBase) constructor.newInstance();
            Object earlier = DEFAULTS.putIfAbsent(cls, instance);
            if (earlier != null) {
                instance = (GeneratedMessageBase) earlier;
            }
        }
        return instance;
    }

    public abstract Object invokeMethod(int method);
}
