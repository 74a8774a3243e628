/*
 * Checks VoiceRecognizer's private static rules by calling them through reflection, on JSON built
 * by result and on zip archives written into a JUnit temporary folder. The rules covered are
 * per-word confidence, a lookup that ignores accents and case, extraction of the native runtime,
 * and refusal of model entries that leave their folder. Archive contents come from the Vosk jar's
 * own libraries, so the size and integrity checks see real bytes.
 */
package com.melmebex.voice;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;
import java.util.stream.Stream;
import java.util.zip.Deflater;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** The rules the listening jobs rest on, through VoiceRecognizer's own methods. */
class VoiceRecognizerRulesTest {
    /**
     * Folder prefix that each runtime entry carries inside the archive.
     */
    private static final String ROOT = "vosk-win64-0.3.45/";
    /**
     * Names extraction must produce; the same names are read from win32-x86-64/ on the classpath.
     */
    private static final Set<String> RUNTIME_FILES =
            Set.of("libvosk.dll", "libstdc++-6.dll", "libwinpthread-1.dll", "libgcc_s_seh-1.dll");

    @TempDir
    Path directory;

    @Test
    void aPhrasePassesOnlyWhenEveryWordReachesItsConfidence() throws Exception {
        VoiceRecognizer.Language english = VoiceRecognizer.Language.ENGLISH;
        // English "four arms" passes with 0.40 on its second word but yields "" with 0.39, so that
        // word's bar lies between the two. "rip jaws" passes at 0.05 and 0.01.
        assertEquals("four arms", call("readRecognizedPhrase", result("four arms", 0.9, 0.40), english));
        assertEquals("", call("readRecognizedPhrase", result("four arms", 0.9, 0.39), english));
        assertEquals("rip jaws", call("readRecognizedPhrase", result("rip jaws", 0.05, 0.01), english));
        // Without a result array no word has a confidence, and the phrase comes back empty.
        assertEquals("", call("readRecognizedPhrase", "{\"text\":\"rip jaws\"}", english));
    }

    @Test
    void theLookupIgnoresAccentsAndCase() throws Exception {
        // "Acuático", with a capital letter and an accent, must match the same entry as its plain
        // form.
        VoiceRecognizer.AlienCommand command =
                (VoiceRecognizer.AlienCommand) call("findCommand", VoiceRecognizer.Language.SPANISH, "Acuático");
        assertEquals(new VoiceRecognizer.AlienCommand("QUICKCHANGE08", "melmebex_aliens:piscciss_volann"), command);
    }

    @Test
    void theRuntimeArchiveYieldsExactlyTheListedFiles() throws Exception {
        Map<String, byte[]> entries = new LinkedHashMap<>();
        for (String name : RUNTIME_FILES) {
            entries.put(ROOT + name, runtimeFile(name));
        }
        // Extra entry that extraction must skip; the set comparison fails if it appears or if any
        // listed file is absent.
        entries.put(ROOT + "README.txt", new byte[] {1});
        Path target = Files.createDirectory(directory.resolve("runtime"));
        call("extractNativeLibraries", zip("whole", entries), target);
        try (Stream<Path> files = Files.list(target)) {
            assertEquals(RUNTIME_FILES, files.map(file -> file.getFileName().toString()).collect(Collectors.toSet()));
        }
    }

    @Test
    void aMissingOversizedOrAlteredRuntimeFileFails() throws Exception {
        byte[] library = runtimeFile("libwinpthread-1.dll");
        byte[] altered = library.clone();
        // Flipping the lowest bit of the middle byte keeps the length, so only the integrity check
        // can catch it.
        altered[altered.length / 2] ^= 1;

        // The archive lacks three files, and the error names libvosk.dll.
        assertEquals("The downloaded speech runtime is missing libvosk.dll.",
                extractionError(Map.of(ROOT + "libwinpthread-1.dll", library)));
        assertEquals("The downloaded libwinpthread-1.dll exceeded its expected size.",
                extractionError(Map.of(ROOT + "libwinpthread-1.dll", Arrays.copyOf(library, library.length + 1))));
        assertEquals("The downloaded libwinpthread-1.dll failed its integrity check.",
                extractionError(Map.of(ROOT + "libwinpthread-1.dll", altered)));
    }

    @Test
    void aModelEntryThatLeavesItsFolderIsRefused() throws Exception {
        // The entry resolves above target, and the exists check confirms nothing was written
        // beside it.
        Path archive = zip("model", Map.of("../outside.txt", new byte[] {1}));
        Path target = directory.resolve("voice");
        IOException error = assertThrows(IOException.class, () -> call("extractModel", archive, target));
        assertEquals("Invalid path in the downloaded speech model.", error.getMessage());
        assertFalse(Files.exists(directory.resolve("outside.txt")));
    }

    /**
     * Each case gets a fresh runtime folder, so files left by one case cannot affect another.
     */
    private String extractionError(Map<String, byte[]> entries) throws Exception {
        Path target = Files.createTempDirectory(directory, "runtime");
        Path archive = zip("part", entries);
        return assertThrows(IOException.class, () -> call("extractNativeLibraries", archive, target)).getMessage();
    }

    /**
     * result("four arms", 0.9, 0.40) gives {"text":"four
     * arms","result":[{"word":"four","conf":0.9},{"word":"arms","conf":0.4}]}. The text must hold
     * at least two words, or words[1] throws.
     */
    private static String result(String text, double firstConfidence, double secondConfidence) {
        String[] words = text.split(" ");
        return "{\"text\":\"" + text + "\",\"result\":[{\"word\":\"" + words[0] + "\",\"conf\":" + firstConfidence
                + "},{\"word\":\"" + words[1] + "\",\"conf\":" + secondConfidence + "}]}";
    }

    /** The runtime file from the Vosk jar, the same bytes as the listed one. */
    private static byte[] runtimeFile(String name) throws IOException {
        try (InputStream input = VoiceRecognizerRulesTest.class.getClassLoader().getResourceAsStream("win32-x86-64/" + name)) {
            // A missing resource fails the test with the file's name as message.
            assertTrue(input != null, name);
            return input.readAllBytes();
        }
    }

    private Path zip(String name, Map<String, byte[]> entries) throws IOException {
        Path archive = directory.resolve(name + ".zip");
        try (ZipOutputStream zip = new ZipOutputStream(Files.newOutputStream(archive))) {
            // Entries are stored uncompressed, in the map's iteration order.
            zip.setLevel(Deflater.NO_COMPRESSION);
            for (Map.Entry<String, byte[]> entry : entries.entrySet()) {
                zip.putNextEntry(new ZipEntry(entry.getKey()));
                zip.write(entry.getValue());
                zip.closeEntry();
            }
        }
        return archive;
    }

    private static Object call(String name, Object... arguments) throws Exception {
        // Methods are matched by name alone, so the first declared method with that name is used;
        // invoking with null requires it to be static.
        Method method = Arrays.stream(VoiceRecognizer.class.getDeclaredMethods())
                .filter(candidate -> candidate.getName().equals(name))
                .findFirst()
                .orElseThrow();
        method.setAccessible(true);
        try {
            return method.invoke(null, arguments);
        } catch (InvocationTargetException exception) {
            // Rethrowing the cause lets assertThrows see the method's own IOException and its
            // message.
            throw (Exception) exception.getCause();
        }
    }
}
