/*
 * Runs offline speech recognition on a background thread and turns recognized phrases into queued
 * alien-change commands for other code to poll. start launches recognize, which on first use
 * downloads, size-checks and SHA-256-checks a per-language speech model and a Windows native
 * runtime into the config directory. It then opens the microphone and feeds audio to recognizer
 * objects loaded by reflection through a dedicated class loader. Recognized text is filtered by
 * word confidence and matched against a fixed per-language phrase table; matches go onto one
 * concurrent queue and status or error text onto another. The requested flag links callers and the
 * worker: stop or toggleLanguage clears it and closes the microphone, which ends the read loop and
 * lets the worker reset its fields.
 */
package com.melmebex.voice;

import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.lang.reflect.Constructor;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.net.URL;
import java.net.URLClassLoader;
import java.nio.file.AtomicMoveNotSupportedException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.text.Normalizer;
import java.util.ArrayList;
import java.util.HexFormat;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import javax.net.ssl.HttpsURLConnection;
import javax.sound.sampled.AudioFormat;
import javax.sound.sampled.AudioSystem;
import javax.sound.sampled.DataLine;
import javax.sound.sampled.TargetDataLine;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Callers use start, stop, toggleLanguage and the two poll methods from their own threads while
 * recognize runs on the worker. Shared state passes only through the atomic flag, the concurrent
 * queues and the volatile fields.
 */
