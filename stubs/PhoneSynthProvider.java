/*
 * Stand-in for the phone's one MIDI synthesizer. MicroEmulator opens a new Java synthesizer for
 * every MMAPI player it creates and never closes it, so each sound the game plays would leave one
 * more synthesizer rendering until the game loop starves. This provider hands out a single shared
 * synthesizer whose close does nothing. It is chosen with
 * -Djavax.sound.midi.Synthesizer=PhoneSynthProvider (see pom.xml).
 */
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Proxy;

import javax.sound.midi.MidiDevice;
import javax.sound.midi.MidiSystem;
import javax.sound.midi.MidiUnavailableException;
import javax.sound.midi.Synthesizer;
import javax.sound.midi.spi.MidiDeviceProvider;

public class PhoneSynthProvider extends MidiDeviceProvider {

    static final MidiDevice.Info INFO = new MidiDevice.Info("Phone synthesizer", "stubs", "one shared synthesizer", "1") {
    };

    static Synthesizer shared;

    public MidiDevice.Info[] getDeviceInfo() {
        return new MidiDevice.Info[] { INFO };
    }

    public MidiDevice getDevice(MidiDevice.Info info) {
        if (info != INFO)
            throw new IllegalArgumentException(String.valueOf(info));
        return (MidiDevice) Proxy.newProxyInstance(getClass().getClassLoader(), new Class<?>[] { Synthesizer.class },
            (proxy, method, args) -> {
                synchronized (PhoneSynthProvider.class) {
                    if (shared == null)
                        shared = javaSynthesizer();
                    switch (method.getName()) {
                    case "open":
                        if (!shared.isOpen())
                            shared.open();
                        return null;
                    case "close":
                        return null;
                    case "equals":
                        return proxy == args[0];
                    case "hashCode":
                        return System.identityHashCode(proxy);
                    }
                }
                try {
                    return method.invoke(shared, args);
                } catch (InvocationTargetException e) {
                    throw e.getCause();
                }
            });
    }

    /** the JDK's own synthesizer, which plays through the default sound line */
    static Synthesizer javaSynthesizer() throws MidiUnavailableException {
        for (MidiDevice.Info i : MidiSystem.getMidiDeviceInfo()) {
            MidiDevice device = i != INFO ? MidiSystem.getMidiDevice(i) : null;
            if (device instanceof Synthesizer)
                return (Synthesizer) device;
        }
        throw new MidiUnavailableException("no synthesizer");
    }
}
