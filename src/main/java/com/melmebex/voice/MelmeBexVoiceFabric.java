/*
 * Connects a voice recognizer to the game client. Two key bindings switch listening and
 * recognition language, and each client tick drains the recognizer's queued alien commands and
 * status messages into the game. A chat listener watches for a Master Control unlock message and
 * hides bind confirmations. Each recognized command is sent as a bindtransform chat command plus a
 * KubeJS data packet, then confirmed in chat with a coloured alien name. Two instance flags carry
 * state between ticks and the chat listener: a pending restart after a language switch, and
 * whether activation was already announced.
 */
package com.melmebex.voice;

import dev.latvian.mods.kubejs.core.ClientPlayerKJS;

import java.util.Locale;

import net.fabricmc.api.ClientModInitializer;
import net.fabricmc.fabric.api.client.event.lifecycle.v1.ClientLifecycleEvents;
import net.fabricmc.fabric.api.client.event.lifecycle.v1.ClientTickEvents;
import net.fabricmc.fabric.api.client.keybinding.v1.KeyBindingHelper;
import net.fabricmc.fabric.api.client.message.v1.ClientReceiveMessageEvents;
import net.fabricmc.loader.api.FabricLoader;
import net.minecraft.class_1109;
import net.minecraft.class_124;
import net.minecraft.class_2378;
import net.minecraft.class_2487;
import net.minecraft.class_2561;
import net.minecraft.class_2960;
import net.minecraft.class_304;
import net.minecraft.class_310;
import net.minecraft.class_3414;
import net.minecraft.class_3675;
import net.minecraft.class_7923;

