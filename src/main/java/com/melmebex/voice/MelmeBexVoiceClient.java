/*
 * Connects a local voice recognizer to the game client. At the end of every client tick, presses
 * of the F8 key binding toggle recognition on or off, and any messages the recognizer has queued
 * are shown to the player in chat. The recognizer is also stopped when the client shuts down. A
 * start can be refused while an earlier stop is still underway, and the player is then told to
 * retry.
 */
package com.melmebex.voice;

import net.fabricmc.api.ClientModInitializer;
import net.fabricmc.fabric.api.client.event.lifecycle.v1.ClientLifecycleEvents;
import net.fabricmc.fabric.api.client.event.lifecycle.v1.ClientTickEvents;
import net.fabricmc.fabric.api.client.keybinding.v1.KeyBindingHelper;
import net.fabricmc.loader.api.FabricLoader;
import net.minecraft.class_2561;
import net.minecraft.class_304;
import net.minecraft.class_310;
import org.lwjgl.glfw.GLFW;

public final class MelmeBexVoiceClient implements ClientModInitializer {
	private static final class_304 TOGGLE_LISTENING = KeyBindingHelper.registerKeyBinding(new class_304(
			"key.melmebex_voice.toggle",
			GLFW.GLFW_KEY_F8,
			"category.melmebex_voice"
	));

	private final VoiceRecognizer recognizer = new VoiceRecognizer(FabricLoader.getInstance().getConfigDir());

	@Override
	public void onInitializeClient() {
		ClientLifecycleEvents.CLIENT_STOPPING.register(client -> recognizer.stop());
		ClientTickEvents.END_CLIENT_TICK.register(client -> {
			// Loops so that several presses caught in one tick are each handled, toggling once per
			// press.
			while (TOGGLE_LISTENING.method_1436()) {
				if (recognizer.isRequested()) {
					recognizer.stop();
					tell(client, "Voice commands stopped.");
				} else if (recognizer.start()) {
					tell(client, "Starting local voice recognition. Audio stays on this PC.");
				} else {
					tell(client, "The speech recognizer is still stopping; try F8 again shortly.");
				}
			}

			String message;
			// Drains all queued messages now, so none waits for a later tick.
			while ((message = recognizer.pollMessage()) != null) {
				tell(client, message);
			}
		});
	}

	private static void tell(class_310 client, String message) {
		// With no player present, the message is dropped rather than shown.
		if (client.field_1724 != null) {
			client.field_1724.method_7353(class_2561.method_43470("[MelmeBex Voice] " + message), false);
		}
	}
}
