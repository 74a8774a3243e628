/*
 * Starts each loader's client in a JVM of its own through StandInSession, feeds it key presses,
 * chat lines and recorded speech on standard input, and checks the lines it prints. Each
 * parameterized test runs once per Loader constant, so both loaders must behave alike apart from
 * their keys and error colours. await reads printed lines in order and drops the ones it passes
 * over for later awaits, so assertions must follow the client's print order. quit then returns
 * every line seen, the skipped ones included.
 */
package com.melmebex.voice;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.params.ParameterizedTest;
import org.junit.jupiter.params.provider.EnumSource;

/** The jobs of each loader's entry, run through the stand-in client. */
class ClientJobsTest {
    /**
     * Colour list that a status line ends with, checked with endsWith after the line's own text.
     */
    private static final String STATUS = "{green, white, white}";

    /**
     * Per-loader key names and the colours an error line ends with: Fabric expects {green, white,
     * red}, Forge {red, red, red}.
     */
    enum Loader {
        FABRIC("F10", "F9", "{green, white, red}"),
        FORGE("F8", "F7", "{red, red, red}");

        final String listenKey;
        final String languageKey;
        final String errorColors;

        Loader(String listenKey, String languageKey, String errorColors) {
            this.listenKey = listenKey;
            this.languageKey = languageKey;
            this.errorColors = errorColors;
        }

        /**
         * Passes the lowercased constant name, "fabric" or "forge", as the client's loader
         * argument, followed by any options.
         */
        StandInSession start(String... options) throws Exception {
            return new StandInSession(name().toLowerCase(), options);
        }
    }

    @ParameterizedTest
    @EnumSource(Loader.class)
    void listeningKeyTurnsTheMicrophoneOnAndOffAndReportsBusy(Loader loader) throws Exception {
        try (StandInSession client = loader.start()) {
            // Three presses are sent at once. Each await on the "  |  " separator takes the next
            // chat line in turn: microphone on, the warning that Master Control must be enabled
            // (also played as a sound), then off, then busy.
            client.send("key " + loader.listenKey, "key " + loader.listenKey, "key " + loader.listenKey);
            assertTrue(client.await("  |  ").endsWith("Microphone on  " + STATUS));
            assertEquals("[sound] melmebex_voice:master_control_must_be_enabled", client.await("[sound]"));
            assertTrue(client.await("  |  ").endsWith("Master Control must be enabled.  " + STATUS));
            assertTrue(client.await("  |  ").contains("Microphone off"));
            assertTrue(client.await("  |  ").contains("Microphone busy"));
        }
    }

    @ParameterizedTest
    @EnumSource(Loader.class)
    void languageKeySwitchesBetweenSpanishAndEnglish(Loader loader) throws Exception {
        try (StandInSession client = loader.start()) {
            // Two presses go from English to Spanish and back, so the order of the two awaits
            // matters.
            client.send("key " + loader.languageKey, "key " + loader.languageKey);
            assertTrue(client.await("  |  ").contains("Recognition language: Latin American Spanish."));
            assertTrue(client.await("  |  ").contains("Recognition language: English."));
        }
    }

