/*
 * Holds one or more frame images for a drawable object and draws a chosen frame at a position with
 * a Graphics anchor. Frames come either from an image already loaded or from PNG resources named
 * after a base name.
 */
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class Sprite {
    private Image[] frames;
    public int width;
    public int height;
    public int frameCount;
    private String baseName;

    public Sprite(Image image) {
        frameCount = 1;
        frames = new Image[1];
        frames[0] = image;
        width = frameWidth(0);
        height = frameHeight(0);
        baseName = "";
    }

    /**
     * A count of 0 loads nothing and leaves width and height at 0.
     */
    public Sprite(int count, String name) {
        frameCount = count;
        baseName = name;
        frames = new Image[frameCount];
        loadFrames();
    }

    /**
     * One frame loads /name.png, and more frames append the index, so three frames of base x load
     * /x0.png, /x1.png and /x2.png. A frame that fails to load stays null.
     */
    void loadFrames() {
        for (int i = 0; i < frameCount; i++) {
            String filename;
            if (frameCount < 2) {
                filename = '/' + baseName + ".png";
            } else {
                filename = '/' + baseName + i + ".png";
            }
            try {
                frames[i] = Image.createImage(filename);
                // width and height end up as those of the last frame that loaded.
                width = frames[i].getWidth();
                height = frames[i].getHeight();
            } catch (Exception ex) {
                System.out.println("error loading " + filename);
            }
        }
    }

    public Image getFrame(int index) {
        if (frames[index] == null) {
            return null;
        }

        return frames[index];
    }

    /**
     * Ignores any frames past the first.
     */
    public void draw(Graphics g, int x, int y, int anchor) {
        g.drawImage(frames[0], x, y, anchor);
    }

    public void draw(Graphics g, int frame, int x, int y, int anchor) {
        g.drawImage(frames[frame], x, y, anchor);
    }

    public int frameWidth(int index) {
        return frames[index].getWidth();
    }

    public int frameHeight(int index) {
        return frames[index].getHeight();
    }
}
