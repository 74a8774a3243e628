/*
 * Turns recognized speech into alien transformations for a client-side Forge mod, and reports its
 * state in chat. The constructor runs client setup only on the client. That setup registers two
 * sound events and a ClientHandler, which listens for key registration, client ticks, chat and
 * game shutdown. On each tick the handler drains F7 and F8 presses to switch the recognition
 * language or the microphone, retries a pending restart, and sends each queued command as a
 * "bindtransform" command plus a KubeJS data packet. It then prints queued status messages. Its
 * chat listener plays a one-time activation line and hides messages that match the bind
 * confirmation pattern.
 */
package com.melmebex.voice;

import com.mojang.blaze3d.platform.InputConstants;

import java.lang.reflect.InvocationTargetException;
import java.util.Locale;

import net.minecraft.ChatFormatting;
import net.minecraft.client.KeyMapping;
import net.minecraft.client.Minecraft;
import net.minecraft.client.resources.sounds.SimpleSoundInstance;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.MutableComponent;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.sounds.SoundEvent;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.client.event.ClientChatReceivedEvent;
import net.minecraftforge.client.event.RegisterKeyMappingsEvent;
import net.minecraftforge.client.settings.KeyConflictContext;
import net.minecraftforge.common.MinecraftForge;
import net.minecraftforge.event.GameShuttingDownEvent;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.fml.DistExecutor;
import net.minecraftforge.fml.common.Mod;
import net.minecraftforge.fml.javafmlmod.FMLJavaModLoadingContext;
import net.minecraftforge.fml.loading.FMLPaths;
import net.minecraftforge.registries.DeferredRegister;
import net.minecraftforge.registries.ForgeRegistries;
import net.minecraftforge.registries.RegistryObject;

import org.lwjgl.glfw.GLFW;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@Mod(MelmeBexVoiceForge.MOD_ID)
public final class MelmeBexVoiceForge {

    static final String MOD_ID = "melmebex_voice";

    private static final Logger LOGGER = LoggerFactory.getLogger(MOD_ID);
    /**
     * Attached to the mod event bus only in setupClient, so the sound entries exist only on a
     * client.
     */
    private static final DeferredRegister<SoundEvent> SOUND_EVENTS =
            DeferredRegister.create(ForgeRegistries.SOUND_EVENTS, MOD_ID);

    /**
     * Voice line played by the reminder when the microphone is turned on before Master Control has
     * been announced.
     */
    private static final RegistryObject<SoundEvent> MASTER_CONTROL_MUST_BE_ENABLED_SOUND =
            SOUND_EVENTS.register("master_control_must_be_enabled",
                    () -> SoundEvent.m_262824_(new ResourceLocation(MOD_ID, "master_control_must_be_enabled")));

    /**
     * Voice line played once when a chat message reports that Master Control is unlocked.
     */
    private static final RegistryObject<SoundEvent> MASTER_CONTROL_ACTIVATED_SOUND =
            SOUND_EVENTS.register("master_control_activated",
                    () -> SoundEvent.m_262824_(new ResourceLocation(MOD_ID, "master_control_activated")));

    /**
     * DistExecutor runs setupClient only on the client, so ClientHandler and its client-only
     * classes such as KeyMapping and Minecraft load only there.
     */
    public MelmeBexVoiceForge() {
        DistExecutor.unsafeRunWhenOn(Dist.CLIENT, () -> MelmeBexVoiceForge::setupClient);
    }

    private static void setupClient() {
        // Must run during mod construction, before the mod bus fires its registry events, or the
        // two RegistryObjects would have nothing to resolve to.
        SOUND_EVENTS.register(FMLJavaModLoadingContext.get().getModEventBus());
        // The instance is not stored: it stays reachable through the method references its
        // constructor adds to the event buses.
        new ClientHandler();
    }

