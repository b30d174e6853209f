package unnamed;

import javax.microedition.lcdui.Canvas;

/**
 * Canvas base: hands the host's key events to the reader's handlers.
 */
public abstract class Kan extends Canvas {

    protected void keyPressed(int keyCode) {
        KeyPressed(keyCode);
    }

    protected void keyReleased(int keyCode) {
        KeyReleased(keyCode);
    }

    protected abstract void KeyPressed(int keyCode);

    public abstract void KeyReleased(int keyCode);
}