    @ParameterizedTest
    @EnumSource(Loader.class)
    void chatHidesBindConfirmationsAndAnnouncesMasterControlOnce(Loader loader) throws Exception {
        try (StandInSession client = loader.start()) {
            // The bind confirmation ending in QUICKCHANGE02 must be hidden, while the one ending
            // in QUICKCHANGE2 is shown uncoloured ({none}). Two unlock messages follow, one with
            // section-sign formatting codes and one in Spanish, and together they must yield
            // exactly one activation line and one sound.
            client.send("chat Bound melmebex_aliens:pyronite to QUICKCHANGE02",
                    "chat Bound melmebex_aliens:pyronite to QUICKCHANGE2",
                    "chat \u00a7aMaster \u00a7lControl unlocked",
                    "chat Control maestro desbloqueado",
                    "key " + loader.listenKey);
            // Waiting for the microphone keeps quit from closing the client before the listen key
            // is handled, so the absent warning at the end is a real absence.
            client.await("Microphone on");
            List<String> lines = client.quit();

            assertFalse(lines.stream().anyMatch(line -> line.contains("QUICKCHANGE02")));
            assertTrue(lines.contains("[chat] Bound melmebex_aliens:pyronite to QUICKCHANGE2  {none}"));
            assertEquals(1, lines.stream().filter(line -> line.endsWith("Master Control activated.  " + STATUS)).count());
            assertEquals(List.of("[sound] melmebex_voice:master_control_activated"),
                    lines.stream().filter(line -> line.startsWith("[sound]")).toList());
            assertFalse(lines.stream().anyMatch(line -> line.contains("Master Control must be enabled.")));
        }
    }

    @ParameterizedTest
    @EnumSource(Loader.class)
    void withoutAMicrophoneTheRecognizerFailureIsShownInItsColour(Loader loader) throws Exception {
        // The client is started without a microphone, so the recognizer's failure must reach chat
        // in the loader's error colours.
        try (StandInSession client = loader.start("--no-microphone")) {
            client.send("key " + loader.listenKey);
            assertTrue(client.await("Voice recognition failed")
                    .endsWith("Voice recognition failed: No supported microphone format was found.  " + loader.errorColors));
        }
    }

    @ParameterizedTest
    @EnumSource(Loader.class)
    void aSpokenAlienNameTransformsThePlayer(Loader loader) throws Exception {
        try (StandInSession client = loader.start()) {
            // hello_world names no alien, so it yields no command, and the filtered list holds
            // only the Four Arms and Cannonbolt triples: bind command, KubeJS data, chat line.
            client.send("key " + loader.listenKey,
                    "say " + StandInSession.speech("four_arms"),
                    "say " + StandInSession.speech("hello_world"),
                    "say " + StandInSession.speech("cannon_bolt"));
            client.await("Transformation Cannonbolt");
            List<String> lines = client.quit();

            assertEquals(List.of(
                    "[command] /bindtransform melmebex_aliens:tetramand QUICKCHANGE03",
                    "[kubejs] quickchange_key_pressed {keyName:\"QUICKCHANGE03\"}",
                    "[chat] MelmeBex-voice  |  Transformation Four Arms  {green, white, white, dark_gray, dark_red}",
                    "[command] /bindtransform melmebex_aliens:arburian_pelarota QUICKCHANGE10",
                    "[kubejs] quickchange_key_pressed {keyName:\"QUICKCHANGE10\"}",
                    "[chat] MelmeBex-voice  |  Transformation Cannonbolt  {green, white, white, dark_gray, yellow}"),
                    lines.stream().filter(line -> line.matches("\\[(command|kubejs)].*|.*Transformation.*")).toList());
            // The microphone must be closed as the very last thing the client prints when it
            // quits.
            assertEquals("[microphone] closed", lines.get(lines.size() - 1));
        }
    }

    @Test
    void afterTheLanguageKeyListeningGoesOnInSpanish() throws Exception {
        Loader loader = Loader.FABRIC;
        try (StandInSession client = loader.start()) {
            client.send("key " + loader.listenKey);
            // Listening is confirmed open before the language key, so the change happens
            // mid-session and the next utterance is heard in Spanish.
            client.await("[microphone] open");
            client.send("key " + loader.languageKey, "say " + StandInSession.speech("inferno"));
            client.await("Recognition language: Latin American Spanish.");
            // Spanish "inferno" resolves to pyronite on QUICKCHANGE02, and the chat line uses the
            // Spanish wording and name.
            assertEquals("[command] /bindtransform melmebex_aliens:pyronite QUICKCHANGE02", client.await("[command]"));
            assertTrue(client.await("Transformacion").endsWith("Transformacion Fuego  {green, white, white, dark_gray, red}"));
        }
    }
}
