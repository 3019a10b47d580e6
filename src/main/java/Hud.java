/*
 * Both methods have empty bodies, so paint ignores its view offsets and pass flag, and neither
 * call changes any state.
 */
import javax.microedition.lcdui.Graphics;

/**
 * Ground marks drawn with the world layer. SceneScreen calls paint twice a frame, before and after
 * the units, and its flag is true in exactly one of the two: under the units normally, over them
 * while the hero aims, is hurt or pushes. No part of the game places a mark, so there is nothing
 * to draw; clear() is the per-scene reset.
 */
public final class Hud {

    public static void paint(Graphics g, int viewX, int viewY, boolean thisPass) {
    }

    public static void clear() {
    }
}
