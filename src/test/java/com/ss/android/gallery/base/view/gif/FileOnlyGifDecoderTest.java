/*
 * Writes small animated GIFs with javax.imageio and checks FileOnlyGifDecoder against them: canvas
 * size, frame count, delays in milliseconds, the composed pixels of each frame under every
 * disposal method, and an IOException for files it cannot read. writeGif is public and static, so
 * other tests can build GIFs the same way. Pixels are ARGB ints indexed y * width + x.
 */
package com.ss.android.gallery.base.view.gif;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import java.awt.image.BufferedImage;
import java.awt.image.IndexColorModel;
import java.io.File;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.util.Arrays;

import javax.imageio.IIOImage;
import javax.imageio.ImageIO;
import javax.imageio.ImageTypeSpecifier;
import javax.imageio.ImageWriter;
import javax.imageio.metadata.IIOMetadata;
import javax.imageio.metadata.IIOMetadataNode;
import javax.imageio.stream.ImageOutputStream;

public class FileOnlyGifDecoderTest {
    /**
     * Opaque ARGB colours. The decoder's pixels are compared with these directly.
     */
    static final int RED = 0xffff0000, GREEN = 0xff00ff00, BLUE = 0xff0000ff;
    /**
     * Indexed by a frame's seventh field (0 to 3), these are the disposal method names as the GIF
     * metadata format expects them.
     */
    static final String[] DISPOSAL = {"none", "doNotDispose", "restoreToBackgroundColor", "restoreToPrevious"};

    @Rule
    public TemporaryFolder mFolder = new TemporaryFolder();

    /**
     * Writes a GIF with javax.imageio (LZW-compressed, interlaced). Each frame is
     * {x, y, width, height, rgb, delay in 1/100 s, disposal}; a frame's top left pixel is
     * transparent when its rgb is GREEN, every other pixel has the frame's colour.
     */
    public static File writeGif(File file, int[]... frames) throws IOException {
        ImageWriter writer = ImageIO.getImageWritersByFormatName("gif").next();
        ImageOutputStream out = ImageIO.createImageOutputStream(file);
        writer.setOutput(out);
        writer.prepareWriteSequence(null);
        for (int[] f : frames) {
            int c = f[4];
            // Each frame has a two-entry palette: index 0 is the frame's colour and index 1 is
            // black. The byte casts keep the low 8 bits, so RED gives red 0xff, green 0 and blue
            // 0.
            IndexColorModel colours = new IndexColorModel(8, 2, new byte[] {(byte) (c >> 16), 0},
                    new byte[] {(byte) (c >> 8), 0}, new byte[] {(byte) c, 0});
            // A new indexed image holds index 0 everywhere, so every pixel starts in the frame's
            // colour.
            BufferedImage image = new BufferedImage(f[2], f[3], BufferedImage.TYPE_BYTE_INDEXED, colours);
            boolean transparent = c == GREEN;
            if (transparent) {
                // Moves the top left pixel to index 1, the index the extension below marks as
                // transparent.
                image.getRaster().setSample(0, 0, 0, 1);
            }
            IIOMetadata meta = writer.getDefaultImageMetadata(new ImageTypeSpecifier(image), null);
            String format = meta.getNativeMetadataFormatName();
            IIOMetadataNode root = (IIOMetadataNode) meta.getAsTree(format);
            IIOMetadataNode gce = new IIOMetadataNode("GraphicControlExtension");
            gce.setAttribute("disposalMethod", DISPOSAL[f[6]]);
            gce.setAttribute("userInputFlag", "FALSE");
            gce.setAttribute("transparentColorFlag", transparent ? "TRUE" : "FALSE");
            // Index 1 is always named as the transparent index, but transparentColorFlag makes it
            // transparent only for GREEN frames.
            gce.setAttribute("transparentColorIndex", "1");
            // Delays are in hundredths of a second, so 10 means 100 ms.
            gce.setAttribute("delayTime", String.valueOf(f[5]));
            root.appendChild(gce);
            IIOMetadataNode descriptor = (IIOMetadataNode) root.getElementsByTagName("ImageDescriptor").item(0);
            // The offset places a smaller frame on the canvas; the canvas size comes from the
            // first, largest frame.
            descriptor.setAttribute("imageLeftPosition", String.valueOf(f[0]));
            descriptor.setAttribute("imageTopPosition", String.valueOf(f[1]));
            meta.setFromTree(format, root);
            writer.writeToSequence(new IIOImage(image, null, meta), null);
        }
        writer.endWriteSequence();
        out.close();
        return file;
    }