    private static boolean isAlienBindConfirmation(String message) {
        // The whole message must match, with exactly two digits. For example, "Bound
        // melmebex_aliens:pyronite to QUICKCHANGE03" matches, but "...QUICKCHANGE3" does not.
        return message.matches("Bound melmebex_aliens:[a-z0-9_]+ to QUICKCHANGE\\d{2}");
    }

    /**
     * Holds the per-session recognizer and two flags, all read and written from the client tick
     * and chat listeners.
     */
    private static final class ClientHandler {

        /**
         * Defaults to F8. IN_GAME means it only conflicts with other in-game bindings.
         */
        private static final KeyMapping TOGGLE_LISTENING = new KeyMapping(
                "key.melmebex_voice.toggle",
                KeyConflictContext.IN_GAME,
                InputConstants.Type.KEYSYM,
                GLFW.GLFW_KEY_F8,
                "category.melmebex_voice");

        /**
         * Defaults to F7 and shares the F8 binding's category.
         */
        private static final KeyMapping TOGGLE_LANGUAGE = new KeyMapping(
                "key.melmebex_voice.language",
                KeyConflictContext.IN_GAME,
                InputConstants.Type.KEYSYM,
                GLFW.GLFW_KEY_F7,
                "category.melmebex_voice");

        /**
         * Built once, when the handler is created, with the Forge config directory path.
         */
        private final VoiceRecognizer recognizer = new VoiceRecognizer(FMLPaths.CONFIGDIR.get());
        /**
         * Set when the language changes while recognition was requested. It is retried every tick
         * until start() succeeds, and any F8 press clears it.
         */
        private boolean restartAfterLanguageChange;
        /**
         * Never reset in a session: once true, the mic-on reminder and the activation announcement
         * both stop.
         */
        private boolean masterControlActivationAnnounced;

        /**
         * Key mappings go on the mod bus, because that is where RegisterKeyMappingsEvent fires.
         * Tick, chat and shutdown events go on the Forge bus.
         */
        private ClientHandler() {
            FMLJavaModLoadingContext.get().getModEventBus().addListener(this::registerKeyMappings);
            MinecraftForge.EVENT_BUS.addListener(this::onClientTick);
            MinecraftForge.EVENT_BUS.addListener(this::onClientChat);
            MinecraftForge.EVENT_BUS.addListener(this::onGameShuttingDown);
        }

        private void registerKeyMappings(RegisterKeyMappingsEvent event) {
            event.register(TOGGLE_LISTENING);
            event.register(TOGGLE_LANGUAGE);
        }

        /**
         * Ticks fire in a START and an END phase; skipping START makes the work below run once per
         * tick.
         */
        private void onClientTick(TickEvent.ClientTickEvent event) {
            if (event.phase != TickEvent.Phase.END) {
                return;
            }

            Minecraft minecraft = Minecraft.m_91087_();

            // A while loop, so several presses queued in one tick each toggle in turn. For
            // example, two F7 presses switch the language and then switch it back.
            while (TOGGLE_LANGUAGE.m_90859_()) {
                // Read before toggleLanguage so the restart flag records whether recognition was
                // on before the switch.
                boolean wasRequested = recognizer.isRequested();
                VoiceRecognizer.Language language = recognizer.toggleLanguage();
                restartAfterLanguageChange = wasRequested;
                tell(minecraft, "Recognition language: " + (language == VoiceRecognizer.Language.SPANISH
                        ? "Latin American Spanish"
                        : "English") + ".");
            }

            // If recognition is requested it is stopped; otherwise start() is tried, and a false
            // result is reported as "Microphone busy".
            while (TOGGLE_LISTENING.m_90859_()) {
                if (recognizer.isRequested()) {
                    recognizer.stop();
                    restartAfterLanguageChange = false;
                    tell(minecraft, "Microphone off");
                } else if (recognizer.start()) {
                    restartAfterLanguageChange = false;
                    tell(minecraft, "Microphone on");
                    // Passing true also plays the "must be enabled" voice line with the text.
                    if (!masterControlActivationAnnounced) {
                        tellMasterControlReminder(minecraft, true);
                    }
                } else {
                    tell(minecraft, "Microphone busy");
                }
            }

            // If start() keeps failing, the flag stays set and the retry repeats silently on later
            // ticks.
            if (restartAfterLanguageChange && recognizer.start()) {
                restartAfterLanguageChange = false;
                tell(minecraft, "Microphone on");
            }

            VoiceRecognizer.AlienCommand command;
            // Commands are drained before messages. The language is read as each command is sent,
            // so a switch made earlier in this tick already applies.
            while ((command = recognizer.pollCommand()) != null) {
                sendTransform(minecraft, command, recognizer.getLanguage());
            }

            String message;
            while ((message = recognizer.pollMessage()) != null) {
                tell(minecraft, message);
            }
        }

