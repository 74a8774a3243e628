package com.melmebex.voice.internal.vosk;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import edu.cmu.sphinx.api.Configuration;
import edu.cmu.sphinx.api.SpeechResult;
import edu.cmu.sphinx.api.StreamSpeechRecognizer;
import edu.cmu.sphinx.result.WordResult;
import edu.cmu.sphinx.util.LogMath;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;

/**
 * Stand-in for Vosk's Recognizer (org.vosk, relocated here in the mod jar), which hands each
 * utterance to Sphinx4. An utterance ends after speech and then half a second of silence; it is
 * recognized against a JSGF grammar of the phrases, and the result comes back in Vosk's JSON shape.
 */
public class Recognizer implements AutoCloseable {
    /** The mean amplitude of a piece of audio that counts as speech. */
    private static final int SPEECH_LEVEL = 500;
    private static final String GRAMMAR_NAME = "commands";

    private final StreamSpeechRecognizer sphinx;
    private final Path grammarDirectory;
    private final int bytesPerSecond;
    private final ByteArrayOutputStream utterance = new ByteArrayOutputStream();
    private boolean speechHeard;
    private int silentBytes;
    private boolean words;
    private String result = "{\"text\":\"\"}";

    public Recognizer(Model model, float sampleRate, String grammar) throws IOException {
        grammarDirectory = Files.createTempDirectory("melmebex-voice-grammar");
        Files.writeString(grammarDirectory.resolve(GRAMMAR_NAME + ".gram"), toJsgf(grammar));
        Configuration configuration = model.configuration();
        configuration.setGrammarPath(grammarDirectory.toUri().toString());
        configuration.setGrammarName(GRAMMAR_NAME);
        configuration.setUseGrammar(true);
        configuration.setSampleRate((int) sampleRate);
        // Sphinx4 reads its settings from system properties too: it logs only its warnings then,
        // such as a word that its dictionary lacks.
        System.setProperty("logLevel", "WARNING");
        sphinx = new StreamSpeechRecognizer(configuration);
        bytesPerSecond = (int) sampleRate * 2;
    }

    /**
     * The phrases of Vosk's JSON grammar as JSGF alternatives. "[unk]" is left out, and so is a
     * phrase with letters outside a to z, which the English dictionary cannot hold.
     */
    private static String toJsgf(String grammar) throws IOException {
        List<String> phrases = new ArrayList<>();
        for (JsonElement phrase : JsonParser.parseString(grammar).getAsJsonArray()) {
            if (phrase.getAsString().matches("[a-z0-9' ]+")) {
                phrases.add(phrase.getAsString());
            }
        }
        if (phrases.isEmpty()) {
            throw new IOException("The grammar holds no phrase that can be heard.");
        }
        return "#JSGF V1.0;\ngrammar " + GRAMMAR_NAME + ";\npublic <command> = " + String.join(" | ", phrases) + ";\n";
    }

    public void setWords(boolean words) {
        this.words = words;
    }

    /** Takes 16-bit little-endian mono audio; true once an utterance has ended and getResult() holds it. */
    public boolean acceptWaveForm(byte[] data, int length) {
        utterance.write(data, 0, length);
        if (isSpeech(data, length)) {
            speechHeard = true;
            silentBytes = 0;
        } else if (speechHeard) {
            silentBytes += length;
        } else {
            // Before speech only the last 0.3 s is kept, so the start of a word is not cut off.
            byte[] heard = utterance.toByteArray();
            int kept = Math.min(heard.length, bytesPerSecond * 3 / 10 & ~1);
            utterance.reset();
            utterance.write(heard, heard.length - kept, kept);
        }
        if (!speechHeard || silentBytes < bytesPerSecond / 2) {
            return false;
        }
        result = recognize(utterance.toByteArray());
        utterance.reset();
        speechHeard = false;
        silentBytes = 0;
        return true;
    }

    private static boolean isSpeech(byte[] data, int length) {
        long sum = 0;
        for (int i = 0; i + 1 < length; i += 2) {
            sum += Math.abs((short) ((data[i] & 0xff) | (data[i + 1] << 8)));
        }
        return sum / Math.max(1, length / 2) > SPEECH_LEVEL;
    }

    /** Vosk's result: {@code text}, and with words on, {@code result} with each word's {@code word} and {@code conf}. */
    private String recognize(byte[] pcm) {
        List<String> text = new ArrayList<>();
        JsonArray details = new JsonArray();
        sphinx.startRecognition(new ByteArrayInputStream(pcm));
        SpeechResult speech;
        while ((speech = sphinx.getResult()) != null) {
            for (WordResult word : speech.getWords()) {
                if (word.isFiller()) {
                    continue;
                }
                String spelling = word.getWord().getSpelling().equals("<unk>") ? "[unk]" : word.getWord().getSpelling();
                text.add(spelling);
                JsonObject detail = new JsonObject();
                // Sphinx4 gives a confidence as a logarithm; Vosk gives it from 0 to 1.
                detail.addProperty("conf", LogMath.getLogMath().logToLinear((float) word.getConfidence()));
                detail.addProperty("word", spelling);
                details.add(detail);
            }
        }
        sphinx.stopRecognition();

        JsonObject json = new JsonObject();
        if (words && !details.isEmpty()) {
            json.add("result", details);
        }
        json.addProperty("text", String.join(" ", text));
        return json.toString();
    }

    public String getResult() {
        return result;
    }

    @Override
    public void close() throws IOException {
        Files.deleteIfExists(grammarDirectory.resolve(GRAMMAR_NAME + ".gram"));
        Files.deleteIfExists(grammarDirectory);
    }
}
