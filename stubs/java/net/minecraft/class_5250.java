package net.minecraft;

import standin.StyledText;

/** Stand-in for Minecraft 1.20.1 (not to be had here): intermediary class_5250, a chat text that can be coloured and appended to. */
public class class_5250 extends StyledText implements class_2561 {
    class_5250(String text) {
        super(text);
    }

    public class_5250 method_27692(class_124 formatting) {
        setColor(formatting.colorName);
        return this;
    }

    public class_5250 method_10852(class_2561 sibling) {
        appendText((StyledText) sibling);
        return this;
    }
}