        /**
         * Stops the recognizer whether or not it was requested.
         */
        private void onGameShuttingDown(GameShuttingDownEvent event) {
            recognizer.stop();
        }

        /**
         * Runs for every received chat line; the two checks below are independent, so one message
         * can trigger both.
         */
        private void onClientChat(ClientChatReceivedEvent event) {
            String message = event.getMessage().getString();

            // The flag is set here rather than inside the queued task, so a second unlock message
            // arriving before that task runs schedules nothing more.
            if (!masterControlActivationAnnounced && isMasterControlUnlockedMessage(message)) {
                masterControlActivationAnnounced = true;
                Minecraft minecraft = Minecraft.m_91087_();
                // Deferred to the client thread through execute. If the player is null when the
                // task runs, nothing is shown, yet the flag stays true and the announcement is not
                // retried.
                minecraft.execute(() -> {
                    if (minecraft.f_91074_ != null) {
                        playVoiceLine(minecraft, true);
                        tell(minecraft, "Master Control activated.");
                    }
                });
            }

            // Cancelling the event stops the matched confirmation from appearing in chat.
            if (isAlienBindConfirmation(message)) {
                event.setCanceled(true);
            }
        }

        /**
         * Colours depend on the message prefix. "Microphone on" is system info: a green
         * "MelmeBex-voice", then a white separator and white text. "Voice recognition failed: x"
         * is an issue and is all red. Any other text gets a green prefix, a white separator and
         * green text.
         */
        @SuppressWarnings("null")
        private static void tell(Minecraft minecraft, String message) {
            if (minecraft.f_91074_ != null) {
                boolean issue = message.startsWith("Voice recognition failed:")
                        || message.startsWith("Could not send transformation");
                boolean microphone = message.startsWith("Microphone ")
                        || message.startsWith("Recognition language: ");
                boolean download = message.startsWith("Downloading the ");
                boolean masterControl = message.startsWith("Master Control activated.");
                // The issue prefixes and the system prefixes cannot both match one message, so
                // checking systemInfo first when building the text does not conflict with issue
                // deciding the colour.
                boolean systemInfo = microphone || download || masterControl;
                ChatFormatting messageColor = issue
                        ? ChatFormatting.RED
                        : systemInfo ? ChatFormatting.WHITE : ChatFormatting.GREEN;
                MutableComponent formatted = systemInfo
                        ? Component.m_237113_("MelmeBex-voice")
                        .m_130940_(ChatFormatting.GREEN)
                        .m_7220_(Component.m_237113_("  |  ").m_130940_(ChatFormatting.WHITE))
                        .m_7220_(Component.m_237113_(message).m_130940_(ChatFormatting.WHITE))
                        : Component.m_237113_("MelmeBex-voice")
                        .m_130940_(issue ? ChatFormatting.RED : ChatFormatting.GREEN)
                        .m_7220_(Component.m_237113_("  |  ")
                                .m_130940_(issue ? ChatFormatting.RED : ChatFormatting.WHITE))
                        .m_7220_(Component.m_237113_(message).m_130940_(messageColor));
                minecraft.f_91074_.m_5661_(formatted, false);
            }
        }