final class VoiceRecognizer
{
    private static final Logger LOGGER = LoggerFactory.getLogger("MelmeBex Voice");
    /**
     * Preferred capture rate, tried first by getMicrophoneFormat; the recognizer is then built
     * with whatever rate the chosen format actually has.
     */
    private static final float SAMPLE_RATE = 16_000.0F;
    /**
     * The trailing dot lets class names be built by appending a simple name, and the same prefix
     * tells VoskClassLoader which classes to load itself.
     */
    private static final String VOSK_PACKAGE = "com.melmebex.voice.internal.vosk.";
    /**
     * Holds the model directory name, the archive URL, the exact archive size in bytes and a
     * lowercase hex SHA-256. installModel compares the digest with String.equals against HexFormat
     * output, so the stored hash must stay lowercase.
     */
    private static final SpeechModel ENGLISH_MODEL = new SpeechModel(
            "vosk-model-small-en-us-0.15",
            "https://alphacephei.com/vosk/models/vosk-model-small-en-us-0.15.zip",
            41_205_931L,
            "30f26242c4eb449f948e42cb302dd7a686cb29a3423a8367f99ff41780942498"
    );
    /**
     * Same layout as ENGLISH_MODEL; its name is also the directory the extracted model is expected
     * to appear under.
     */
    private static final SpeechModel SPANISH_MODEL = new SpeechModel(
            "vosk-model-small-es-0.42",
            "https://alphacephei.com/vosk/models/vosk-model-small-es-0.42.zip",
            39_817_833L,
            "09b239888f633ef2f0b4e09736e3d9936acfd810bc65d53fad45261762c6511f"
    );
    private static final String NATIVE_ARCHIVE_URL =
            "https://github.com/alphacep/vosk-api/releases/download/v0.3.45/vosk-win64-0.3.45.zip";
    /**
     * Exact byte count and lowercase hex digest of the runtime archive, both checked before any
     * file is extracted.
     */
    private static final long NATIVE_ARCHIVE_SIZE = 14_882_445L;
    private static final String NATIVE_ARCHIVE_SHA256 =
            "f1dcc9cca460630f81ea8f71794f69c80bed6556d2a4e6237b5785e1d2dff34b";
    /**
     * Prefix that each wanted entry carries inside the runtime archive; extractNativeLibraries
     * strips it to get the bare file name.
     */
    private static final String NATIVE_ARCHIVE_ROOT = "vosk-win64-0.3.45/";
    /**
     * Only these files are extracted and installed. Each one's size and digest are checked while
     * it streams out of the archive, and again by hasValidNativeLibraries on every start.
     */
    private static final NativeFile[] NATIVE_FILES = {
            new NativeFile("libvosk.dll", 26_447_872L,
                    "9331c2f6a32cf77141af27c9750e79532718f51bbc2e3cea3c60f14ca4251e4e"),
            new NativeFile("libstdc++-6.dll", 26_619_146L,
                    "a1d96a848a567d7657e152cfe92e2fd62da412968cc11ec8bdb04bf20ebc5747"),
            new NativeFile("libwinpthread-1.dll", 366_907L,
                    "92caeb8a4ea281c674003462a233f3b445b685b0a6f93eb11254feda2dda9cde"),
            new NativeFile("libgcc_s_seh-1.dll", 606_425L,
                    "201bf8a54ebb490f93ea4beb20740a483bf67036b90b5720f32d0c746a72d1e9")
    };
    /**
     * Keys are lowercase phrases matched after accent stripping, and they double as the recognizer
     * grammar in createGrammar, so each added spelling widens what the recognizer may output.
     * Map.ofEntries rejects duplicate keys, so a repeated phrase fails class initialization.
     */
    private static final Map<String, AlienCommand> ENGLISH_COMMANDS = Map.ofEntries(
            Map.entry("grey matter", new AlienCommand("QUICKCHANGE01", "melmebex_aliens:galvan")),
            Map.entry("gray matter", new AlienCommand("QUICKCHANGE01", "melmebex_aliens:galvan")),
            Map.entry("heatblast", new AlienCommand("QUICKCHANGE02", "melmebex_aliens:pyronite")),
            Map.entry("heat blast", new AlienCommand("QUICKCHANGE02", "melmebex_aliens:pyronite")),
            Map.entry("four arms", new AlienCommand("QUICKCHANGE03", "melmebex_aliens:tetramand")),
            Map.entry("xlr8", new AlienCommand("QUICKCHANGE04", "melmebex_aliens:kineceleran")),
            Map.entry("xlr eight", new AlienCommand("QUICKCHANGE04", "melmebex_aliens:kineceleran")),
            Map.entry("x l r eight", new AlienCommand("QUICKCHANGE04", "melmebex_aliens:kineceleran")),
            Map.entry("diamondhead", new AlienCommand("QUICKCHANGE05", "melmebex_aliens:petrosapien")),
            Map.entry("diamond head", new AlienCommand("QUICKCHANGE05", "melmebex_aliens:petrosapien")),
            Map.entry("wildmutt", new AlienCommand("QUICKCHANGE06", "melmebex_aliens:vulpimancer")),
            Map.entry("wild mutt", new AlienCommand("QUICKCHANGE06", "melmebex_aliens:vulpimancer")),
            Map.entry("stinkfly", new AlienCommand("QUICKCHANGE07", "melmebex_aliens:lepidopterran")),
            Map.entry("stink fly", new AlienCommand("QUICKCHANGE07", "melmebex_aliens:lepidopterran")),
            Map.entry("ripjaws", new AlienCommand("QUICKCHANGE08", "melmebex_aliens:piscciss_volann")),
            Map.entry("rip jaws", new AlienCommand("QUICKCHANGE08", "melmebex_aliens:piscciss_volann")),
            Map.entry("upgrade", new AlienCommand("QUICKCHANGE09", "melmebex_aliens:galvanic_mechamorph")),
            Map.entry("ghostfreak", new AlienCommand("QUICKCHANGE10", "melmebex_aliens:ectonurite")),
            Map.entry("ghost freak", new AlienCommand("QUICKCHANGE10", "melmebex_aliens:ectonurite")),
            Map.entry("cannonbolt", new AlienCommand("QUICKCHANGE10", "melmebex_aliens:arburian_pelarota")),
            Map.entry("cannon bolt", new AlienCommand("QUICKCHANGE10", "melmebex_aliens:arburian_pelarota"))
    );
    /**
     * Includes split and respelled forms such as "fantasma tico", so a phrase the model breaks
     * into two words still maps to the same command.
     */
    private static final Map<String, AlienCommand> SPANISH_COMMANDS = Map.ofEntries(
            Map.entry("materia gris", new AlienCommand("QUICKCHANGE01", "melmebex_aliens:galvan")),
            Map.entry("fuego", new AlienCommand("QUICKCHANGE02", "melmebex_aliens:pyronite")),
            Map.entry("inferno", new AlienCommand("QUICKCHANGE02", "melmebex_aliens:pyronite")),
            Map.entry("cuatro brazos", new AlienCommand("QUICKCHANGE03", "melmebex_aliens:tetramand")),
            Map.entry("xlr8", new AlienCommand("QUICKCHANGE04", "melmebex_aliens:kineceleran")),
            Map.entry("xlr ocho", new AlienCommand("QUICKCHANGE04", "melmebex_aliens:kineceleran")),
            Map.entry("x l r ocho", new AlienCommand("QUICKCHANGE04", "melmebex_aliens:kineceleran")),
            Map.entry("equis ele erre 8", new AlienCommand("QUICKCHANGE04", "melmebex_aliens:kineceleran")),
            Map.entry("equis ele erre ocho", new AlienCommand("QUICKCHANGE04", "melmebex_aliens:kineceleran")),
            Map.entry("diamante", new AlienCommand("QUICKCHANGE05", "melmebex_aliens:petrosapien")),
            Map.entry("diamantino", new AlienCommand("QUICKCHANGE05", "melmebex_aliens:petrosapien")),
            Map.entry("bestia", new AlienCommand("QUICKCHANGE06", "melmebex_aliens:vulpimancer")),
            Map.entry("insecto", new AlienCommand("QUICKCHANGE07", "melmebex_aliens:lepidopterran")),
            Map.entry("insectoide", new AlienCommand("QUICKCHANGE07", "melmebex_aliens:lepidopterran")),
            Map.entry("libelulo", new AlienCommand("QUICKCHANGE07", "melmebex_aliens:lepidopterran")),
            Map.entry("mosca", new AlienCommand("QUICKCHANGE07", "melmebex_aliens:lepidopterran")),
            Map.entry("acuatico", new AlienCommand("QUICKCHANGE08", "melmebex_aliens:piscciss_volann")),
            Map.entry("acu\u00c3\u00a1tico", new AlienCommand("QUICKCHANGE08", "melmebex_aliens:piscciss_volann")),
            Map.entry("fauces", new AlienCommand("QUICKCHANGE08", "melmebex_aliens:piscciss_volann")),
            Map.entry("acua tico", new AlienCommand("QUICKCHANGE08", "melmebex_aliens:piscciss_volann")),
            Map.entry("acuati co", new AlienCommand("QUICKCHANGE08", "melmebex_aliens:piscciss_volann")),
            Map.entry("aquatico", new AlienCommand("QUICKCHANGE08", "melmebex_aliens:piscciss_volann")),
            Map.entry("aqua tico", new AlienCommand("QUICKCHANGE08", "melmebex_aliens:piscciss_volann")),
            Map.entry("acuatiko", new AlienCommand("QUICKCHANGE08", "melmebex_aliens:piscciss_volann")),
            Map.entry("agua tico", new AlienCommand("QUICKCHANGE08", "melmebex_aliens:piscciss_volann")),
            Map.entry("el acuatico", new AlienCommand("QUICKCHANGE08", "melmebex_aliens:piscciss_volann")),
            Map.entry("el acu\u00c3\u00a1tico", new AlienCommand("QUICKCHANGE08", "melmebex_aliens:piscciss_volann")),
            Map.entry("ultra t", new AlienCommand("QUICKCHANGE09", "melmebex_aliens:galvanic_mechamorph")),
            Map.entry("ultra te", new AlienCommand("QUICKCHANGE09", "melmebex_aliens:galvanic_mechamorph")),
            Map.entry("actualizador", new AlienCommand("QUICKCHANGE09", "melmebex_aliens:galvanic_mechamorph")),
            Map.entry("fantasmatico", new AlienCommand("QUICKCHANGE10", "melmebex_aliens:ectonurite")),
            Map.entry("fantasm\u00c3\u00a1tico", new AlienCommand("QUICKCHANGE10", "melmebex_aliens:ectonurite")),
            Map.entry("espectral", new AlienCommand("QUICKCHANGE10", "melmebex_aliens:ectonurite")),
            Map.entry("fantasmatiko", new AlienCommand("QUICKCHANGE10", "melmebex_aliens:ectonurite")),
            Map.entry("fantasma tico", new AlienCommand("QUICKCHANGE10", "melmebex_aliens:ectonurite")),
            Map.entry("fantasma tiko", new AlienCommand("QUICKCHANGE10", "melmebex_aliens:ectonurite")),
            Map.entry("fantasma", new AlienCommand("QUICKCHANGE10", "melmebex_aliens:ectonurite")),
            Map.entry("cannonbolt", new AlienCommand("QUICKCHANGE10", "melmebex_aliens:arburian_pelarota")),
            Map.entry("cannon bolt", new AlienCommand("QUICKCHANGE10", "melmebex_aliens:arburian_pelarota")),
            Map.entry("canon bolt", new AlienCommand("QUICKCHANGE10", "melmebex_aliens:arburian_pelarota")),
            Map.entry("ca\u00c3\u00b1on bolt", new AlienCommand("QUICKCHANGE10", "melmebex_aliens:arburian_pelarota")),
            Map.entry("ca\u00c3\u00b1\u00c3\u00b3n bolt", new AlienCommand("QUICKCHANGE10", "melmebex_aliens:arburian_pelarota")),
            Map.entry("canonbol", new AlienCommand("QUICKCHANGE10", "melmebex_aliens:arburian_pelarota")),
            Map.entry("bola de canon", new AlienCommand("QUICKCHANGE10", "melmebex_aliens:arburian_pelarota")),
            Map.entry("bola de ca\u00c3\u00b1\u00c3\u00b3n", new AlienCommand("QUICKCHANGE10", "melmebex_aliens:arburian_pelarota")),
            Map.entry("rayo de canon", new AlienCommand("QUICKCHANGE10", "melmebex_aliens:arburian_pelarota")),
            Map.entry("rayo de ca\u00c3\u00b1\u00c3\u00b3n", new AlienCommand("QUICKCHANGE10", "melmebex_aliens:arburian_pelarota"))
    );

