/*
 * Plays a GIF from disk with little memory. The constructor reads the header and the global colour
 * table, then walks every block once. For each image it records the descriptor offset plus the
 * delay, disposal and transparency from the graphic control extension before it. nextFrame seeks
 * to the next recorded offset and applies the previous frame's disposal to one ARGB canvas. It
 * then decodes the LZW data into that canvas and returns the same array each call, so callers copy
 * it before the next call.
 */
package com.ss.android.gallery.base.view.gif;

import java.io.IOException;
import java.io.RandomAccessFile;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * GIF decoder that keeps only the file offsets of the frames in memory and decodes one frame at a
 * time from the file into an ARGB canvas of the logical screen size. The constructor walks the
 * whole file once, so a broken or truncated file fails there.
 */
public class FileOnlyGifDecoder {

    public static int ID_INDEX = 0;
    public static boolean mPauseDebug = false;

    public final int mId;

    private final RandomAccessFile mFile;
    private final int mWidth;
    private final int mHeight;
    private int[] mGlobalTable;
    /** Per frame: offset of the image descriptor, delay in ms, disposal method, transparent index. */
    private final List<int[]> mFrames = new ArrayList<int[]>();
    private final int[] mCanvas;
    private int[] mSaved;
    private int mFrameIndex = -1;
    private int mLastDispose;
    private final int[] mLastRect = new int[4];

    private final byte[] mBlock = new byte[256];
    private int mBlockSize;
    private int mBlockPos;

    public FileOnlyGifDecoder(String path) throws IOException {
        mId = ID_INDEX++;
        mFile = new RandomAccessFile(path, "r");
        try {
            byte[] head = new byte[6];
            mFile.readFully(head);
            // GIF87a and GIF89a both start with GIF8, and the two version bytes are not checked.
            if (!new String(head, "US-ASCII").startsWith("GIF8")) {
                throw new IOException("not a gif file");
            }
            mWidth = readShort();
            mHeight = readShort();
            int packed = read();
            // Skips the background colour index and the pixel aspect ratio, neither of which is
            // used.
            mFile.skipBytes(2);
            if ((packed & 0x80) != 0) {
                // The table holds 2 << n entries for the low three bits: n = 0 gives 2 colours, n
                // = 7 gives 256.
                mGlobalTable = readTable(2 << (packed & 7));
            }
            int delay = 0, dispose = 0, transparent = -1;
            // Loops until the 0x3B trailer, where 0x2C opens an image and 0x21 an extension. Any
            // other byte aborts, and reading past the end throws EOFException, so a truncated file
            // fails here.
            for (int b = read(); b != 0x3B; b = read()) {
                if (b == 0x2C) {
                    // The offset points just past the separator, at the image's left position. A
                    // delay field of 1 gives 10 ms and becomes 100, while a field of 5 stays 50
                    // ms.
                    mFrames.add(new int[] {(int) mFile.getFilePointer(), delay < 20 ? 100 : delay,
                            dispose, transparent});
                    mFile.skipBytes(8);
                    int p = read();
                    if ((p & 0x80) != 0) {
                        mFile.seek(mFile.getFilePointer() + 3 * (2 << (p & 7)));
                    }
                    read();
                    skipBlocks();
                    // A graphic control extension applies only to the next image, so its values
                    // reset after each one.
                    delay = 0;
                    dispose = 0;
                    transparent = -1;
                } else if (b == 0x21) {
                    // The graphic control extension gives block size, flags, delay in hundredths
                    // of a second and transparent index; other extensions are skipped whole.
                    if (read() == 0xF9) {
                        read();
                        int p = read();
                        dispose = (p >> 2) & 7;
                        delay = readShort() * 10;
                        int index = read();
                        transparent = (p & 1) != 0 ? index : -1;
                    }
                    skipBlocks();
                } else {
                    throw new IOException("bad block " + b);
                }
            }
            if (mFrames.isEmpty() || mWidth <= 0 || mHeight <= 0) {
                throw new IOException("no frame");
            }
        } catch (IOException e) {
            mFile.close();
            throw e;
        }
        mCanvas = new int[mWidth * mHeight];
    }

    public int getWidth() {
        return mWidth;
    }

    public int getHeight() {
        return mHeight;
    }

    public int getFrameCount() {
        return mFrames.size();
    }

    /** Delay of frame n in milliseconds; a delay under 20 ms counts as 100 ms, as browsers do. */
    public int getDelay(int n) {
        return mFrames.get(n)[1];
    }

    public int getFrameIndex() {
        return mFrameIndex;
    }