        /**
         * Uses the same green prefix and white text layout that tell uses for system messages. The
         * reminder is silent only when playSound is false.
         */
        @SuppressWarnings("null")
        private static void tellMasterControlReminder(Minecraft minecraft, boolean playSound) {
            if (minecraft.f_91074_ == null) {
                return;
            }
            if (playSound) {
                playVoiceLine(minecraft, false);
            }
            MutableComponent formatted = Component.m_237113_("MelmeBex-voice")
                    .m_130940_(ChatFormatting.GREEN)
                    .m_7220_(Component.m_237113_("  |  ").m_130940_(ChatFormatting.WHITE))
                    .m_7220_(Component.m_237113_("Master Control must be enabled.").m_130940_(ChatFormatting.WHITE));
            minecraft.f_91074_.m_5661_(formatted, false);
        }

        /**
         * true selects the activation line; false selects the "must be enabled" line.
         */
        private static void playVoiceLine(Minecraft minecraft, boolean activated) {
            RegistryObject<SoundEvent> sound = activated
                    ? MASTER_CONTROL_ACTIVATED_SOUND
                    : MASTER_CONTROL_MUST_BE_ENABLED_SOUND;
            // sound.get() needs the deferred register to be attached, which setupClient does
            // before any listener can reach this.
            minecraft.m_91106_().m_120367_(SimpleSoundInstance.m_119752_(sound.get(), 1.0F));
        }

        /**
         * Matching ignores case and formatting. The regex removes a section sign followed by 0-9,
         * a-f, k-o or r, in either case. For example, "§aMaster Control §lUnlocked!" becomes
         * "master control unlocked!", which matches. English and Spanish phrasings are both
         * accepted.
         */
        private static boolean isMasterControlUnlockedMessage(String message) {
            String plainMessage = message.replaceAll("(?i)\\u00a7[0-9a-fk-or]", "").toLowerCase(Locale.ROOT);
            return plainMessage.contains("master control unlocked")
                    || plainMessage.contains("control maestro desbloqueado");
        }

        /**
         * Example: pyronite in Spanish prints the prefix, then a white "Transformacion", a dark
         * gray space and a red "Fuego".
         */
        @SuppressWarnings("null")
        private static void tellAlien(
                Minecraft minecraft,
                VoiceRecognizer.AlienCommand command,
                VoiceRecognizer.Language language) {
            if (minecraft.f_91074_ == null) {
                return;
            }
            AlienDisplay alien = AlienDisplay.forId(command.alienId());
            boolean spanish = language == VoiceRecognizer.Language.SPANISH;
            MutableComponent message = Component.m_237113_("MelmeBex-voice")
                    .m_130940_(ChatFormatting.GREEN)
                    .m_7220_(Component.m_237113_("  |  ").m_130940_(ChatFormatting.WHITE))
                    .m_7220_(Component.m_237113_(spanish ? "Transformacion" : "Transformation")
                            .m_130940_(ChatFormatting.WHITE))
                    .m_7220_(Component.m_237113_(" ").m_130940_(ChatFormatting.DARK_GRAY))
                    .m_7220_(Component.m_237113_(alien.displayName(language)).m_130940_(alien.color()));
            minecraft.f_91074_.m_5661_(message, false);
        }