import org.lwjgl.glfw.GLFW;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public final class MelmeBexVoiceFabric implements ClientModInitializer {
    private static final Logger LOGGER = LoggerFactory.getLogger("MelmeBex Voice");
    /**
     * These ids are registered as sounds in onInitializeClient before playVoiceLine can play the
     * matching sound objects.
     */
    private static final class_2960 MASTER_CONTROL_MUST_BE_ENABLED_ID = new class_2960("melmebex_voice", "master_control_must_be_enabled");
    private static final class_2960 MASTER_CONTROL_ACTIVATED_ID = new class_2960("melmebex_voice", "master_control_activated");
    private static final class_3414 MASTER_CONTROL_MUST_BE_ENABLED_SOUND = class_3414.method_47908(MASTER_CONTROL_MUST_BE_ENABLED_ID);
    private static final class_3414 MASTER_CONTROL_ACTIVATED_SOUND = class_3414.method_47908(MASTER_CONTROL_ACTIVATED_ID);

    private final VoiceRecognizer recognizer = new VoiceRecognizer(FabricLoader.getInstance().getConfigDir());
    /**
     * Set when the language is switched while listening was requested. Each tick then retries
     * start() until it returns true, and a manual toggle clears it.
     */
    private boolean restartAfterLanguageChange;
    /**
     * Only ever set to true, so the activation line plays once per instance and the reminder on
     * microphone start stops after that.
     */
    private boolean masterControlActivationAnnounced;
    private class_304 toggleListening;
    private class_304 toggleLanguage;

    @Override
    public void onInitializeClient() {
        class_2378.method_10230(class_7923.field_41172, MASTER_CONTROL_MUST_BE_ENABLED_ID, MASTER_CONTROL_MUST_BE_ENABLED_SOUND);
        class_2378.method_10230(class_7923.field_41172, MASTER_CONTROL_ACTIVATED_ID, MASTER_CONTROL_ACTIVATED_SOUND);

        toggleListening = KeyBindingHelper.registerKeyBinding(new class_304(
                "key.melmebex_voice.toggle",
                class_3675.class_307.field_1668,
                GLFW.GLFW_KEY_F10,
                "category.melmebex_voice"
        ));

        toggleLanguage = KeyBindingHelper.registerKeyBinding(new class_304(
                "key.melmebex_voice.language",
                class_3675.class_307.field_1668,
                GLFW.GLFW_KEY_F9,
                "category.melmebex_voice"
        ));

        ClientTickEvents.END_CLIENT_TICK.register(this::onClientTick);
        ClientLifecycleEvents.CLIENT_STOPPING.register(stoppingClient -> recognizer.stop());
        class_310 client = class_310.method_1551();
        // The listener only flags the unlock. Sound and chat output are deferred through
        // client.execute, and the player is checked again there because it may be gone by the time
        // the task runs.
        ClientReceiveMessageEvents.ALLOW_GAME.register((message, overlay) -> {
            String content = message.getString();
            if (!masterControlActivationAnnounced && isMasterControlUnlockedMessage(content)) {
                masterControlActivationAnnounced = true;
                client.execute(() -> {
                    if (client.field_1724 != null) {
                        playVoiceLine(client, true);
                        tell(client, "Master Control activated.");
                    }
                });
            }
            // Returning false hides only bind confirmations, for example "Bound
            // melmebex_aliens:pyronite to QUICKCHANGE03". All other messages pass through.
            return !isAlienBindConfirmation(content);
        });
    }

    private void onClientTick(class_310 client) {
        // Each loop pass consumes one queued press, so two presses in one tick switch the language
        // twice. Overwriting the restart flag each pass keeps it matching the latest listening
        // state.
        while (toggleLanguage.method_1436()) {
            boolean wasListening = recognizer.isRequested();
            VoiceRecognizer.Language language = recognizer.toggleLanguage();
            restartAfterLanguageChange = wasListening;
            tell(client, "Recognition language: " + (language == VoiceRecognizer.Language.SPANISH ? "Latin American Spanish" : "English") + ".");
        }

        // A false return from start() while nothing was requested is reported as a busy
        // microphone.
        while (toggleListening.method_1436()) {
            if (recognizer.isRequested()) {
                recognizer.stop();
                restartAfterLanguageChange = false;
                tell(client, "Microphone off");
            } else if (recognizer.start()) {
                restartAfterLanguageChange = false;
                tell(client, "Microphone on");
                if (!masterControlActivationAnnounced) {
                    tellMasterControlReminder(client, true);
                }
            } else {
                tell(client, "Microphone busy");
            }
        }

        // Retries the restart after a language switch each tick. If start() keeps failing, the
        // flag stays set and the retry continues on later ticks.
        if (restartAfterLanguageChange && recognizer.start()) {
            restartAfterLanguageChange = false;
            tell(client, "Microphone on");
        }

        VoiceRecognizer.AlienCommand command;
        // Every queued command is sent in the same tick, labelled with the language current at
        // drain time. A language switch earlier in this tick therefore changes the confirmation
        // text.
        while ((command = recognizer.pollCommand()) != null) {
            sendTransform(client, command, recognizer.getLanguage());
        }

        String message;
        while ((message = recognizer.pollMessage()) != null) {
            tell(client, message);
        }
    }

    private static boolean isAlienBindConfirmation(String message) {
        // matches() needs the whole string to fit. "Bound melmebex_aliens:pyronite to
        // QUICKCHANGE03" is hidden, but "...QUICKCHANGE3" or any trailing text passes through.
        return message.matches("Bound melmebex_aliens:[a-z0-9_]+ to QUICKCHANGE\\d{2}");
    }

    private static void tell(class_310 client, String message) {
        if (client.field_1724 == null) {
            return;
        }
        // The colour is picked by prefix. For example, "Voice recognition failed: ..." gets the
        // error colour, "Microphone busy" gets the status colour, and any other text uses the tag
        // colour.
        boolean error = message.startsWith("Voice recognition failed:")
                || message.startsWith("Could not send transformation");
        boolean status = message.startsWith("Microphone ")
                || message.startsWith("Recognition language: ")
                || message.startsWith("Downloading the ")
                || message.startsWith("Master Control activated.");
        // Text that is neither an error nor a status gets the same colour as the "MelmeBex-voice"
        // tag.
        class_124 color = error ? class_124.field_1061 : status ? class_124.field_1068 : class_124.field_1060;
        class_2561 chatMessage = class_2561.method_43470("MelmeBex-voice")
                .method_27692(class_124.field_1060)
                .method_10852(class_2561.method_43470("  |  ").method_27692(class_124.field_1068))
                .method_10852(class_2561.method_43470(message).method_27692(color));
        client.field_1724.method_7353(chatMessage, false);
    }

    /**
     * The voice line is played before the player check, so the sound can play even when no chat
     * line can be shown.
     */
    private static void tellMasterControlReminder(class_310 client, boolean playVoice) {
        if (playVoice) {
            playVoiceLine(client, false);
        }
        class_2561 reminder = class_2561.method_43470("MelmeBex-voice")
                .method_27692(class_124.field_1060)
                .method_10852(class_2561.method_43470("  |  ").method_27692(class_124.field_1068))
                .method_10852(class_2561.method_43470("Master Control must be enabled.").method_27692(class_124.field_1068));
        if (client.field_1724 != null) {
            client.field_1724.method_7353(reminder, false);
        }
    }

    private static void playVoiceLine(class_310 client, boolean activated) {
        class_3414 sound = activated ? MASTER_CONTROL_ACTIVATED_SOUND : MASTER_CONTROL_MUST_BE_ENABLED_SOUND;
        // Picks between the two registered sounds by the flag and hands the sound to the client's
        // sound manager, with 1.0F as the float argument.
        client.method_1483().method_4873(class_1109.method_4758(sound, 1.0F));
    }

    private static boolean isMasterControlUnlockedMessage(String message) {
        // Strips § formatting codes case-insensitively, then lowercases. For example, "§aMaster
        // Control §lUnlocked" becomes "master control unlocked", which matches the English phrase.
        String normalized = message.replaceAll("(?i)\u00a7[0-9a-fk-or]", "").toLowerCase(Locale.ROOT);
        return normalized.contains("master control unlocked") || normalized.contains("control maestro desbloqueado");
    }

    private static void tellAlien(class_310 client, VoiceRecognizer.AlienCommand command, VoiceRecognizer.Language language) {
        if (client.field_1724 == null) {
            return;
        }
        // An id with no mapping falls back to the raw id for both languages, so an unknown alien
        // still gets a confirmation.
        AlienDisplay alien = AlienDisplay.forId(command.alienId());
        boolean spanish = language == VoiceRecognizer.Language.SPANISH;
        class_2561 message = class_2561.method_43470("MelmeBex-voice")
                .method_27692(class_124.field_1060)
                .method_10852(class_2561.method_43470("  |  ").method_27692(class_124.field_1068))
                .method_10852(class_2561.method_43470(spanish ? "Transformacion" : "Transformation").method_27692(class_124.field_1068))
                .method_10852(class_2561.method_43470(" ").method_27692(class_124.field_1063))
                .method_10852(class_2561.method_43470(alien.displayName(language)).method_27692(alien.color()));
        client.field_1724.method_7353(message, false);
    }

    private record AlienDisplay(String englishName, String spanishName, class_124 color) {
        private String displayName(VoiceRecognizer.Language language) {
            return language == VoiceRecognizer.Language.SPANISH ? spanishName : englishName;
        }

        /**
         * Maps each alien id to its English and Spanish names and a chat colour. Some names are
         * the same in both languages.
         */
        private static AlienDisplay forId(String alienId) {
            return switch (alienId) {
                case "melmebex_aliens:galvan" -> new AlienDisplay("Grey Matter", "Materia Gris", class_124.field_1080);
                case "melmebex_aliens:pyronite" -> new AlienDisplay("Heatblast", "Fuego", class_124.field_1061);
                case "melmebex_aliens:tetramand" -> new AlienDisplay("Four Arms", "Cuatro Brazos", class_124.field_1079);
                case "melmebex_aliens:kineceleran" -> new AlienDisplay("XLR8", "XLR8", class_124.field_1075);
                case "melmebex_aliens:petrosapien" -> new AlienDisplay("Diamondhead", "Diamante", class_124.field_1075);
                case "melmebex_aliens:vulpimancer" -> new AlienDisplay("Wildmutt", "Bestia", class_124.field_1065);
                case "melmebex_aliens:lepidopterran" -> new AlienDisplay("Stinkfly", "Insectoide", class_124.field_1060);
                case "melmebex_aliens:piscciss_volann" -> new AlienDisplay("Ripjaws", "Acuatico", class_124.field_1078);
                case "melmebex_aliens:galvanic_mechamorph" -> new AlienDisplay("Upgrade", "Ultra-T", class_124.field_1060);
                case "melmebex_aliens:ectonurite" -> new AlienDisplay("Ghostfreak", "Fantasmatico", class_124.field_1076);
                case "melmebex_aliens:arburian_pelarota" -> new AlienDisplay("Cannonbolt", "Cannonbolt", class_124.field_1054);
                default -> new AlienDisplay(alienId, alienId, class_124.field_1075);
            };
        }
    }

    private static void sendTransform(class_310 client, VoiceRecognizer.AlienCommand command, VoiceRecognizer.Language language) {
        // Without a player or a network handler the command is dropped silently, and it has
        // already been removed from the recognizer's queue.
        if (client.field_1724 == null || client.method_1562() == null) {
            return;
        }

        try {
            // Sends, for example, "bindtransform melmebex_aliens:pyronite QUICKCHANGE03". A
            // confirmation of the form matched by isAlienBindConfirmation is then hidden by the
            // chat listener.
            client.method_1562().method_45730("bindtransform " + command.alienId() + " " + command.keyName());

            class_2487 data = new class_2487();
            data.method_10582("keyName", command.keyName());
            // The cast only succeeds when the player class carries KubeJS's ClientPlayerKJS
            // interface. The packet carries the same keyName that was just bound.
            ClientPlayerKJS player = (ClientPlayerKJS) client.field_1724;
            player.kjs$sendData("quickchange_key_pressed", data);
            tellAlien(client, command, language);
        } catch (RuntimeException | LinkageError exception) {
            LOGGER.error("Failed to dispatch transformation {} through KubeJS.", command.alienId(), exception);
            tell(client, "Could not send transformation to MelmeBex. See latest.log for details.");
        }
    }
}
