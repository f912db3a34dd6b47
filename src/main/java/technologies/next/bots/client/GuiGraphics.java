package technologies.next.bots.client;

import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.network.chat.Component;

import org.joml.Matrix3x2fStack;

/** Legacy-style draw calls over a {@link GuiGraphicsExtractor}, for the HUD cards and screens. */
public final class GuiGraphics {
    private final GuiGraphicsExtractor g;
    private final Pose2 pose;

    public GuiGraphics(GuiGraphicsExtractor g) {
        this.g = g;
        this.pose = new Pose2(g.pose());
    }

    /** The wrapped extractor. */
    public GuiGraphicsExtractor raw() {
        return g;
    }

    public int guiWidth() {
        return g.guiWidth();
    }

    public int guiHeight() {
        return g.guiHeight();
    }

    public Pose2 pose() {
        return pose;
    }

    public void fill(int x0, int y0, int x1, int y1, int argb) {
        g.fill(x0, y0, x1, y1, argb);
    }

    public void fillGradient(int x0, int y0, int x1, int y1, int top, int bottom) {
        g.fillGradient(x0, y0, x1, y1, top, bottom);
    }

    public void drawString(Font font, String s, int x, int y, int argb) {
        drawString(font, s, x, y, argb, true);
    }

    public void drawString(Font font, String s, int x, int y, int argb, boolean shadow) {
        g.text(font, s, x, y, argb, shadow);
    }

    /** Text centred on x. */
    public void drawCenteredString(Font font, Component text, int x, int y, int argb) {
        String s = text.getString();
        drawString(font, s, x - font.width(s) / 2, y, argb);
    }

    /** The legacy 3D pose calls on the 2D GUI matrix stack; z is ignored. */
    public static final class Pose2 {
        private final Matrix3x2fStack ms;

        Pose2(Matrix3x2fStack ms) {
            this.ms = ms;
        }

        public void pushPose() {
            ms.pushMatrix();
        }

        public void popPose() {
            ms.popMatrix();
        }

        public void translate(float x, float y, float z) {
            ms.translate(x, y);
        }

        public void scale(float x, float y, float z) {
            ms.scale(x, y);
        }
    }
}