        /**
         * The bindtransform text is issued before any reflection. If a reflective step then fails,
         * that text has already gone out, while the key press is not forwarded and tellAlien is
         * skipped.
         */
        @SuppressWarnings("deprecation")
        private static void sendTransform(
                Minecraft minecraft,
                VoiceRecognizer.AlienCommand command,
                VoiceRecognizer.Language language) {
            if (minecraft.f_91074_ == null) {
                return;
            }
            try {
                minecraft.f_91074_.f_108617_.m_246623_(
                        "bindtransform " + command.alienId() + " " + command.keyName());

                // The key press is forwarded to KubeJS through reflection.
                Class<?> compoundTagClass = Class.forName("net.minecraft.nbt.CompoundTag");
                // The payload is a new compound tag. The name-mapped method is invoked on it with
                // "keyName" and the command's key name.
                Object payload = compoundTagClass.getConstructor().newInstance();
                compoundTagClass.getMethod("m_128359_", String.class, String.class)
                        .invoke(payload, "keyName", command.keyName());
                // Because the classes are looked up by name, a missing class surfaces here as a
                // ClassNotFoundException and goes to the catch block. It is not a startup failure.
                Class.forName("dev.latvian.mods.kubejs.core.ClientPlayerKJS")
                        .getMethod("kjs$sendData", String.class, compoundTagClass)
                        .invoke(minecraft.f_91074_, "quickchange_key_pressed", payload);

                tellAlien(minecraft, command, language);
            } catch (ReflectiveOperationException | LinkageError e) {
                // Invoked methods wrap their exceptions in InvocationTargetException, so the
                // wrapped cause is logged when one exists.
                Throwable cause = e instanceof InvocationTargetException && e.getCause() != null
                        ? e.getCause()
                        : e;
                LOGGER.error("Failed to dispatch transformation {} through KubeJS.", command.alienId(), cause);
                tell(minecraft, "Could not send transformation to MelmeBex. See latest.log for details.");
            }
        }

        /**
         * Chat display data for one alien id: a name per language and a colour for the name.
         */
        private record AlienDisplay(
                String englishName,
                String spanishName,
                ChatFormatting color) {

            private String displayName(VoiceRecognizer.Language language) {
                return language == VoiceRecognizer.Language.SPANISH ? spanishName : englishName;
            }

            /**
             * The match is exact and case-sensitive on the full namespaced id. For example,
             * "melmebex_aliens:tetramand" gives "Four Arms" or "Cuatro Brazos" in dark red, but
             * "Melmebex_aliens:tetramand" falls through to the default.
             */
            private static AlienDisplay forId(String alienId) {
                return switch (alienId) {
                    case "melmebex_aliens:galvan" ->
                        new AlienDisplay("Grey Matter", "Materia Gris", ChatFormatting.GRAY);
                    case "melmebex_aliens:pyronite" ->
                        new AlienDisplay("Heatblast", "Fuego", ChatFormatting.RED);
                    case "melmebex_aliens:tetramand" ->
                        new AlienDisplay("Four Arms", "Cuatro Brazos", ChatFormatting.DARK_RED);
                    case "melmebex_aliens:kineceleran" ->
                        new AlienDisplay("XLR8", "XLR8", ChatFormatting.AQUA);
                    case "melmebex_aliens:petrosapien" ->
                        new AlienDisplay("Diamondhead", "Diamante", ChatFormatting.AQUA);
                    case "melmebex_aliens:vulpimancer" ->
                        new AlienDisplay("Wildmutt", "Bestia", ChatFormatting.GOLD);
                    case "melmebex_aliens:lepidopterran" ->
                        new AlienDisplay("Stinkfly", "Insectoide", ChatFormatting.GREEN);
                    case "melmebex_aliens:piscciss_volann" ->
                        new AlienDisplay("Ripjaws", "Acuatico", ChatFormatting.BLUE);
                    case "melmebex_aliens:galvanic_mechamorph" ->
                        new AlienDisplay("Upgrade", "Ultra-T", ChatFormatting.GREEN);
                    case "melmebex_aliens:ectonurite" ->
                        new AlienDisplay("Ghostfreak", "Fantasmatico", ChatFormatting.LIGHT_PURPLE);
                    case "melmebex_aliens:arburian_pelarota" ->
                        new AlienDisplay("Cannonbolt", "Cannonbolt", ChatFormatting.YELLOW);
                    // An unknown id is shown as the raw id in both languages, in aqua. For
                    // example, "melmebex_aliens:foo" appears as that id.
                    default -> new AlienDisplay(alienId, alienId, ChatFormatting.AQUA);
                };
            }
        }
    }
}
