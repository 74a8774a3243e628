package standin;

import java.io.IOException;
import java.nio.file.Path;
import java.util.Arrays;

import javax.sound.sampled.AudioFormat;
import javax.sound.sampled.AudioInputStream;
import javax.sound.sampled.AudioSystem;
import javax.sound.sampled.Control;
import javax.sound.sampled.DataLine;
import javax.sound.sampled.Line;
import javax.sound.sampled.LineListener;
import javax.sound.sampled.LineUnavailableException;
import javax.sound.sampled.Mixer;
import javax.sound.sampled.TargetDataLine;
import javax.sound.sampled.UnsupportedAudioFileException;
import javax.sound.sampled.spi.MixerProvider;

/**
 * Stand-in microphone, as this machine has none: a Java Sound mixer, registered through
 * META-INF/services, whose line records 16 kHz, 16-bit, signed, little-endian mono. The client's
 * {@code say FILE.wav} queues that file's samples; a read hands out what is queued and otherwise
 * silence, at the pace of real time.
 */
public final class StandInMicrophone extends MixerProvider {
    private static final AudioFormat FORMAT = new AudioFormat(16_000.0F, 16, 1, true, false);
    private static final long BYTES_PER_SECOND = (long) FORMAT.getFrameRate() * FORMAT.getFrameSize();
    private static final DataLine.Info LINE_INFO = new DataLine.Info(TargetDataLine.class, FORMAT);
    private static final Mixer.Info MIXER_INFO = new Mixer.Info(
            "Stand-in microphone", "melmebex_voice", "Speaks the WAV files it is given", "1.0") { };
    private static final Object QUEUE_LOCK = new Object();
    private static final Mixer MIXER = new Device();
    private static volatile boolean present = true;
    private static byte[] queue = new byte[0];

    static void setPresent(boolean isPresent) {
        present = isPresent;
    }

    /** Queues the samples of a WAV file for the microphone to hear. */
    static void say(Path file) {
        try (AudioInputStream speech = AudioSystem.getAudioInputStream(FORMAT, AudioSystem.getAudioInputStream(file.toFile()))) {
            byte[] samples = speech.readAllBytes();
            synchronized (QUEUE_LOCK) {
                byte[] joined = Arrays.copyOf(queue, queue.length + samples.length);
                System.arraycopy(samples, 0, joined, queue.length, samples.length);
                queue = joined;
            }
        } catch (IOException | UnsupportedAudioFileException | IllegalArgumentException exception) {
            StandInClient.print("[microphone] cannot say " + file + ": " + exception.getMessage());
        }
    }

    private static int takeQueued(byte[] buffer, int offset, int length) {
        synchronized (QUEUE_LOCK) {
            int taken = Math.min(length, queue.length);
            System.arraycopy(queue, 0, buffer, offset, taken);
            queue = Arrays.copyOfRange(queue, taken, queue.length);
            return taken;
        }
    }

    @Override
    public Mixer.Info[] getMixerInfo() {
        return present ? new Mixer.Info[] {MIXER_INFO} : new Mixer.Info[0];
    }

    @Override
    public Mixer getMixer(Mixer.Info info) {
        if (!present || (info != null && info != MIXER_INFO)) {
            throw new IllegalArgumentException("Not a mixer of this provider: " + info);
        }
        return MIXER;
    }

    /** What the sound card and its line have alike: no controls, and no line events. */
    private abstract static class PlainLine implements Line {
        @Override
        public Control[] getControls() {
            return new Control[0];
        }

        @Override
        public boolean isControlSupported(Control.Type control) {
            return false;
        }

        @Override
        public Control getControl(Control.Type control) {
            throw new IllegalArgumentException("No controls.");
        }

        @Override
        public void addLineListener(LineListener listener) {
            // No line events are sent.
        }

        @Override
        public void removeLineListener(LineListener listener) {
            // No line events are sent.
        }
    }

    /** The sound card: one kind of line, the recording one. */
    private static final class Device extends PlainLine implements Mixer {
        @Override
        public Mixer.Info getMixerInfo() {
            return MIXER_INFO;
        }

        @Override
        public Line.Info[] getSourceLineInfo() {
            return new Line.Info[0];
        }

        @Override
        public Line.Info[] getTargetLineInfo() {
            return new Line.Info[] {LINE_INFO};
        }

        @Override
        public Line.Info[] getSourceLineInfo(Line.Info info) {
            return new Line.Info[0];
        }

        @Override
        public Line.Info[] getTargetLineInfo(Line.Info info) {
            return isLineSupported(info) ? getTargetLineInfo() : new Line.Info[0];
        }

        @Override
        public boolean isLineSupported(Line.Info info) {
            return info.matches(LINE_INFO);
        }

