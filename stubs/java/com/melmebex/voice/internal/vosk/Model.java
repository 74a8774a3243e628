package com.melmebex.voice.internal.vosk;

import edu.cmu.sphinx.api.Configuration;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;

/**
 * Stand-in for Vosk's Model (org.vosk, relocated here in the mod jar). No Vosk speech model can be
 * had here, so the model folder only has to exist: every language is heard with the US English
 * model that Sphinx4 ships.
 */
public class Model {
    public Model(String path) throws IOException {
        if (!Files.isDirectory(Path.of(path))) {
            throw new IOException("Failed to create a model");
        }
    }

    Configuration configuration() {
        Configuration configuration = new Configuration();
        configuration.setAcousticModelPath("resource:/edu/cmu/sphinx/models/en-us/en-us");
        configuration.setDictionaryPath("resource:/edu/cmu/sphinx/models/en-us/cmudict-en-us.dict");
        return configuration;
    }
}