    /**
     * Single on/off flag. It is set by start and cleared by stop, toggleLanguage or the worker's
     * exit, and the read loop polls it as its only exit condition.
     */
    private final AtomicBoolean requested = new AtomicBoolean();
    /**
     * Status and error text produced on the worker, for a consumer to drain with pollMessage.
     */
    private final ConcurrentLinkedQueue<String> messages = new ConcurrentLinkedQueue<>();
    /**
     * Matched commands handed from the worker to pollCommand; the queue is unbounded, so commands
     * accumulate if nobody polls.
     */
    private final ConcurrentLinkedQueue<AlienCommand> commands = new ConcurrentLinkedQueue<>();
    private final Path configDirectory;

    /**
     * Published by the worker once the line is open so that stop, on another thread, can close it;
     * it is null whenever no capture is in progress.
     */
    private volatile TargetDataLine microphone;
    /**
     * The current worker, cleared by the worker itself on exit; start checks it with isAlive to
     * refuse a second thread.
     */
    private volatile Thread worker;
    /**
     * Created once and reused across runs, so Vosk classes are defined a single time per
     * VoiceRecognizer.
     */
    private volatile VoskClassLoader voskLoader;
    /**
     * Read once at the start of each run, so a change takes effect only on the next start.
     */
    private volatile Language language = Language.ENGLISH;

    VoiceRecognizer(Path configDirectory)
    {
        this.configDirectory = configDirectory;
    }

    boolean isRequested()
    {
        return this.requested.get();
    }

    /**
     * Flipping the language also stops any running session, because that worker has already fixed
     * its model and grammar; the caller must call start again for the new language to be used.
     * Example: ENGLISH becomes SPANISH, and SPANISH is returned.
     */
    synchronized Language toggleLanguage()
    {
        this.language = this.language == Language.ENGLISH
            ? Language.SPANISH
            : Language.ENGLISH;
        this.stop();
        return this.language;
    }

    Language getLanguage()
    {
        return this.language;
    }

    /**
     * Returns false, with no side effects, when a worker is still alive or a session is already
     * requested, so repeated calls cannot start two threads. The daemon flag keeps the thread from
     * holding the JVM open on exit.
     */
    synchronized boolean start()
    {
        if (this.worker != null && this.worker.isAlive())
        {
            return false;
        }
        // compareAndSet makes the check and the claim one step; only the caller that flips false
        // to true goes on to create a thread.
        if (!this.requested.compareAndSet(false, true))
        {
            return false;
        }

        Thread thread = new Thread(this::recognize, "MelmeBex Voice Recognition");
        thread.setDaemon(true);
        this.worker = thread;
        thread.start();
        return true;
    }

