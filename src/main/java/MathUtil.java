/*
 * Integer helpers that wrap a value into a range and read or test bit sets packed 32 flags per
 * int; readSolidTiles uses them to fill solidTiles from the config stream.
 */
import java.io.DataInputStream;
import java.io.IOException;

public final class MathUtil {
    // Bit i set means map tile i blocks walking. Read from /res/cfg, tested by Camera.
    static int[] solidTiles;

    /**
     * Wraps value into 0 to count - 1, negative values too. Example: -1 of 4 gives 3.
     */
    public static int wrap(int value, int count) {
        // Java's % keeps the sign of value, so adding count and taking % again brings negatives
        // into range. A count of 0 throws ArithmeticException.
        return (value % count + count) % count;
    }

    /**
     * Wraps value into min to max - 1. Example: 6 in 4 to 6 gives 4.
     */
    public static int wrap(int value, int min, int max) {
        return min + MathUtil.wrap(value - min, max - min);
    }

    /**
     * Reads count flags packed as bits into whole ints, bit i in int i / 32.
     */
    public static int[] readBits(DataInputStream dataInputStream, int count) throws IOException {
        // + binds before >>, so this is (count + 31) / 32 rounded up: 40 flags take 2 ints, and 0
        // flags take none and read nothing.
        int[] bits = new int[count + 31 >> 5];
        for (int index = 0; index < bits.length; index++) {
            bits[index] = dataInputStream.readInt();
        }
        return bits;
    }

    public static boolean testBit(int[] bits, int index) {
        // Index 37 reads int 1, bit 5. The >>> shift keeps bit 31 from bringing in the sign.
        return (bits[index >> 5] >>> (index & 31) & 1) != 0;
    }

    /**
     * The /res/cfg block after the Window definitions: a tile count, then the solid-tile bits.
     */
    public static void readSolidTiles(DataInputStream dataInputStream) throws IOException {
        solidTiles = MathUtil.readBits(dataInputStream, dataInputStream.readUnsignedByte());
    }
}
