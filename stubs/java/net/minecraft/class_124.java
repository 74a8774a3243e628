package net.minecraft;

/** Stand-in for Minecraft 1.20.1 (not to be had here): intermediary class_124, the chat colours the mod uses. */
public enum class_124 {
    field_1080("gray"),
    field_1079("dark_red"),
    field_1063("dark_gray"),
    field_1078("blue"),
    field_1060("green"),
    field_1075("aqua"),
    field_1061("red"),
    field_1076("light_purple"),
    field_1054("yellow"),
    field_1068("white"),
    field_1065("gold");

    final String colorName;

    class_124(String colorName) {
        this.colorName = colorName;
    }
}