    @Test
    public void decodesFramesWithTheirSizeDelaysAndColours() throws Exception {
        // Three full 40 × 30 frames with delays 10, 50 and 0 that are never disposed.
        File file = writeGif(mFolder.newFile("a.gif"), new int[] {0, 0, 40, 30, RED, 10, 1},
                new int[] {0, 0, 40, 30, BLUE, 50, 1}, new int[] {0, 0, 40, 30, RED, 0, 1});
        FileOnlyGifDecoder decoder = new FileOnlyGifDecoder(file.getPath());
        assertEquals(40, decoder.getWidth());
        assertEquals(30, decoder.getHeight());
        assertEquals(3, decoder.getFrameCount());
        assertEquals(100, decoder.getDelay(0));
        assertEquals(500, decoder.getDelay(1));
        assertEquals(100, decoder.getDelay(2)); // no delay plays as 100 ms
        int[] colours = {RED, BLUE, RED, RED};
        // Four calls wrap around, so the fourth returns frame 0 again (index 3 % 3 = 0) in RED.
        // One distinct value shows the whole canvas is one colour. Index 39 * 29 = 1131 lies
        // inside the 1200-pixel canvas.
        for (int i = 0; i < 4; i++) {
            int[] pixels = decoder.nextFrame();
            assertEquals(i % 3, decoder.getFrameIndex());
            assertEquals(1, Arrays.stream(pixels).distinct().count());
            assertEquals(colours[i], pixels[39 * 29]);
        }
        decoder.close();
    }

    @Test
    public void drawsSubFramesOverThePreviousOneAndDisposesThem() throws Exception {
        // A 20 × 10 red base. Next, a 5 × 5 green frame at (10, 5) with a transparent corner,
        // restored to background. Then a 2 × 2 blue frame at (0, 0), restored to previous, and a 2
        // × 2 blue frame at (4, 0).
        File file = writeGif(mFolder.newFile("b.gif"), new int[] {0, 0, 20, 10, RED, 10, 1},
                new int[] {10, 5, 5, 5, GREEN, 10, 2}, new int[] {0, 0, 2, 2, BLUE, 10, 3},
                new int[] {4, 0, 2, 2, BLUE, 10, 1});
        FileOnlyGifDecoder decoder = new FileOnlyGifDecoder(file.getPath());
        int[] pixels = decoder.nextFrame();
        pixels = decoder.nextFrame();
        // 6 * 20 + 11 is pixel (11, 6), inside the green frame. Pixel (10, 5) is that frame's
        // transparent corner and (10, 4) lies just above it; both keep the red beneath.
        assertEquals(GREEN, pixels[6 * 20 + 11]);
        assertEquals(RED, pixels[5 * 20 + 10]); // transparent pixel of the green frame
        assertEquals(RED, pixels[4 * 20 + 10]);
        pixels = decoder.nextFrame();
        // Pixel (1, 1) lies inside the first blue frame.
        assertEquals(0, pixels[6 * 20 + 11]); // the green frame restored to background
        assertEquals(BLUE, pixels[20 + 1]);
        pixels = decoder.nextFrame();
        // The state before the first blue frame had red at (1, 1), because the green area lies at
        // x 10 to 14. Pixel (5, 1) is inside the second blue frame.
        assertEquals(RED, pixels[20 + 1]); // the blue frame restored to what was before it
        assertEquals(BLUE, pixels[20 + 5]);
        decoder.close();
    }

    @Test
    public void refusesBrokenFiles() throws Exception {
        // Three inputs must each throw IOException, or the test fails naming the file: text that
        // starts with GIF but is not one, a valid file with its end cut off, and a path that does
        // not exist.
        File text = mFolder.newFile("c.gif");
        java.nio.file.Files.write(text.toPath(), "GIF is a picture format".getBytes("UTF-8"));
        File cut = writeGif(mFolder.newFile("d.gif"), new int[] {0, 0, 40, 30, RED, 10, 1},
                new int[] {0, 0, 40, 30, BLUE, 10, 1});
        RandomAccessFile raf = new RandomAccessFile(cut, "rw");
        // Dropping the last 12 bytes removes the trailer and the end of the last frame's data.
        raf.setLength(raf.length() - 12);
        raf.close();
        for (File file : new File[] {text, cut, new File(mFolder.getRoot(), "none.gif")}) {
            try {
                new FileOnlyGifDecoder(file.getPath());
                fail(file.getName());
            } catch (IOException expected) {
            }
        }
    }
}