    /**
     * Clears the flag before touching the line so that when closing makes the worker's read return
     * or fail, recognize sees requested as false and exits without reporting an error. Stopping
     * and closing the line also releases a read that is waiting for audio.
     */
    void stop()
    {
        this.requested.set(false);
        TargetDataLine line = this.microphone;
        if (line != null)
        {
            line.stop();
            line.close();
        }
    }

    /**
     * Returns the oldest status message, or null when none is waiting.
     */
    String pollMessage()
    {
        return this.messages.poll();
    }

    AlienCommand pollCommand()
    {
        return this.commands.poll();
    }

    /**
     * Worker body. It snapshots the language, installs the model and runtime (which may download),
     * rechecks the flag, opens the microphone, builds Vosk objects by reflection and reads
     * 4096-byte chunks until the flag clears. Nested finally blocks close resources in reverse
     * order of creation, and the outer finally resets requested, microphone and worker so that a
     * later start works.
     */
    private void recognize()
    {
        TargetDataLine line = null;

        try
        {
            // Snapshotted so the model, grammar and command table below all belong to the same
            // language, even if toggleLanguage runs meanwhile.
            Language activeLanguage = this.language;
            Path model = this.installModel(activeLanguage);
            Path nativeDirectory = this.installNativeLibraries();
            // Downloads can take a long time; if stop was called during them, the method returns
            // before the microphone is opened.
            if (!this.requested.get())
            {
                return;
            }

            AudioFormat format = getMicrophoneFormat();
            line = (TargetDataLine) AudioSystem.getLine(new DataLine.Info(TargetDataLine.class, format));
            // The 8192-byte line buffer holds 4096 frames of 16-bit mono audio, about 256 ms at 16
            // kHz.
            line.open(format, 8192);
            // Published only after open succeeds, so stop never sees a half-opened line.
            this.microphone = line;

            VoskClassLoader vosk = this.getVoskClassLoader(nativeDirectory);
            Class<?> modelClass = vosk.loadClass(VOSK_PACKAGE + "Model");
            // The model is constructed from its directory path; construct unwraps any exception
            // thrown inside the constructor.
            Object voskModel = construct(modelClass.getConstructor(String.class), model.toString());
            try
            {
                Class<?> recognizerClass = vosk.loadClass(VOSK_PACKAGE + "Recognizer");
                // The grammar limits recognition to the command phrases plus "[unk]". The rate
                // passed is the real format rate, which is 22050, 44100 or 48000 when 16 kHz is
                // unsupported.
                Object recognizer = construct(
                        recognizerClass.getConstructor(modelClass, float.class, String.class),
                        voskModel,
                        format.getSampleRate(),
                        createGrammar(activeLanguage)
                );

                try
                {
                    // Word-level output is needed, because readRecognizedPhrase rejects any result
                    // that lacks a per-word "result" array with "conf" values.
                    invoke(recognizerClass.getMethod("setWords", boolean.class), recognizer, true);
                    Method acceptWaveForm = recognizerClass.getMethod("acceptWaveForm", byte[].class, int.class);
                    Method getResult = recognizerClass.getMethod("getResult");

                    line.start();
                    this.messages.add("Microphone on");
                    // 4096 bytes is 2048 16-bit samples, or 128 ms at 16 kHz, per call to
                    // acceptWaveForm.
                    byte[] buffer = new byte[4096];

                    while (this.requested.get())
                    {
                        int bytesRead = line.read(buffer, 0, buffer.length);
                        // acceptWaveForm is treated as finished only when it returns Boolean TRUE;
                        // until then audio accumulates inside the recognizer and nothing is read
                        // out. A read of zero or fewer bytes simply rechecks the flag.
                        if (bytesRead <= 0 || !Boolean.TRUE.equals(invoke(acceptWaveForm, recognizer, buffer, bytesRead)))
                        {
                            continue;
                        }

                        // Confidence filtering can turn a real phrase into "", which findCommand
                        // then matches to nothing.
                        String recognizedText = readRecognizedPhrase((String) invoke(getResult, recognizer), activeLanguage);
                        AlienCommand command = findCommand(activeLanguage, recognizedText);
                        if (command != null)
                        {
                            this.queueCommand(command);
                        }
                    }
                }
                finally
                {
                    // The recognizer is closed even when the loop throws, before the model it was
                    // built from.
                    closeVoskObject(recognizer);
                }
            }
            finally
            {
                closeVoskObject(voskModel);
            }
        }
        catch (Exception exception)
        {
            // A failure after stop, such as a read on a line that stop already closed, is expected
            // and stays silent. Only failures while the session is still requested are shown and
            // logged.
            if (this.requested.get())
            {
                this.messages.add("Voice recognition failed: " + exception.getMessage());
                LOGGER.error("Voice recognition failed.", exception);
            }
        }
        finally
        {
            // Reset on every exit path, including the early return and errors, so isRequested
            // reads false and start can launch a new worker.
            this.requested.set(false);
            this.microphone = null;
            if (line != null)
            {
                line.close();
            }
            // Cleared last, so start's alive check and the cleared flag together allow the next
            // session.
            this.worker = null;
        }
    }

