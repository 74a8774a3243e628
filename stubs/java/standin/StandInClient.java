/*
 * Picks the Fabric or Forge game from the arguments, lays out the voice folder, starts the mod,
 * then loops once every 50 ms: it reads queued input commands, runs the tasks given to execute and
 * fires one tick. A reader thread feeds standard input into a queue and adds quit when input ends
 * or fails, so the loop ends with the input. A wait command holds back later commands while tasks
 * and ticks keep running.
 */
package standin;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.URI;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.FileSystems;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Stream;

import net.fabricmc.api.ClientModInitializer;
import net.fabricmc.fabric.api.client.event.lifecycle.v1.ClientLifecycleEvents;
import net.fabricmc.fabric.api.client.event.lifecycle.v1.ClientTickEvents;
import net.fabricmc.fabric.api.client.keybinding.v1.KeyBindingHelper;
import net.fabricmc.fabric.api.client.message.v1.ClientReceiveMessageEvents;
import net.minecraft.class_2561;
import net.minecraft.class_310;
import net.minecraft.client.KeyMapping;
import net.minecraft.client.Minecraft;
import net.minecraft.network.chat.Component;
import net.minecraftforge.client.event.ClientChatReceivedEvent;
import net.minecraftforge.client.event.RegisterKeyMappingsEvent;
import net.minecraftforge.common.MinecraftForge;
import net.minecraftforge.event.GameShuttingDownEvent;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.eventbus.api.IEventBus;
import net.minecraftforge.fml.common.Mod;
import net.minecraftforge.fml.javafmlmod.FMLJavaModLoadingContext;
import net.minecraftforge.registries.ForgeRegistries;
import net.minecraftforge.registries.RegisterEvent;

import org.lwjgl.glfw.GLFW;

/**
 * Stand-in for the Minecraft 1.20.1 client with its Fabric or Forge loader, which cannot be had
 * here. It does the game's part and no more: it loads the mod from its own metadata, ticks 20
 * times a second, turns the commands read from standard input into key presses, server chat and
 * speech, and prints one line for each thing the game would show or send.
 *
 * <p>Usage: {@code fabric|forge [--gameDir DIR] [--no-microphone]}.
 */
public final class StandInClient {
    private static final long TICK_NANOS = 50_000_000L;
    private static final String RUNTIME_DIRECTORY = "native/vosk-win64-0.3.45";
    private static final String[] RUNTIME_FILES = {
            "libvosk.dll", "libstdc++-6.dll", "libwinpthread-1.dll", "libgcc_s_seh-1.dll"};
    private static final String[] MODEL_NAMES = {"vosk-model-small-en-us-0.15", "vosk-model-small-es-0.42"};
    private static final ConcurrentLinkedQueue<Runnable> TASKS = new ConcurrentLinkedQueue<>();
    private static Path gameDirectory = Path.of("run");

    private StandInClient() {
    }

    public static void main(String[] args) throws Exception {
        String loader = "";
        for (int i = 0; i < args.length; i++) {
            switch (args[i]) {
                case "--gameDir" -> gameDirectory = Path.of(args[++i]);
                case "--no-microphone" -> StandInMicrophone.setPresent(false);
                default -> loader = args[i];
            }
        }
        Game game = switch (loader) {
            case "fabric" -> new FabricGame();
            case "forge" -> new ForgeGame();
            default -> throw new IllegalArgumentException("Usage: fabric|forge [--gameDir DIR] [--no-microphone]");
        };

        layOutFirstRunInstall(configDirectory().resolve("melmebex_voice"));
        game.start();
        BlockingQueue<String> input = readInput();
        long nextTick = System.nanoTime();
        long resumeAt = nextTick;
        while (true) {
            String command;
            // Commands are read only once resumeAt has passed, so "wait 1.5" lets about 30 ticks
            // run before the next command is read, even one from the same batch.
            while (System.nanoTime() >= resumeAt && (command = input.poll()) != null) {
                String[] words = command.trim().split("\\s+", 2);
                String argument = words.length > 1 ? words[1] : "";
                switch (words[0]) {
                    case "key" -> game.press(keyCode(argument));
                    case "chat" -> game.chat(argument);
                    case "say" -> StandInMicrophone.say(Path.of(argument));
                    case "wait" -> resumeAt = System.nanoTime() + (long) (Double.parseDouble(argument) * 1e9);
                    case "quit" -> {
                        game.stop();
                        return;
                    }
                    case "" -> { }
                    default -> print("[client] unknown command: " + command);
                }
            }

            Runnable task;
            while ((task = TASKS.poll()) != null) {
                task.run();
            }
            game.tick();

            nextTick += TICK_NANOS;
            long sleep = nextTick - System.nanoTime();
            if (sleep > 0) {
                Thread.sleep(sleep / 1_000_000L, (int) (sleep % 1_000_000L));
            }
        }
    }

