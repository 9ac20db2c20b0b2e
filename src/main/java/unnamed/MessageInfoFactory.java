/*
 * Supplies message info for generated message classes. Mode 0 is the only working mode: any other
 * mode reports every class as unsupported and throws if asked for info.
 */
package unnamed;

public final class MessageInfoFactory implements MessageInfoSource {
    public static final MessageInfoFactory INSTANCE = new MessageInfoFactory(0);
    public final int mode;

    public MessageInfoFactory(int mode) {
        this.mode = mode;
    }

    @Override
    public final MessageInfo messageInfoFor(Class cls) {
        switch (this.mode) {
            case 0:
                MessageInfo info;
                if (GeneratedMessageBase.class.isAssignableFrom(cls)) {
                    try {
                        info = (MessageInfo) GeneratedMessageBase.defaultInstanceOf(cls.asSubclass(GeneratedMessageBase.class)).invokeMethod(3);
                    } catch (Exception e) {
                        throw new RuntimeException("Unable to get message info for ".concat(cls.getName()), e);
                    }
                } else {
                    CoroutineChecks.illegalArgument("Unsupported message type: ".concat(cls.getName()));
                    info = null;
                }
                return info;
            default:
                throw new IllegalStateException("This should never be called.");
        }
    }

    @Override
    public final boolean isSupported(Class cls) {
        switch (this.mode) {
            case 0:
                return GeneratedMessageBase.class.isAssignableFrom(cls);
            default:
                return false;
        }
    }
}
