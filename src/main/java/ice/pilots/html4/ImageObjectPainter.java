/*
 * Paints an image inside an ObjectBox and reports its loading to that box through the AWT
 * ImageObserver callbacks. The box given to setBox receives invalidate and reflow requests when
 * the image size becomes known or loading fails, and repaint requests when it completes or, if the
 * layout animates images, on new frames. While a new image loads, draw may show the previously
 * completed one beneath it, and a missing or broken image is drawn as a small red cross sized by
 * the requested size. setImage, stop and resume reset or restart loading and share the loaded,
 * broken and stopped flags with imageUpdate.
 */
package ice.pilots.html4;

import java.awt.Color;
import java.awt.Graphics;
import java.awt.Image;
import java.awt.Toolkit;
import java.awt.image.ImageObserver;

/**
 *
 * A default object painter for images.
 *
 */
class ImageObjectPainter implements ObjectPainter, ImageObserver
{
    private ObjectBox owner;
    private Image source;
    private Image paintedImage; // image used for painting the current frame
    /**
     * -1 means the natural size is not known yet; getWidth and getHeight keep asking the image
     * until it reports one.
     */
    private int imageWidth = -1, imageHeight = -1;
    private boolean broken = false;
    private boolean loaded = false;
    private boolean stopped = false;
    /**
     * Size set by the layout; -1 means none, and draw then uses the natural size.
     */
    private int requestedWidth = -1 , requestedHeight = -1;

    ImageObjectPainter(Image im) {
        source = im;
    }

    void setImage(Image newImage) {
        source = newImage;
        // the size and state of the previous image do not hold for the new one
        imageWidth = imageHeight = -1;
        broken = loaded = false;
        // prepareImage returns true only when the image is already complete; otherwise this
        // painter is notified through imageUpdate, which reflows once the size is known.
        if (Toolkit.getDefaultToolkit().prepareImage(newImage, -1, -1, this)) {
            paintedImage = newImage;
            loaded = true;
            if (owner != null) {
                owner.invalidate();
                owner.reqReflow();
            }
        }
        // Repaint is requested even while the new image is still loading, so draw can show the
        // previous image meanwhile.
        if (owner != null) {
            owner.reqRepaint();
        }
    }

    public void dispose(){
    }

    /** Stops loading an image that is not complete yet. */
    void stop() {
        // Complete or failed images are not flushed and stopped stays false for them, so resume
        // then does nothing.
        if (source != null && !loaded && !broken) {
            stopped = true;
            source.flush();
        }
    }

    /** Loads a stopped image again. */
    void resume() {
        if (stopped) {
            stopped = false;
            Toolkit.getDefaultToolkit().prepareImage(source, -1, -1, this);
        }
    }

    public void setBox(ObjectBox b) {
        owner = b;
    }

    public ObjectBox getBox() {
        return owner;
    }

    public void setSize(int w, int h) {
        requestedWidth = w ;
        requestedHeight = h;
    }

    public int getWidth() {
        if (source == null || broken) {
            // A missing or broken image takes the requested size, or 10 when none was set, which
            // leaves room for the placeholder cross drawn by draw.
            return (requestedWidth < 0) ? 10 : requestedWidth;
        } else {
            if (imageWidth < 0) {
                // getWidth returns -1 while the width is unknown, so the cache stays unset and is
                // asked again on the next call; passing this registers for the later update.
                imageWidth = source.getWidth(this);
            }
            return imageWidth;
        }
    }

    public int getHeight() {
        if (source == null || broken) {
            return (requestedHeight < 0) ? 10 : requestedHeight;
        } else {
            if (imageHeight < 0) {
                imageHeight = source.getHeight(this);
            }
            return imageHeight;
        }
    }

    public void setForeground(Color c) {
    }

    public void setBackground(Color c) {
    }

    public void draw(Graphics g) {
        if (source == null || broken) {
            g.setColor(Color.white);
            g.fillRect(0,0,9,9);
            if (requestedWidth > 0 && requestedHeight > 0) {
                g.setColor(Color.gray);
                g.draw3DRect(0,0,requestedWidth-1,requestedHeight-1,false);
            }
            g.setColor(Color.red);
            g.drawLine(2,2,7,7);
            g.drawLine(2,7,7,2);
        } else {
            // After setImage, paintedImage still holds the previous image, so it is painted first
            // and the new source is drawn over it as it arrives; once the source is complete the
            // two are the same and this step is skipped.
            if (paintedImage != null && paintedImage != source) {
                if (requestedWidth < 0 || requestedHeight < 0
                  || ((requestedWidth == imageWidth) && (requestedHeight == imageHeight)) ) {
                    g.drawImage(paintedImage, 0,0, null);
                } else {
                    g.drawImage(paintedImage, 0,0, requestedWidth, requestedHeight, null);
                }
            }
            // The image is scaled only when a full requested size is given and differs from the
            // natural size.
            if (requestedWidth < 0 || requestedHeight < 0
              || ((requestedWidth == imageWidth) && (requestedHeight == imageHeight)) ) {
                g.drawImage(source, 0,0, this);
            } else {
                g.drawImage(source, 0,0, requestedWidth,requestedHeight, this);
            }
        }
    }

    /**
     *  Image observer.
     */
    public boolean imageUpdate(Image img, int infoflags,
                               int x, int y, int width, int height) {
        try {
            CSSBox cb = owner;
            // Updates for a replaced image, or arriving before a box is set, change nothing;
            // returning false once that image is finished or failed ends its notifications.
            if (img != source || (cb==null)) {
                if ((infoflags & (ALLBITS|ERROR|ABORT)) != 0) {
                    return false;
                }
                // keep waiting
                return true;
            }
            // check errors
            if ((infoflags & (ERROR|ABORT)) != 0) {
                broken = true;
                cb.invalidate();
                cb.reqReflow();
                return false;
            }
            // size became known
            if ((infoflags & (WIDTH|HEIGHT)) != 0
                && (imageWidth<0 || imageHeight<0)
                && !loaded) {
                cb.invalidate();
                cb.reqReflow();
            }
            // image complete
            if ((infoflags & ALLBITS) != 0) {
                DNode obj = cb.getNode();
                if(obj!=null) {
                    obj.doc.dispatchEvent(new DOMEvent(DOMEvent.LOAD,obj));
                }
                loaded = true;
                cb.reqRepaint();
                paintedImage = source;
                return false;
            }
            else if ((infoflags & FRAMEBITS) != 0) {
                loaded = true;
                paintedImage = source;
                // Repaint on a new frame only when the layout asks for it
                if (cb.cssLayout.animateImages) cb.reqRepaint();
            }
        }
        catch (Exception ex) {
            // Any exception while handling an update ends notifications for this image.
            return false;
        }

        return true;
    }

}
