package standin;

import java.util.ArrayList;
import java.util.List;

/**
 * Stand-in for the game's chat text, shared by both of its namings (Fabric's class_5250 and
 * Forge's MutableComponent): a literal, its colour and the texts appended to it. An appended text
 * without a colour of its own takes the colour of the text it is appended to, as in the game.
 */
public class StyledText {
    private final String text;
    private final List<StyledText> siblings = new ArrayList<>();
    private String color;

    protected StyledText(String text) {
        this.text = text;
    }

    protected void setColor(String color) {
        this.color = color;
    }

    protected void appendText(StyledText sibling) {
        siblings.add(sibling);
    }

    public String getString() {
        StringBuilder builder = new StringBuilder(text);
        siblings.forEach(sibling -> builder.append(sibling.getString()));
        return builder.toString();
    }

    /** The text as shown, then each part's colour: {@code Hello  {green, white}}. */
    String describe() {
        List<String> colors = new ArrayList<>();
        collectColors(colors, "none");
        return getString() + "  {" + String.join(", ", colors) + "}";
    }

    private void collectColors(List<String> colors, String inherited) {
        String own = color != null ? color : inherited;
        colors.add(own);
        siblings.forEach(sibling -> sibling.collectColors(colors, own));
    }
}
