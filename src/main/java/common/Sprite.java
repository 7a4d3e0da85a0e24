/*
 * Image wrapper that draws either the whole image or one frame of a sprite sheet. Frames are
 * registered with setFrame, each a source rectangle plus an anchor point. Drawing a frame clips to
 * the frame's size at the anchored spot and shifts the whole image so only that rectangle shows.
 * getWidth and getHeight report the whole image when there is no frame table, otherwise the frame
 * last drawn through drawFrameRestoringClip.
 */
package common;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class Sprite {
    public Frame[] frames;
    private int frameCount;
    private int currentFrame;
    public Image image;

    /**
     * With frames of 0 or less no frame table is made, so setFrame and frame drawing cannot be
     * used. A failed image load leaves image null and only prints a message.
     */
    public Sprite(String path, int frames) {
        frameCount = frames;
        if (frameCount > 0) {
            this.frames = new Frame[frameCount];
        } else
            this.frames = null;
        try {
            image = Image.createImage(
                    new StringBuffer().append("/").append(path).toString());
        } catch (Exception e) {
            System.out.println(new StringBuffer().append("Error loading PNG: ")
                    .append(path).toString());
        }
    }

    public final Frame getFrame(int frameIndex) {
        return frames[frameIndex];
    }

    public final int getWidth() {
        if (frames == null)
            return image.getWidth();
        return frames[currentFrame].width;
    }

    public final int getHeight() {
        if (frames == null)
            return image.getHeight();
        return frames[currentFrame].height;
    }

    /**
     * Unlike getWidth and getHeight, these two return 0 when the image failed to load.
     */
    public final int getImageWidth() {
        if (image != null)
            return image.getWidth();
        return 0;
    }

    public final int getImageHeight() {
        if (image != null)
            return image.getHeight();
        return 0;
    }

    public final void draw(Graphics g, int x, int y) {
        drawImage(g, x, y);
    }

    public final void drawImage(Graphics g, int x, int y) {
        g.drawImage(image, x, y, Graphics.TOP | Graphics.LEFT);
    }

    public final int normalizeFrame(int src) {
        return src;
    }

    public final void drawFrame(Graphics g, int x, int y, int index,
                                boolean applyClip) {
        drawFrameRestoringClip(g, x, y, index, applyClip, false);
    }

    /**
     * A frame with source (32, 0), size 16×16 and anchor (8, 16) drawn at (100, 50) clips to (92,
     * 34, 16, 16) and draws the image at (60, 34). Without applyClip the whole sheet is drawn at
     * that shifted spot.
     */
    public final int drawFrameAt(Graphics g, int x, int y, int frameIndex,
                                 boolean applyClip, boolean flipH) {
        Frame frame = frames[normalizeFrame(frameIndex)];
        x -= frame.anchorX;
        y -= frame.anchorY;
        if (applyClip)
            g.setClip(x, y, frames[frameIndex].width,
                    frames[frameIndex].height);
        drawImage(g, x - frame.srcX, y - frame.srcY);
        return frameIndex;
    }

    /**
     * Restores the caller's clip after drawing and stores the index as currentFrame for the size
     * getters.
     */
    public final void drawFrameRestoringClip(Graphics g, int x, int y,
                                             int frameIndex, boolean applyClip, boolean flipH) {
        int clipX = g.getClipX();
        int clipY = g.getClipY();
        int clipW = g.getClipWidth();
        int clipH = g.getClipHeight();
        currentFrame = drawFrameAt(g, x, y, frameIndex, applyClip, flipH);
        g.setClip(clipX, clipY, clipW, clipH);
    }

    public final void setFrame(int srcX, int srcY, int srcW, int srcH, int x,
                               int y, int index) {
        frames[index] = new Frame(srcX, srcY, srcW, srcH, x, y);
    }

    /**
     * srcX and srcY locate the frame in the image, width and height give its size, and anchorX and
     * anchorY are subtracted from the draw position.
     */
    public static final class Frame {
        public int srcX;
        public int srcY;
        public int width;
        public int height;
        public int anchorX;
        public int anchorY;

        Frame(int srcX, int srcY, int width, int height, int anchorX,
              int anchorY) {
            this.srcX = srcX;
            this.srcY = srcY;
            this.width = width;
            this.height = height;
            this.anchorX = anchorX;
            this.anchorY = anchorY;
        }
    }
}