    /**
     * Parses one final result and returns its lowercase text, or "" when the text is missing,
     * there are no word details, or any word falls below the threshold. Example: {"text":"four
     * arms","result":[{"conf":0.91},{"conf":0.35}]} fails at the second word because 0.35 < 0.40,
     * and yields "".
     */
    private static String readRecognizedPhrase(String json, Language language)
    {
        JsonObject result = JsonParser.parseString(json).getAsJsonObject();
        if (!result.has("text"))
        {
            return "";
        }

        String text = result.get("text").getAsString().trim().toLowerCase(Locale.ROOT);
        // The phrase is matched here only to choose the threshold. Phrases that map to the
        // piscciss_volann command use 0.0, which any non-negative confidence passes; every other
        // phrase needs 0.40 per word.
        AlienCommand command = findCommand(language, text);
        float confidenceThreshold =
            command != null && command.alienId().equals("melmebex_aliens:piscciss_volann")
                ? 0.0F
                : 0.40F;

        // getAsJsonArray yields null when "result" is absent, as happens for an empty utterance.
        JsonArray details = result.getAsJsonArray("result");
        if (details == null || details.isEmpty())
        {
            return "";
        }

        // Every recognized word must reach the confidence threshold.
        for (JsonElement detail : details)
        {
            if (detail.getAsJsonObject().get("conf").getAsFloat() < confidenceThreshold)
            {
                return "";
            }
        }

        return text;
    }

    /**
     * Tries 16000, 22050, 44100 and then 48000 Hz, each as 16-bit signed little-endian mono, and
     * returns the first format the system can capture. It throws IOException when none is
     * supported.
     */
    private static AudioFormat getMicrophoneFormat() throws IOException
    {
        for (float sampleRate : new float[] {SAMPLE_RATE, 22_050.0F, 44_100.0F, 48_000.0F})
        {
            AudioFormat format = new AudioFormat(sampleRate, 16, 1, true, false);
            if (AudioSystem.isLineSupported(new DataLine.Info(TargetDataLine.class, format)))
            {
                return format;
            }
        }
        throw new IOException("No supported microphone format was found.");
    }

    /**
     * Returns the directory that holds am/final.mdl and downloads only when no installed copy is
     * found. The archive goes to a temporary file in the voice directory, is size- and
     * hash-checked, then extracted, and the finally deletes it whether or not those steps succeed.
     */
    private Path installModel(Language language) throws IOException
    {
        SpeechModel speechModel = language.model;
        Path voiceDirectory = this.configDirectory.resolve("melmebex_voice");
        Path model = voiceDirectory.resolve(speechModel.name);
        // The presence of am/final.mdl is taken to mean a model is installed.
        if (Files.isRegularFile(model.resolve("am").resolve("final.mdl")))
        {
            return model;
        }

        // English also accepts a model unpacked directly into the voice directory rather than into
        // a named subfolder.
        if (language == Language.ENGLISH && Files.isRegularFile(voiceDirectory.resolve("am").resolve("final.mdl")))
        {
            return voiceDirectory;
        }

        Files.createDirectories(voiceDirectory);
        this.messages.add("Downloading the " + language.displayName + " speech model once; an Internet connection is required.");

        Path archive = Files.createTempFile(voiceDirectory, "speech-model-", ".zip");
        try
        {
            downloadArchive(speechModel.url, archive, speechModel.archiveSize,
                language.displayName + " speech model");

            if (!speechModel.sha256.equals(sha256(archive)))
            {
                throw new IOException("The downloaded speech model failed its SHA-256 check.");
            }

            // Extraction targets the voice directory itself; the archive's top folder is expected
            // to produce the named model directory checked below.
            extractModel(archive, voiceDirectory);
        }
        finally
        {
            Files.deleteIfExists(archive);
        }

        // After extraction the two locations are checked again, and here the flat layout is
        // accepted for either language.
        if (Files.isRegularFile(model.resolve("am").resolve("final.mdl")))
        {
            return model;
        }
        if (Files.isRegularFile(voiceDirectory.resolve("am").resolve("final.mdl")))
        {
            return voiceDirectory;
        }

        throw new IOException("The downloaded speech model could not be found after extraction.");
    }

    /**
     * Installs the runtime DLLs into native/vosk-win64-0.3.45 under the voice directory, or
     * returns that directory at once when the existing copy passes every check. Files are
     * extracted to a temporary directory and moved into place, and the "empty" marker is written
     * last. An interrupted install therefore leaves no marker and is redone on the next run. The
     * finally removes the archive, each temporary file and the temporary directory.
     */
    private Path installNativeLibraries() throws IOException
    {
        Path voiceDirectory = this.configDirectory.resolve("melmebex_voice");
        Path finalDirectory = voiceDirectory.resolve("native").resolve("vosk-win64-0.3.45");

        if (hasValidNativeLibraries(finalDirectory))
        {
            return finalDirectory;
        }

        Files.createDirectories(voiceDirectory);
        this.messages.add("Downloading the Windows speech runtime once; an Internet connection is required.");

        Path archive = Files.createTempFile(voiceDirectory, "speech-runtime-", ".zip");
        Path temporaryDirectory = Files.createTempDirectory(voiceDirectory, "speech-runtime-");

        try
        {
            downloadArchive(NATIVE_ARCHIVE_URL, archive, NATIVE_ARCHIVE_SIZE, "speech runtime");

            if (!NATIVE_ARCHIVE_SHA256.equals(sha256(archive)))
            {
                throw new IOException("The downloaded speech runtime failed its SHA-256 check.");
            }

            extractNativeLibraries(archive, temporaryDirectory);
            Files.createDirectories(finalDirectory);

            for (NativeFile nativeFile : NATIVE_FILES)
            {
                // Replacing moves overwrite older or damaged copies left by an earlier failed
                // install.
                moveReplacing(temporaryDirectory.resolve(nativeFile.name()), finalDirectory.resolve(nativeFile.name()));
            }

            Files.write(finalDirectory.resolve("empty"), new byte[0]);
            // Re-hashing after the moves catches any change between extraction and placement.
            if (!hasValidNativeLibraries(finalDirectory))
            {
                throw new IOException("The installed speech runtime failed its integrity check.");
            }

            return finalDirectory;
        }
        finally
        {
            // The temporary directory can be deleted because only the listed files were ever
            // written into it.
            Files.deleteIfExists(archive);
            for (NativeFile nativeFile : NATIVE_FILES)
            {
                Files.deleteIfExists(temporaryDirectory.resolve(nativeFile.name()));
            }
            Files.deleteIfExists(temporaryDirectory);
        }
    }