    /** Decodes the frame after the current one (the first after the last) onto the canvas. */
    public int[] nextFrame() throws IOException {
        mFrameIndex = (mFrameIndex + 1) % mFrames.size();
        int[] frame = mFrames.get(mFrameIndex);
        // Handles the previous frame's disposal: frame 0 starts from an empty canvas, method 2
        // clears the last rectangle and method 3 restores the snapshot.
        if (mFrameIndex == 0) {
            Arrays.fill(mCanvas, 0);
        } else if (mLastDispose == 2) {
            for (int y = mLastRect[1]; y < mLastRect[3]; y++) {
                Arrays.fill(mCanvas, y * mWidth + mLastRect[0], y * mWidth + mLastRect[2], 0);
            }
        } else if (mLastDispose == 3 && mSaved != null) {
            System.arraycopy(mSaved, 0, mCanvas, 0, mCanvas.length);
        }
        // The snapshot is taken before this frame draws, so method 3 can undo it on the next call.
        if (frame[2] == 3) {
            mSaved = mCanvas.clone();
        }
        mLastDispose = frame[2];

        // Seeking per frame makes each decode independent of where the previous one stopped
        // reading.
        mFile.seek(frame[0]);
        int x = readShort(), y = readShort(), w = readShort(), h = readShort();
        int p = read();
        int[] table = (p & 0x80) != 0 ? readTable(2 << (p & 7)) : mGlobalTable;
        if (table == null) {
            throw new IOException("no colour table");
        }
        byte[] pixels = new byte[w * h];
        int count = decodeLzw(pixels);
        mLastRect[0] = Math.min(x, mWidth);
        mLastRect[1] = Math.min(y, mHeight);
        mLastRect[2] = Math.min(x + w, mWidth);
        mLastRect[3] = Math.min(y + h, mHeight);
        boolean interlaced = (p & 0x40) != 0;
        // Interlaced rows come in four passes; for h = 10 the order is 0, 8, then 4, then 2, 6,
        // then 1, 3, 5, 7, 9.
        int pass = 0, step = interlaced ? 8 : 1, row = 0;
        for (int i = 0; i < h; i++) {
            while (row >= h) {
                pass++;
                row = 8 >> pass;
                step = row * 2;
            }
            int line = y + row;
            row += step;
            if (line >= mHeight) {
                continue;
            }
            // k < count stops at the pixels actually decoded, leaving the rest of a short image
            // untouched.
            for (int j = 0, k = i * w; j < w && k < count; j++, k++) {
                int index = pixels[k] & 0xff;
                if (index != frame[3] && x + j < mWidth && index < table.length) {
                    mCanvas[line * mWidth + x + j] = table[index];
                }
            }
        }
        return mCanvas;
    }

    /** Decodes the LZW data of one image into pixels; returns how many pixels it held. */
    private int decodeLzw(byte[] pixels) throws IOException {
        // For a minimum size of 8 the clear code is 256, the end code 257, the first free entry
        // 258, and codes start at 9 bits.
        int minSize = read();
        int clear = 1 << minSize;
        int size = minSize + 1, mask = (1 << size) - 1, available = clear + 2;
        int old = -1, first = 0, bits = 0, datum = 0, n = 0;
        short[] prefix = new short[4096];
        byte[] suffix = new byte[4096];
        byte[] stack = new byte[4097];
        for (int i = 0; i < clear; i++) {
            suffix[i] = (byte) i;
        }
        mBlockSize = mBlockPos = 0;
        while (n < pixels.length) {
            // Codes are packed least significant bit first across sub-block bytes; a zero-length
            // sub-block returns what was decoded so far.
            while (bits < size) {
                if (mBlockPos == mBlockSize) {
                    mBlockSize = read();
                    mBlockPos = 0;
                    if (mBlockSize == 0) {
                        return n;
                    }
                    mFile.readFully(mBlock, 0, mBlockSize);
                }
                datum |= (mBlock[mBlockPos++] & 0xff) << bits;
                bits += 8;
            }
            int code = datum & mask;
            datum >>= size;
            bits -= size;
            if (code == clear) {
                size = minSize + 1;
                mask = (1 << size) - 1;
                available = clear + 2;
                old = -1;
                continue;
            }
            if (code == clear + 1) {
                break;
            }
            if (old == -1) {
                if (code >= clear) {
                    throw new IOException("bad lzw code");
                }
                pixels[n++] = suffix[code];
                old = first = code;
                continue;
            }
            int in = code, top = 0;
            if (code > available) {
                throw new IOException("bad lzw code");
            }
            // A code not yet in the table is old's string plus its first byte, pushed first so
            // that it comes out last.
            if (code == available) {
                stack[top++] = (byte) first;
                code = old;
            }
            while (code >= clear) {
                stack[top++] = suffix[code];
                code = prefix[code];
            }
            first = suffix[code] & 0xff;
            stack[top++] = (byte) first;
            if (available < 4096) {
                prefix[available] = (short) old;
                suffix[available] = (byte) first;
                available++;
                // The width grows when the next free code needs another bit: at 512 with 9-bit
                // codes, the size becomes 10, and it never exceeds 12.
                if ((available & mask) == 0 && available < 4096) {
                    size++;
                    mask = (1 << size) - 1;
                }
            }
            old = in;
            while (top > 0 && n < pixels.length) {
                pixels[n++] = stack[--top];
            }
        }
        return n;
    }

    public void close() {
        try {
            mFile.close();
        } catch (IOException e) {
            // nothing left to do
        }
    }

    private int read() throws IOException {
        return mFile.readUnsignedByte();
    }

    private int readShort() throws IOException {
        // Little-endian: bytes 0x40, 0x01 give 320.
        return read() | (read() << 8);
    }

    private int[] readTable(int colours) throws IOException {
        byte[] rgb = new byte[colours * 3];
        mFile.readFully(rgb);
        int[] table = new int[colours];
        for (int i = 0; i < colours; i++) {
            // Every entry is opaque, because transparency is handled by skipping the transparent
            // index while drawing.
            table[i] = 0xff000000 | (rgb[i * 3] & 0xff) << 16 | (rgb[i * 3 + 1] & 0xff) << 8
                    | (rgb[i * 3 + 2] & 0xff);
        }
        return table;
    }

    private void skipBlocks() throws IOException {
        for (int n = read(); n > 0; n = read()) {
            mFile.seek(mFile.getFilePointer() + n);
        }
    }
}
