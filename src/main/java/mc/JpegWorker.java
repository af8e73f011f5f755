/*
 * Decodes an image from a stream. If either side is larger than maxSize, it scales the image by
 * nearest-neighbour sampling so the longer side becomes maxSize and the aspect ratio is kept. Any
 * failure gives null.
 */
package mc;

import java.io.InputStream;

import javax.microedition.lcdui.Image;

// Thumbnails for jpeg thumb and the uploader: the image scaled into a maxSize box
class JpegWorker extends ScriptError {

    Image loadThumbnail(InputStream in, int maxSize) {
        try {
            Image image = Image.createImage(in);
            int width = image.getWidth();
            int height = image.getHeight();
            if (width <= maxSize && height <= maxSize) {
                return image;
            }
            // For example, 640x480 with maxSize 96 gives 96x72 (480*96/640). Math.max keeps a very
            // thin side at one pixel or more.
            int scaledWidth = Math.max(1, width >= height ? maxSize : width * maxSize / height);
            int scaledHeight = Math.max(1, height >= width ? maxSize : height * maxSize / width);
            int[] pixels = new int[width * height];
            image.getRGB(pixels, 0, width, 0, 0, width, height);
            int[] scaled = new int[scaledWidth * scaledHeight];
            for (int y = 0; y < scaledHeight; y++) {
                for (int x = 0; x < scaledWidth; x++) {
                    // Each target pixel copies the source pixel at the proportional position, so
                    // x=10 of 96 reads column 10*640/96 = 66.
                    scaled[y * scaledWidth + x] = pixels[y * height / scaledHeight * width + x * width / scaledWidth];
                }
            }
            return Image.createRGBImage(scaled, scaledWidth, scaledHeight, true);
        } catch (Exception e) {
            return null;
        }
    }
}