    /**
     * Runs cheap checks first (marker, existence, exact size) and only then a full SHA-256 read of
     * each file. Any mismatch returns false rather than throwing, which makes the caller
     * reinstall.
     */
    private static boolean hasValidNativeLibraries(Path directory) throws IOException
    {
        if (!Files.isRegularFile(directory.resolve("empty")))
        {
            return false;
        }

        for (NativeFile nativeFile : NATIVE_FILES)
        {
            Path library = directory.resolve(nativeFile.name());
            if (!Files.isRegularFile(library) || Files.size(library) != nativeFile.size())
            {
                return false;
            }
            if (!nativeFile.sha256().equals(sha256(library)))
            {
                return false;
            }
        }
        return true;
    }

    /**
     * Streams the zip once and writes only non-directory entries under the archive root whose
     * remaining name exactly matches a listed file; every other entry is skipped. Afterwards each
     * listed name must have been seen, or the install fails.
     */
    private static void extractNativeLibraries(Path archive, Path targetDirectory) throws IOException
    {
        ArrayList<String> extracted = new ArrayList<>();

        try (InputStream input = Files.newInputStream(archive); ZipInputStream zip = new ZipInputStream(input))
        {
            ZipEntry entry;
            while ((entry = zip.getNextEntry()) != null)
            {
                String entryName = entry.getName();
                if (entryName.startsWith(NATIVE_ARCHIVE_ROOT))
                {
                    // Example: "vosk-win64-0.3.45/libvosk.dll" becomes "libvosk.dll"; a file in a
                    // deeper folder keeps a slash and matches nothing.
                    String strippedName = entryName.substring(NATIVE_ARCHIVE_ROOT.length());
                    for (NativeFile nativeFile : NATIVE_FILES)
                    {
                        if (!entry.isDirectory() && strippedName.equals(nativeFile.name()))
                        {
                            extractNativeFile(zip, targetDirectory.resolve(nativeFile.name()), nativeFile);
                            extracted.add(nativeFile.name());
                            break;
                        }
                    }
                }
                zip.closeEntry();
            }
        }

        for (NativeFile nativeFile : NATIVE_FILES)
        {
            if (!extracted.contains(nativeFile.name()))
            {
                throw new IOException("The downloaded speech runtime is missing " + nativeFile.name() + ".");
            }
        }
    }

    /**
     * Copies the current zip entry to target while hashing it. It fails as soon as more bytes
     * arrive than expected, and at the end unless both the byte count and the digest match. A
     * partly written file stays on disk on failure, and the caller deletes it.
     */
    private static void extractNativeFile(InputStream input, Path target, NativeFile expected) throws IOException
    {
        MessageDigest digest;
        try
        {
            digest = MessageDigest.getInstance("SHA-256");
        }
        catch (NoSuchAlgorithmException exception)
        {
            throw new IOException("SHA-256 is not available.", exception);
        }

        long size = 0L;
        byte[] buffer = new byte[16_384];
        try (OutputStream output = Files.newOutputStream(target))
        {
            int bytesRead;
            // ZipInputStream.read returns -1 at the end of the current entry, so only this file's
            // bytes are copied.
            while ((bytesRead = input.read(buffer)) != -1)
            {
                size += bytesRead;
                if (size > expected.size())
                {
                    throw new IOException("The downloaded " + expected.name() + " exceeded its expected size.");
                }
                digest.update(buffer, 0, bytesRead);
                output.write(buffer, 0, bytesRead);
            }
        }

        if (size != expected.size() || !expected.sha256().equals(HexFormat.of().formatHex(digest.digest())))
        {
            throw new IOException("The downloaded " + expected.name() + " failed its integrity check.");
        }
    }

    /**
     * Falls back to a plain replacing move when the file system cannot move atomically.
     */
    private static void moveReplacing(Path from, Path to) throws IOException
    {
        try
        {
            Files.move(from, to, StandardCopyOption.ATOMIC_MOVE, StandardCopyOption.REPLACE_EXISTING);
        }
        catch (AtomicMoveNotSupportedException exception)
        {
            Files.move(from, to, StandardCopyOption.REPLACE_EXISTING);
        }
    }