    public static Path configDirectory() {
        return gameDirectory.resolve("config");
    }

    /** Runs the task on the client thread at the start of the next tick, as the game's execute does. */
    public static void execute(Runnable task) {
        TASKS.add(task);
    }

    public static synchronized void print(String line) {
        System.out.println(line);
    }

    public static void showChat(Object message) {
        print("[chat] " + ((StyledText) message).describe());
    }

    public static void sendData(String channel, Compound data) {
        print("[kubejs] " + channel + " " + data);
    }

    /** Plays a sound event, found by its id in {@code assets/<namespace>/sounds.json}. */
    public static void playSound(String soundEventId) {
        String[] id = soundEventId.split(":", 2);
        JsonObject sounds = readJson("assets/" + id[0] + "/sounds.json");
        boolean known = sounds != null && sounds.has(id[1]);
        print("[sound] " + (known ? "" : "unknown sound event ") + soundEventId);
    }

    private static JsonObject readJson(String resource) {
        try (InputStream input = StandInClient.class.getClassLoader().getResourceAsStream(resource)) {
            return input == null ? null
                    : JsonParser.parseReader(new InputStreamReader(input, StandardCharsets.UTF_8)).getAsJsonObject();
        } catch (IOException exception) {
            throw new IllegalStateException("Could not read " + resource, exception);
        }
    }

    /** F1 to F12, or a GLFW key code. */
    private static int keyCode(String key) {
        // "F10" gives GLFW_KEY_F1 + 9; any other text must be a number, or parseInt throws and the
        // exception ends main.
        return key.matches("[Ff]([1-9]|1[0-2])") ? GLFW.GLFW_KEY_F1 + Integer.parseInt(key.substring(1)) - 1 : Integer.parseInt(key);
    }

    private static BlockingQueue<String> readInput() {
        BlockingQueue<String> input = new LinkedBlockingQueue<>();
        Thread reader = new Thread(() -> {
            try (BufferedReader lines = new BufferedReader(new InputStreamReader(System.in, StandardCharsets.UTF_8))) {
                String line;
                while ((line = lines.readLine()) != null) {
                    input.add(line);
                }
            } catch (IOException exception) {
                print("[client] standard input failed: " + exception.getMessage());
            }
            input.add("quit");
        }, "Stand-in client input");
        reader.setDaemon(true);
        reader.start();
        return input;
    }

    /**
     * Lays out the mod's folder as a finished first-run install leaves it, where it is not there
     * yet, so the mod never downloads: the Windows speech runtime, copied from the Vosk jar on the
     * class path, its marker, and each language's model folder with a placeholder model file.
     */
    private static void layOutFirstRunInstall(Path voiceDirectory) throws IOException {
        Path runtime = voiceDirectory.resolve(RUNTIME_DIRECTORY);
        Files.createDirectories(runtime);
        for (String name : RUNTIME_FILES) {
            if (Files.notExists(runtime.resolve(name))) {
                try (InputStream library = StandInClient.class.getClassLoader().getResourceAsStream("win32-x86-64/" + name)) {
                    Files.copy(Objects.requireNonNull(library, "No Vosk jar on the class path"), runtime.resolve(name));
                }
            }
        }
        createEmptyFile(runtime.resolve("empty"));
        for (String model : MODEL_NAMES) {
            createEmptyFile(voiceDirectory.resolve(model).resolve("am").resolve("final.mdl"));
        }
    }

    private static void createEmptyFile(Path file) throws IOException {
        if (Files.notExists(file)) {
            Files.createDirectories(file.getParent());
            Files.createFile(file);
        }
    }

    private interface Game {
        void start() throws Exception;

        void tick();

        void press(int key);

        void chat(String text);

        void stop();
    }

    /** Fabric: creates each {@code client} entrypoint of fabric.mod.json and fires Fabric API's events. */
    private static final class FabricGame implements Game {
        private final class_310 client = new class_310();

        @Override
        public void start() throws Exception {
            // Only the mod's client entrypoints run; Fabric Loader also runs each main entrypoint
            // before them.
            JsonObject metadata = Objects.requireNonNull(readJson("fabric.mod.json"), "No fabric.mod.json");
            for (JsonElement entrypoint : metadata.getAsJsonObject("entrypoints").getAsJsonArray("client")) {
                Class<?> type = Class.forName(entrypoint.getAsString());
                ((ClientModInitializer) type.getDeclaredConstructor().newInstance()).onInitializeClient();
            }
        }