        @Override
        public Line getLine(Line.Info info) throws LineUnavailableException {
            if (!isLineSupported(info)) {
                throw new IllegalArgumentException("Not supported: " + info);
            }
            return new Recording();
        }

        @Override
        public int getMaxLines(Line.Info info) {
            return isLineSupported(info) ? AudioSystem.NOT_SPECIFIED : 0;
        }

        @Override
        public Line[] getSourceLines() {
            return new Line[0];
        }

        @Override
        public Line[] getTargetLines() {
            // Even while Recording lines are open this returns no lines, unlike a Java Sound
            // mixer, whose getTargetLines lists the target lines currently open on it.
            return new Line[0];
        }

        @Override
        public void synchronize(Line[] lines, boolean maintainSync) {
            throw new IllegalArgumentException("Synchronization is not supported.");
        }

        @Override
        public void unsynchronize(Line[] lines) {
            throw new IllegalArgumentException("Synchronization is not supported.");
        }

        @Override
        public boolean isSynchronizationSupported(Line[] lines, boolean maintainSync) {
            return false;
        }

        @Override
        public Line.Info getLineInfo() {
            return new Line.Info(Mixer.class);
        }

        @Override
        public void open() {
            // The device is always ready; only its lines open and close.
        }

        @Override
        public void close() {
            // See open().
        }

        @Override
        public boolean isOpen() {
            // This reports the mixer open before open() and after close(), unlike a Java Sound
            // mixer, which reports false until it is opened and again once it is closed.
            return true;
        }
    }

    /** The recording line: reads pace themselves to real time from start() on. */
    private static final class Recording extends PlainLine implements TargetDataLine {
        private volatile boolean open;
        private volatile boolean running;
        private int bufferSize;
        private long startNanos;
        private long position;

        @Override
        public synchronized void open(AudioFormat format, int size) throws LineUnavailableException {
            if (!format.matches(FORMAT)) {
                throw new LineUnavailableException("Only " + FORMAT + " is recorded.");
            }
            if (!open) {
                open = true;
                bufferSize = size;
                StandInClient.print("[microphone] open " + FORMAT);
            }
        }

        @Override
        public void open(AudioFormat format) throws LineUnavailableException {
            open(format, 8192);
        }

        @Override
        public void open() throws LineUnavailableException {
            open(FORMAT);
        }

        @Override
        public synchronized void close() {
            running = false;
            if (open) {
                open = false;
                StandInClient.print("[microphone] closed");
            }
        }

        @Override
        public synchronized void start() {
            if (open && !running) {
                startNanos = System.nanoTime() - position * 1_000_000_000L / BYTES_PER_SECOND;
                running = true;
            }
        }

        @Override
        public void stop() {
            running = false;
        }

        @Override
        public int read(byte[] buffer, int offset, int length) {
            // Frames here are 2 bytes, so an odd length quietly loses its last byte (1001 asks for
            // 1000). Java Sound's TargetDataLine.read instead throws IllegalArgumentException when
            // the length is not a whole number of frames.
            int wholeFrameBytes = length - length % 2;
            long due = startNanos + (position + wholeFrameBytes) * 1_000_000_000L / BYTES_PER_SECOND;
            while (running && System.nanoTime() < due) {
                try {
                    Thread.sleep(5);
                } catch (InterruptedException exception) {
                    Thread.currentThread().interrupt();
                    return 0;
                }
            }
            if (!running) {
                return 0;
            }
            int taken = takeQueued(buffer, offset, wholeFrameBytes);
            Arrays.fill(buffer, offset + taken, offset + wholeFrameBytes, (byte) 0);
            position += wholeFrameBytes;
            return wholeFrameBytes;
        }

        @Override
        public void drain() {
            // Nothing is buffered: every read is made when it is due.
        }

        @Override
        public void flush() {
            // See drain().
        }

        @Override
        public boolean isRunning() {
            return running;
        }

        @Override
        public boolean isActive() {
            return running;
        }

        @Override
        public AudioFormat getFormat() {
            return FORMAT;
        }

        @Override
        public int getBufferSize() {
            return bufferSize;
        }

        @Override
        public int available() {
            long recorded = running ? (System.nanoTime() - startNanos) * BYTES_PER_SECOND / 1_000_000_000L : position;
            return (int) Math.min(bufferSize, Math.max(0L, recorded - position) & ~1L);
        }

        @Override
        public int getFramePosition() {
            return (int) getLongFramePosition();
        }

        @Override
        public long getLongFramePosition() {
            return position / 2;
        }

        @Override
        public long getMicrosecondPosition() {
            return position * 1_000_000L / BYTES_PER_SECOND;
        }

        @Override
        public float getLevel() {
            return AudioSystem.NOT_SPECIFIED;
        }

        @Override
        public Line.Info getLineInfo() {
            return LINE_INFO;
        }

        @Override
        public boolean isOpen() {
            return open;
        }
    }
}