    /**
     * Streams an HTTPS resource to target with a hard size cap: the copy stops once the running
     * total passes expectedSize, and a shorter body is rejected afterwards. Example: with 100
     * expected, 120 bytes sent fails mid-stream and 80 fails as incomplete. The source must be an
     * https URL, because the connection is cast to HttpsURLConnection.
     */
    private static void downloadArchive(String source, Path target, long expectedSize, String description) throws IOException
    {
        HttpsURLConnection connection = (HttpsURLConnection) new URL(source).openConnection();
        // 15 s to connect and 60 s for any single read to wait for data.
        connection.setConnectTimeout(15_000);
        connection.setReadTimeout(60_000);
        connection.setInstanceFollowRedirects(true);

        try
        {
            // getResponseCode sends the request and follows redirects, so getURL then reports the
            // final location whose protocol is checked.
            int response = connection.getResponseCode();
            String finalProtocol = connection.getURL().getProtocol();
            if (!"https".equalsIgnoreCase(finalProtocol))
            {
                throw new IOException("The " + description + " download redirected to an insecure URL.");
            }
            if (response != HttpsURLConnection.HTTP_OK)
            {
                throw new IOException("The " + description + " download failed with HTTP status " + response + ".");
            }

            long total = 0L;
            byte[] buffer = new byte[16_384];
            try (InputStream input = connection.getInputStream(); OutputStream output = Files.newOutputStream(target))
            {
                int read;
                while ((read = input.read(buffer)) != -1)
                {
                    total += read;
                    if (total > expectedSize)
                    {
                        throw new IOException("The " + description + " download exceeded its expected size.");
                    }
                    output.write(buffer, 0, read);
                }
            }

            if (total != expectedSize)
            {
                throw new IOException("The " + description + " download was incomplete.");
            }
        }
        finally
        {
            connection.disconnect();
        }
    }

    /**
     * Builds a loader over the same JAR that holds this class, with this class's loader as parent.
     * It throws when the protection domain has no code source.
     */
    private static VoskClassLoader createVoskClassLoader(Path nativeDirectory) throws IOException
    {
        if (VoiceRecognizer.class.getProtectionDomain().getCodeSource() == null)
        {
            throw new IOException("Could not locate the voice mod JAR for the speech runtime.");
        }

        URL modJar = VoiceRecognizer.class.getProtectionDomain().getCodeSource().getLocation();
        ClassLoader parent = VoiceRecognizer.class.getClassLoader();
        return new VoskClassLoader(modJar, parent, nativeDirectory);
    }

    /**
     * Synchronized and cached, so the loader keeps the nativeDirectory from the first call and
     * ignores later arguments.
     */
    private synchronized VoskClassLoader getVoskClassLoader(Path nativeDirectory) throws IOException
    {
        if (this.voskLoader == null)
        {
            this.voskLoader = createVoskClassLoader(nativeDirectory);
        }
        return this.voskLoader;
    }

    /**
     * Reflection wraps exceptions from the called code in InvocationTargetException; unwrapping
     * them here lets recognize report the real message. The AssertionError can never run; it is
     * there because Java's flow rules require the method to end in a return or a throw.
     */
    private static Object construct(Constructor<?> constructor, Object... arguments) throws Exception
    {
        try
        {
            return constructor.newInstance(arguments);
        }
        catch (InvocationTargetException exception)
        {
            throwInvocationCause(exception);
            throw new AssertionError("Unreachable");
        }
    }

    /**
     * Unwraps exceptions the same way as construct, for method calls; primitive results come back
     * boxed, such as the Boolean from acceptWaveForm.
     */
    private static Object invoke(Method method, Object receiver, Object... arguments) throws Exception
    {
        try
        {
            return method.invoke(receiver, arguments);
        }
        catch (InvocationTargetException exception)
        {
            throwInvocationCause(exception);
            throw new AssertionError("Unreachable");
        }
    }

    /**
     * Always throws. Exceptions and errors are rethrown unchanged, and any other Throwable or a
     * null cause is wrapped in IllegalStateException.
     */
    private static void throwInvocationCause(InvocationTargetException exception) throws Exception
    {
        Throwable cause = exception.getCause();
        if (cause instanceof Exception causeException)
        {
            throw causeException;
        }
        if (cause instanceof Error causeError)
        {
            throw causeError;
        }
        throw new IllegalStateException("Speech recognition failed.", cause);
    }

    /**
     * Closes only objects that implement AutoCloseable; anything else is left as is.
     */
    private static void closeVoskObject(Object object) throws Exception
    {
        if (object instanceof AutoCloseable closeable)
        {
            closeable.close();
        }
    }

    /**
     * Returns the lowercase hex SHA-256 of the whole file, read in 16 KiB chunks.
     */
    private static String sha256(Path file) throws IOException
    {
        try
        {
            MessageDigest digest = MessageDigest.getInstance("SHA-256");
            try (InputStream input = Files.newInputStream(file))
            {
                byte[] buffer = new byte[16_384];
                int read;
                while ((read = input.read(buffer)) != -1)
                {
                    digest.update(buffer, 0, read);
                }
            }
            return HexFormat.of().formatHex(digest.digest());
        }
        catch (NoSuchAlgorithmException exception)
        {
            throw new IOException("SHA-256 is not available.", exception);
        }
    }

    /**
     * Unpacks every entry under extractionDirectory and overwrites existing files. Each entry path
     * is resolved and normalized against the absolute root and rejected if it lands outside it, so
     * a name such as "../x" ends the install with an error instead of writing elsewhere.
     */
    private static void extractModel(Path archive, Path extractionDirectory) throws IOException
    {
        Files.createDirectories(extractionDirectory);
        Path normalizedRoot = extractionDirectory.toAbsolutePath().normalize();

        try (InputStream input = Files.newInputStream(archive); ZipInputStream zip = new ZipInputStream(input))
        {
            ZipEntry entry;
            while ((entry = zip.getNextEntry()) != null)
            {
                Path target = normalizedRoot.resolve(entry.getName()).normalize();
                if (!target.startsWith(normalizedRoot))
                {
                    throw new IOException("Invalid path in the downloaded speech model.");
                }

                if (entry.isDirectory())
                {
                    Files.createDirectories(target);
                }
                else
                {
                    // Parent folders are created here because an archive may list a file before
                    // its directory entry, or with no directory entry at all.
                    Files.createDirectories(target.getParent());
                    // Files.copy reads from the zip stream up to the end of the current entry.
                    Files.copy(zip, target, StandardCopyOption.REPLACE_EXISTING);
                }
                zip.closeEntry();
            }
        }
    }

