/*
 * Gives Java Sound one mixer built from dynamic proxies, so a request for a clip gets one whose
 * every call returns at once and plays nothing.
 */
package app.game;

import java.lang.reflect.Proxy;

import javax.sound.sampled.Clip;
import javax.sound.sampled.Line;
import javax.sound.sampled.Mixer;
import javax.sound.sampled.spi.MixerProvider;

/**
 * A sound device for the tests, as this machine has none: one mixer whose lines are clips that
 * accept any sound and play nothing. Without it the phone cannot make a single Player.
 */
public final class SilentMixer extends MixerProvider {
    /**
     * Mixer.Info's constructor is protected, which is why this is an empty anonymous subclass. The
     * provider and each mixer's getMixerInfo return this one instance.
     */
    private static final Mixer.Info INFO = new Mixer.Info("Silent", "tests", "a mixer that plays nothing", "1") {
    };

    @Override
    public Mixer.Info[] getMixerInfo() {
        return new Mixer.Info[] {INFO};
    }

    @Override
    public Mixer getMixer(Mixer.Info info) {
        // The info argument is ignored, and each call makes a new proxy.
        return (Mixer) silent(Mixer.class);
    }

    private static Object silent(Class<?> type) {
        return Proxy.newProxyInstance(SilentMixer.class.getClassLoader(), new Class<?>[] {type}, (proxy, method, args) -> {
            Class<?> result = method.getReturnType();
            switch (method.getName()) {
                case "getMixerInfo":
                    return INFO;
                case "isLineSupported":
                    // Only Clip or a type Clip extends is supported, so DataLine.class passes and
                    // SourceDataLine.class does not.
                    return ((Line.Info) args[0]).getLineClass().isAssignableFrom(Clip.class);
                case "getLine":
                    return silent(Clip.class);
                case "getSourceLineInfo":
                case "getTargetLineInfo":
                    return new Line.Info[] {new Line.Info(Clip.class)};
                case "hashCode":
                    // Identity hashCode and equals make each proxy equal only to itself, so it
                    // behaves as a key in maps and sets.
                    return System.identityHashCode(proxy);
                case "equals":
                    return proxy == args[0];
                default:
                    // Any other call returns false, zero, an empty array of the return type or
                    // null, so open, start and the rest do nothing.
                    return result == boolean.class ? Boolean.FALSE : result == int.class ? 0 : result == long.class ? 0L : result == float.class ? 0f
                            : result.isArray() ? java.lang.reflect.Array.newInstance(result.getComponentType(), 0) : null;
            }
        });
    }
}
