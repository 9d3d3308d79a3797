/*
 * Loads an image resource from a file with the suffix ".rsp", dropping any extension in the
 * requested name. The first eight bytes must hold the expected constant followed by the payload
 * length, both read as little-endian ints. The payload is read in after a 16-byte gap. Every
 * eighth byte from offset 16 is then transformed, the first 16 bytes are overwritten with the
 * fixed header table, and the platform builds the Image from the result. A missing resource or a
 * wrong constant gives null.
 */
import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;

import javax.microedition.lcdui.Image;

public final class ImageLoader {

    private final int magic = 808594993;
    private InputStream stream;
    private int dataLength;
    private byte[] buffer;
    private int bufferPos = 0;
    private byte[] pngHeader = new byte[]{
        (byte) 0x89, 0x50, 0x4E, 0x47, 0x0D, 0x0A,
        0x1A, 0x0A, 0x00, 0x00, 0x00, 0x0D,
        0x49, 0x48, 0x44, 0x52
    };

    public ImageLoader() {
    }

    private int readInt() {
        // Assembles four bytes, lowest first, into an int. The + 0x100 & 0xFF turns each signed
        // byte into 0..255.
        return (buffer[bufferPos++] + 0x100 & 0xFF)
                + ((buffer[bufferPos++] + 0x100 & 0xFF) << 8) + ((buffer[bufferPos++] + 0x100 & 0xFF) << 16)
                + ((buffer[bufferPos++] + 0x100 & 0xFF) << 24);
    }

    public void reset() {
        bufferPos = 0;
        buffer = null;
        dataLength = 0;
    }

    public Image loadImage(String name) {
        int dotIndex = name.indexOf(".");
        if (dotIndex > -1) {
            name = name.substring(0, dotIndex);
        }
        try {
            stream = getClass().getResourceAsStream(name + ".rsp");
            if (stream == null) {
                return null;
            }
            buffer = new byte[8];
            stream.read(buffer, 0, 8);
            bufferPos = 0;
            if (readInt() != magic) {
                stream.close();
                return null;
            }
            // The 16 extra bytes leave room at the front of the buffer for the header table
            // written below.
            dataLength = 16 + readInt();
            buffer = null;
            buffer = new byte[dataLength];
            new DataInputStream(stream).readFully(buffer, 16, dataLength - 16);
            bufferPos = 0;
            stream.close();
        } catch (IOException e) {
            System.out.println("Resource() error:" + e);
        }
        // Transforms only the bytes at offsets 16, 24, 32, … of the payload. The other bytes are
        // used as read.
        for (int i = 16; i < dataLength; i += 8) {
            buffer[i] = (byte) ~(buffer[i] - 170);
        }

        for (int i = 0; i < 16; i++) {
            buffer[i] = pngHeader[i];
        }

        return Image.createImage(buffer, 0, dataLength);
    }
}