    private void queueCommand(AlienCommand command)
    {
        this.commands.add(command);
    }

    private static Map<String, AlienCommand> commandsFor(Language language)
    {
        return language == Language.SPANISH ? SPANISH_COMMANDS : ENGLISH_COMMANDS;
    }

    /**
     * Tries the accent-stripped form first and then the raw phrase. Example: "fantasmático"
     * normalizes to "fantasmatico", which is a Spanish key. Empty text matches no key, so the
     * result is null.
     */
    private static AlienCommand findCommand(Language language, String phrase)
    {
        Map<String, AlienCommand> commands = commandsFor(language);
        AlienCommand command = commands.get(normalizePhrase(phrase));
        return command != null ? command : commands.get(phrase);
    }

    /**
     * NFD splits an accented letter into its base letter plus a combining mark, and \p{M} removes
     * the marks. Case is then folded with Locale.ROOT, so the result does not depend on the
     * default locale.
     */
    private static String normalizePhrase(String phrase)
    {
        return Normalizer.normalize(phrase, Normalizer.Form.NFD)
                .replaceAll("\\p{M}", "")
                .toLowerCase(Locale.ROOT)
                .trim();
    }

    /**
     * Builds a JSON array from every key of the language's table plus "[unk]", which gives the
     * recognizer a way to report speech outside the phrase list. Phrase order follows the map's
     * iteration order, which Map.ofEntries does not fix.
     */
    private static String createGrammar(Language language)
    {
        ArrayList<String> phrases = new ArrayList<>(commandsFor(language).keySet());
        phrases.add("[unk]");
        return new Gson().toJson(phrases);
    }

    /**
     * Each language pairs a display name, used in the download messages, with the model it
     * installs.
     */
    enum Language
    {
        ENGLISH("English", ENGLISH_MODEL),
        SPANISH("Spanish", SPANISH_MODEL);

        private final String displayName;
        private final SpeechModel model;

        Language(String displayName, SpeechModel model)
        {
            this.displayName = displayName;
            this.model = model;
        }
    }

    /**
     * Carries a key name and an alien id; this class only queues them and does not interpret
     * either value.
     */
    record AlienCommand(String keyName, String alienId)
    {
    }

    /**
     * A runtime file's bare name, exact size in bytes and lowercase hex SHA-256.
     */
    private record NativeFile(String name, long size, String sha256)
    {
    }

    /**
     * The directory name the model extracts to, its download URL, exact archive size and lowercase
     * hex SHA-256.
     */
    private record SpeechModel(String name, String url, long archiveSize, String sha256)
    {
    }

    /**
     * Loads classes in the Vosk package from the mod JAR before asking the parent. It also answers
     * native-library resource lookups from the installed runtime directory.
     */
    private static final class VoskClassLoader extends URLClassLoader
    {
        private final Path nativeDirectory;

        private VoskClassLoader(URL jar, ClassLoader parent, Path nativeDirectory)
        {
            super(new URL[] {jar}, parent);
            // Stored absolute and normalized so the startsWith check in getResource compares paths
            // of the same form.
            this.nativeDirectory = nativeDirectory.toAbsolutePath().normalize();
        }

        @Override
        protected Class<?> loadClass(String name, boolean resolve) throws ClassNotFoundException
        {
            // Uses the standard per-name lock, so concurrent requests for one class define it only
            // once.
            synchronized (this.getClassLoadingLock(name))
            {
                Class<?> type = this.findLoadedClass(name);
                if (type == null && name.startsWith(VOSK_PACKAGE))
                {
                    try
                    {
                        // Vosk classes are loaded from the mod JAR first, before asking the parent.
                        type = this.findClass(name);
                    }
                    catch (ClassNotFoundException exception)
                    {
                        // Falls back to the normal parent-first lookup when the JAR lacks the
                        // class.
                        type = super.loadClass(name, false);
                    }
                }
                else if (type == null)
                {
                    // Classes outside the Vosk package, JDK classes included, go to the parent as
                    // usual.
                    type = super.loadClass(name, false);
                }

                if (resolve)
                {
                    this.resolveClass(type);
                }
                return type;
            }
        }

        /**
         * Names under the win32-x86-64/ prefix are served from the installed runtime directory
         * when the file exists there, instead of from the JAR. Normalizing and then checking
         * startsWith rejects names that climb out with "..". Other names, and files that are
         * missing, fall through to normal lookup.
         */
        @Override
        public URL getResource(String name)
        {
            String libraryPrefix = "win32-x86-64/";
            if (name.startsWith(libraryPrefix))
            {
                Path file = this.nativeDirectory.resolve(name.substring(libraryPrefix.length())).normalize();
                if (file.startsWith(this.nativeDirectory) && Files.isRegularFile(file))
                {
                    try
                    {
                        return file.toUri().toURL();
                    }
                    catch (IOException exception)
                    {
                        throw new IllegalStateException("Could not access the installed Vosk runtime.", exception);
                    }
                }
            }
            return super.getResource(name);
        }
    }
}
