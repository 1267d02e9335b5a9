/*
 * Base for screens, with empty default hooks for entry, ticking, painting, keys, commands and
 * image release, so subclasses override only the hooks they use.
 */
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Graphics;

public abstract class BaseScreen {
    void onEnter() {}
    void tick() {}
    void paint(Graphics g) {}
    void onKeyPressed(int keyCode) {}
    void onKeyReleased(int keyCode) {}
    void onKey(int k) {}
    void onCommand(Command c, Displayable d) {}
    void releaseImages() {}
}