        @Override
        public void tick() {
            // Only END_CLIENT_TICK fires; Fabric API also fires START_CLIENT_TICK on each tick.
            ClientTickEvents.END_CLIENT_TICK.listeners().forEach(listener -> listener.onEndTick(client));
        }

        @Override
        public void press(int key) {
            KeyBindingHelper.registered().forEach(binding -> binding.press(key));
        }

        @Override
        public void chat(String text) {
            class_2561 message = class_2561.method_43470(text);
            for (ClientReceiveMessageEvents.AllowGame listener : ClientReceiveMessageEvents.ALLOW_GAME.listeners()) {
                if (!listener.allowReceiveGameMessage(message, false)) {
                    return;
                }
            }
            client.field_1724.method_7353(message, false);
        }

        @Override
        public void stop() {
            ClientLifecycleEvents.CLIENT_STOPPING.listeners().forEach(listener -> listener.onClientStopping(client));
        }
    }

    /**
     * Forge: constructs the class whose {@code @Mod} value is the modId of META-INF/mods.toml, then
     * posts what Forge posts at start on the mod bus, and the game's events on the Forge bus.
     */
    private static final class ForgeGame implements Game {
        private final Minecraft minecraft = new Minecraft();
        private List<KeyMapping> keyMappings = List.of();

        @Override
        public void start() throws Exception {
            URL modsToml = Objects.requireNonNull(
                    StandInClient.class.getClassLoader().getResource("META-INF/mods.toml"), "No META-INF/mods.toml");
            String metadata;
            try (InputStream input = modsToml.openStream()) {
                metadata = new String(input.readAllBytes(), StandardCharsets.UTF_8);
            }
            Matcher modId = Pattern.compile("modId\\s*=\\s*\"([^\"]+)\"").matcher(metadata);
            if (!modId.find()) {
                throw new IllegalStateException("META-INF/mods.toml names no modId");
            }
            findModClass(modsToml.toURI(), modId.group(1)).getDeclaredConstructor().newInstance();

            IEventBus modBus = FMLJavaModLoadingContext.get().getModEventBus();
            // Only the sound-event registry gets a RegisterEvent here, whereas Forge posts one for
            // each registry.
            modBus.post(new RegisterEvent(ForgeRegistries.SOUND_EVENTS));
            RegisterKeyMappingsEvent keys = new RegisterKeyMappingsEvent();
            modBus.post(keys);
            keyMappings = keys.registered();
        }

        /** Looks through the classes beside mods.toml, in its folder or jar, as Forge scans a mod file. */
        private static Class<?> findModClass(URI modsToml, String modId) throws Exception {
            if ("jar".equals(modsToml.getScheme())) {
                FileSystems.newFileSystem(modsToml, Map.of());
            }
            Path root = Path.of(modsToml).getParent().getParent();
            try (Stream<Path> files = Files.walk(root)) {
                for (Path file : (Iterable<Path>) files::iterator) {
                    String name = root.relativize(file).toString();
                    if (!name.endsWith(".class") || name.contains("-")) {
                        continue;
                    }
                    Class<?> type = Class.forName(name.replace('/', '.').replaceAll("\\.class$", ""), false,
                            StandInClient.class.getClassLoader());
                    Mod mod = type.getAnnotation(Mod.class);
                    if (mod != null && mod.value().equals(modId)) {
                        return type;
                    }
                }
            }
            throw new IllegalStateException("No @Mod class for " + modId);
        }

        @Override
        public void tick() {
            // START and END are posted back to back with no game update between them, unlike
            // Forge, which posts them around the game's tick.
            MinecraftForge.EVENT_BUS.post(new TickEvent.ClientTickEvent(TickEvent.Phase.START));
            MinecraftForge.EVENT_BUS.post(new TickEvent.ClientTickEvent(TickEvent.Phase.END));
        }

        @Override
        public void press(int key) {
            keyMappings.forEach(mapping -> mapping.press(key));
        }

        @Override
        public void chat(String text) {
            ClientChatReceivedEvent event = new ClientChatReceivedEvent(Component.m_237113_(text));
            if (!MinecraftForge.EVENT_BUS.post(event)) {
                minecraft.f_91074_.m_5661_(event.getMessage(), false);
            }
        }

        @Override
        public void stop() {
            MinecraftForge.EVENT_BUS.post(new GameShuttingDownEvent());
        }
    }
}
