/*
 * Turns an encoded string back into readable text by XORing its characters with a keystream
 * produced by AES-128 style encryption rounds. On the first call, decryptString has isSample32048
 * build the shared cipherTables array: the s-box, four round tables, the 44-word expanded key and
 * four seed words. build then stores a stack frame index in the last slot. Each decryption mixes
 * the class and method name found at that frame into the seed words, so the result depends on
 * where the call is made from. With the same caller, running the routine twice gives back the
 * input, because XOR undoes itself.
 */
package com.dorbefen.locationmanager.location;

public class SingleLocationResult$TSLocation$1 {
    // [0] s-box, [1..4] round tables, [5] expanded key, [6] seed words, [7] caller frame index
    private static Object[] cipherTables;

    /**
     * Decrypts an obfuscated string with a keystream derived from the calling class and method.
     */
    static final String decryptString(String s) {
        // The tables are built on the first call and every later call reuses the same array, so
        // the slot order read below must match the order written in isSample32048.
        if (cipherTables == null) {
            isSample32048();
        }
        StackTraceElement[] stackTrace = Thread.currentThread().getStackTrace();
        // Slot 7 holds the frame index chosen by build. The class name plus method name at that
        // frame is hashed to one int, which is XORed into all four seed words to form the first
        // block.
        int callerHash = (stackTrace[((Integer) cipherTables[7]).intValue()].getClassName()
                + stackTrace[((Integer) cipherTables[7]).intValue()].getMethodName()).hashCode();
        int[] seedWords = (int[]) cipherTables[6];
        int state0 = callerHash ^ seedWords[0];
        int state1 = callerHash ^ seedWords[1];
        int state2 = callerHash ^ seedWords[2];
        int state3 = callerHash ^ seedWords[3];
        int[] roundKeys = (int[]) cipherTables[5];
        int[] table0 = (int[]) cipherTables[1];
        int[] table1 = (int[]) cipherTables[2];
        int[] table2 = (int[]) cipherTables[3];
        int[] table3 = (int[]) cipherTables[4];
        byte[] sbox = (byte[]) cipherTables[0];
        // A null input throws here, since this line is outside every try block; an empty input
        // skips the loop and returns an empty string.
        char[] chars = s.toCharArray();
        // The outer loop runs a single pass, and the catch blocks end it instead of rethrowing.
        outer: for (int pass = 0; pass == 0; pass = 1) {
            int length;
            int index;
            Exception error;
            try {
                length = chars.length;
                index = 0;
            } catch (Exception caught) {
                error = caught;
                continue;
            }
            while (true) {
                int step;
                try {
                    if (index >= length) {
                        break outer;
                    }
                    // Every 8 characters the state is run through the block cipher to refresh the keystream
                    if (index % 8 == 0) {
                        // Initial key addition with round key words 0 to 3. The input block is the
                        // current state, so each block's output becomes the next block's input.
                        int s0 = state0 ^ roundKeys[0];
                        int s1 = state1 ^ roundKeys[1];
                        int s2 = state2 ^ roundKeys[2];
                        int s3 = roundKeys[3] ^ state3;
                        int round;
                        // Each pass does two full rounds, because round grows by 4 inside the body
                        // and again in the header. Passes start at 4, 12, 20 and 28, so eight
                        // rounds run and round ends at 36.
                        for (round = 4; round < 36; round += 4) {
                            // Each output word takes its low byte from its own column and its
                            // higher bytes from the next three columns. One table lookup per byte
                            // then covers substitution, row shifting and column mixing together.
                            int t0 = table0[s0 & 0xff] ^ table1[s1 >> 8 & 0xff] ^ table2[s2 >> 16 & 0xff] ^ table3[s3 >>> 24]
                                    ^ roundKeys[round];
                            int t1 = table0[s1 & 0xff] ^ table1[s2 >> 8 & 0xff] ^ table2[s3 >> 16 & 0xff] ^ table3[s0 >>> 24]
                                    ^ roundKeys[round + 1];
                            int t2 = table0[s2 & 0xff] ^ table1[s3 >> 8 & 0xff] ^ table2[s0 >> 16 & 0xff] ^ table3[s1 >>> 24]
                                    ^ roundKeys[round + 2];
                            int t3 = table0[s3 & 0xff] ^ table1[s0 >> 8 & 0xff] ^ table2[s1 >> 16 & 0xff] ^ table3[s2 >>> 24]
                                    ^ roundKeys[round + 3];
                            round += 4;
                            s0 = table0[t0 & 0xff] ^ table1[t1 >> 8 & 0xff] ^ table2[t2 >> 16 & 0xff] ^ table3[t3 >>> 24]
                                    ^ roundKeys[round];
                            int mixed = table0[t1 & 0xff] ^ table1[t2 >> 8 & 0xff] ^ table2[t3 >> 16 & 0xff] ^ table3[t0 >>> 24];
                            s1 = roundKeys[round + 1] ^ mixed;
                            s2 = table0[t2 & 0xff] ^ table1[t3 >> 8 & 0xff] ^ table2[t0 >> 16 & 0xff] ^ table3[t1 >>> 24]
                                    ^ roundKeys[round + 2];
                            s3 = table0[t3 & 0xff] ^ table1[t0 >> 8 & 0xff] ^ table2[t1 >> 16 & 0xff] ^ table3[t2 >>> 24]
                                    ^ roundKeys[round + 3];
                        }
                        // The ninth full round uses round key words 36 to 39, which leaves words
                        // 40 to 43 for the last round.
                        int t0 = table0[s0 & 0xff] ^ table1[s1 >> 8 & 0xff] ^ table2[s2 >> 16 & 0xff] ^ table3[s3 >>> 24]
                                ^ roundKeys[round];
                        int t1 = table0[s1 & 0xff] ^ table1[s2 >> 8 & 0xff] ^ table2[s3 >> 16 & 0xff] ^ table3[s0 >>> 24]
                                ^ roundKeys[round + 1];
                        int t2 = table0[s2 & 0xff] ^ table1[s3 >> 8 & 0xff] ^ table2[s0 >> 16 & 0xff] ^ table3[s1 >>> 24]
                                ^ roundKeys[round + 2];
                        int t3 = table0[s3 & 0xff] ^ table1[s0 >> 8 & 0xff] ^ table2[s1 >> 16 & 0xff] ^ table3[s2 >>> 24]
                                ^ roundKeys[round + 3];
                        int lastRound = round + 4;
                        // The last round uses the plain s-box with no mixing. The & 0xff masks
                        // stop sign extension of the bytes, and the top byte needs none because
                        // shifting by 24 pushes the extended bits out.
                        int word0 = sbox[t0 & 0xff] & 0xff ^ (sbox[t1 >> 8 & 0xff] & 0xff) << 8
                                ^ (sbox[t2 >> 16 & 0xff] & 0xff) << 16 ^ sbox[t3 >>> 24] << 24;
                        // The block output replaces the state, so the next 8 characters use the
                        // encryption of this output.
                        state0 = roundKeys[lastRound + 0] ^ word0;
                        int word1 = sbox[t1 & 0xff] & 0xff ^ (sbox[t2 >> 8 & 0xff] & 0xff) << 8
                                ^ (sbox[t3 >> 16 & 0xff] & 0xff) << 16 ^ sbox[t0 >>> 24] << 24;
                        state1 = roundKeys[lastRound + 1] ^ word1;
                        int word2 = sbox[t2 & 0xff] & 0xff ^ (sbox[t3 >> 8 & 0xff] & 0xff) << 8
                                ^ (sbox[t0 >> 16 & 0xff] & 0xff) << 16 ^ sbox[t1 >>> 24] << 24;
                        state2 = roundKeys[lastRound + 2] ^ word2;
                        int word3 = sbox[t3 & 0xff] & 0xff ^ (sbox[t0 >> 8 & 0xff] & 0xff) << 8
                                ^ (sbox[t1 >> 16 & 0xff] & 0xff) << 16 ^ sbox[t2 >>> 24] << 24;
                        state3 = roundKeys[lastRound + 3] ^ word3;
                    }
                    // step 0 tells the inner loop to XOR the current character. It is then set to
                    // 3, so a caught exception goes straight to advancing the index.
                    step = 0;
                } catch (Exception caught) {
                    error = caught;
                    break;
                }
                while (true) {
                    Exception stepError;
                    if (step == 0) {
                        step = 3;
                        try {
                            // Each 128-bit block covers 8 characters at 16 bits each: even
                            // positions take the high half of a state word and odd positions the
                            // low half, which the char cast keeps. With state0 = 0x12345678,
                            // characters 0 and 1 are XORed with 0x1234 and 0x5678.
                            switch (index % 8) {
                                case 0:
                                    chars[index] = (char) (state0 >> 16 ^ chars[index]);
                                    break;
                                case 1:
                                    chars[index] ^= state0;
                                    break;
                                case 2:
                                    chars[index] = (char) (state1 >> 16 ^ chars[index]);
                                    break;
                                case 3:
                                    chars[index] ^= state1;
                                    break;
                                case 4:
                                    chars[index] = (char) (state2 >> 16 ^ chars[index]);
                                    break;
                                case 5:
                                    chars[index] ^= state2;
                                    break;
                                case 6:
                                    chars[index] = (char) (state3 >> 16 ^ chars[index]);
                                    break;
                                case 7:
                                    chars[index] ^= state3;
                                    break;
                                default:
                                    break;
                            }
                        } catch (Exception caught) {
                            stepError = caught;
                            continue;
                        }
                    }
                    try {
                        // Moving the index ends this character; the outer while loop then checks
                        // the length and refreshes the state whenever the new index is a multiple
                        // of 8.
                        step = index + 1;
                        index = step;
                        break;
                    } catch (Exception caught) {
                        stepError = caught;
                    }
                }
            }
        }
        return new String(chars);
    }

    // Finds the stack depth of the expected frame and stores it for decryptString
    private static final void build() {
        // attempt becomes 2 when scanning the stack throws, and the next iteration then falls back
        // to frame index 3.
        int attempt = 0;
        while (true) {
            if (attempt != 0) {
                cipherTables[7] = 3;
                return;
            }
            try {
                StackTraceElement[] stackTrace = Thread.currentThread().getStackTrace();
                int length = stackTrace.length;
                // Frame 0 is skipped. For each later frame, the class name plus method name is
                // hashed and compared with a fixed value, and the first match becomes the stored
                // index.
                for (int frame = 1; frame < length; frame++) {
                    StringBuilder builder = new StringBuilder();
                    int retry = 0;
                    appendFailed: {
                        StringBuilder appended;
                        try {
                            while (true) {
                                if (retry != 0) {
                                    // If appending the names throws, the index falls back to 4 and
                                    // the scan moves on to the next frame, so a later match can
                                    // still replace it.
                                    cipherTables[7] = 4;
                                    break appendFailed;
                                }
                                try {
                                    appended = builder.append(stackTrace[frame].getClassName())
                                            .append(stackTrace[frame].getMethodName());
                                    break;
                                } catch (Exception e) {
                                    retry = 2;
                                }
                            }
                        } catch (Throwable e) {
                            // A Throwable that is not an Exception is rethrown unless the text
                            // built so far already matches the hash.
                            if (builder.toString().hashCode() != 1979450407) {
                                throw e;
                            }
                            cipherTables[7] = frame;
                            return;
                        }
                        if (appended.toString().hashCode() == 1979450407) {
                            cipherTables[7] = frame;
                            return;
                        }
                        continue;
                    }
                    if (builder.toString().hashCode() == 1979450407) {
                        cipherTables[7] = frame;
                        return;
                    }
                }
            } catch (Exception e) {
                attempt = 2;
                continue;
            }
            return;
        }
    }

    // Substitutes each byte of the word through the s-box
    private static final int getExtras(byte[] sbox, int word) {
        int fallbackStage = 0;
        int result = sbox[14] << 16;
        int stage = 0;
        while (stage == 0) {
            stage = 3;
            int low = word & 0xff;
            try {
                // Each byte is looked up in the s-box on its own and put back in the same
                // position. The lower three bytes are masked so sign extension cannot spill
                // upward, and shifting by 24 drops the extension from the top byte. With the s-box
                // built below, the word 0x00000001 becomes 0x6363637C.
                int lower = sbox[low] & 0xff | (sbox[word >> 8 & 0xff] & 0xff) << 8 | (sbox[word >> 16 & 0xff] & 0xff) << 16;
                result = sbox[word >> 24 & 0xff] << 24 | lower;
                return result;
            } catch (Exception e) {}
        }
        while (fallbackStage == 0) {
            fallbackStage = 2;
            int low = word & 0x7f;
            try {
                return sbox[low] >> 8;
            } catch (Exception e) {}
        }
        return result;
    }

    // Rotates the value right by the given distance
    private static final int getId(int value, int distance) {
        int mixed = distance + value >> 24;
        // Java keeps only the low five bits of a shift distance, so shifting left by -distance
        // equals shifting left by 32 - distance. With distance 8, 0x11223344 becomes 0x44112233.
        return value >>> distance | value << -distance;
    }

    // Builds the s-box, round tables and expanded key used by decryptString
    private static final void isSample32048() {
        int[] powers = new int[256];
        byte[] sbox = new byte[256];
        int[] table0 = new int[256];
        int[] table1 = new int[256];
        int[] table2 = new int[256];
        int[] table3 = new int[256];
        int[] rcon = new int[30];
        int value = 1;
        for (int index = 0; index < 256; index++) {
            powers[index] = value;
            // value ^ (value << 1) is value times 3 in GF(2^8). The 283 (0x11B) term is XORed in
            // only when bit 7 was set, which brings the result back below 256. The sequence starts
            // 1, 3, 5, 15, and powers[255] wraps back to 1.
            value ^= value << 1 ^ (value >>> 7) * 283;
        }
        // Zero has no multiplicative inverse, so its entry is set directly to 99, the affine
        // constant alone.
        sbox[0] = 99;
        int stage = 0;
        while (true) {
            if (stage == 0) {
                stage = 2;
                try {
                    for (int index = 0; index < 255; index++) {
                        // The inverse of 3^index is 3^(255 - index), read from the power table;
                        // for index 0, both powers[0] and powers[255] are 1.
                        int inverse = powers[255 - index];
                        int doubled = inverse | inverse << 8;
                        // Copying the byte into bits 8 to 15 lets plain right shifts act as 8-bit
                        // rotations, and the byte cast keeps the low 8 bits. For inverse 1: 0x0101
                        // ^ 0x10 ^ 0x08 ^ 0x04 ^ 0x02 ^ 0x63 has low byte 0x7C, so sbox[1] is 124.
                        sbox[powers[index]] = (byte) (doubled ^ (doubled >> 4 ^ doubled >> 5 ^ doubled >> 6 ^ doubled >> 7) ^ 0x63);
                    }
                    for (int index = 0; index < 256; index++) {
                        int substituted = sbox[index] & 0xff;
                        int times2 = substituted << 1 ^ (substituted >>> 7) * 283;
                        // For the substituted byte s, this packs 2s into the low byte, s into
                        // bytes 1 and 2, and 3s into the top byte, giving one column of the mixing
                        // step. The & ~0 leaves the value unchanged.
                        int column = (substituted << 8 ^ ((substituted ^ times2) << 24 ^ substituted << 16) ^ times2) & ~0;
                        table0[index] = column;
                        // The other tables hold the same column rotated left by 8, 16 and 24 bits,
                        // since an unsigned shift by -n moves by 32 - n. decryptString uses one
                        // table per byte position.
                        table1[index] = column << 8 | column >>> -8;
                        table2[index] = column << 16 | column >>> -16;
                        table3[index] = column >>> -24 | column << 24;
                    }
                    int roundConstant = 1;
                    for (int index = 0; index < 30; index++) {
                        rcon[index] = roundConstant;
                        // Doubling with reduction gives 1, 2, 4 up to 128; then 128 doubles to
                        // 0x100, and XOR with 0x11B gives 27. Key expansion reads only the first
                        // ten entries.
                        roundConstant = (roundConstant >>> 7) * 283 ^ roundConstant << 1;
                    }
                } catch (Exception e) {
                    continue;
                }
            }
            byte[] keyBytes = new byte[16];
            int keyStage = 0;
            while (true) {
                if (keyStage == 0) {
                    keyStage++;
                    try {
                        // Sixteen fixed key bytes are written in two halves, and every path that
                        // reaches the expansion below has filled bytes 8 to 15.
                        keyBytes[0] = -120;
                        keyBytes[1] = -74;
                        keyBytes[2] = -9;
                        keyBytes[3] = 115;
                        keyBytes[4] = 33;
                        keyBytes[5] = 40;
                        keyBytes[6] = 71;
                        keyBytes[7] = 88;
                    } catch (Exception e) {
                        continue;
                    } catch (Throwable e) {
                        keyBytes[8] = -73;
                        keyBytes[9] = 10;
                        keyBytes[10] = 82;
                        keyBytes[11] = -52;
                        keyBytes[12] = 85;
                        keyBytes[13] = -119;
                        keyBytes[14] = -72;
                        keyBytes[15] = 97;
                        throw e;
                    }
                    keyBytes[8] = -73;
                    keyBytes[9] = 10;
                    keyBytes[10] = 82;
                    keyBytes[11] = -52;
                    keyBytes[12] = 85;
                    keyBytes[13] = -119;
                    keyBytes[14] = -72;
                    keyBytes[15] = 97;
                } else {
                    keyBytes[8] = -73;
                    keyBytes[9] = 10;
                    keyBytes[10] = 82;
                    keyBytes[11] = -52;
                    keyBytes[12] = 85;
                    keyBytes[13] = -119;
                    keyBytes[14] = -72;
                    keyBytes[15] = 97;
                }
                int[] roundKeys = new int[44];
                int expandStage = 0;
                expand: while (expandStage == 0) {
                    expandStage += 3;
                    int wordIndex = 0;
                    int byteIndex = 0;
                    loadWords: while (true) {
                        int step = 0;
                        while (true) {
                            if (step == 0) {
                                step += 3;
                                if (byteIndex < 16) {
                                    int target = (wordIndex >> 2) * 4 + wordIndex & 3;
                                    try {
                                        // Key bytes are packed little-endian, four per word, into
                                        // round key words 0 to 3. The top byte needs no mask
                                        // because the shift by 24 drops its sign extension.
                                        roundKeys[target] = keyBytes[byteIndex] & 0xff | (keyBytes[byteIndex + 1] & 0xff) << 8
                                                | (keyBytes[byteIndex + 2] & 0xff) << 16 | keyBytes[byteIndex + 3] << 24;
                                        byteIndex += 4;
                                        wordIndex++;
                                        break;
                                    } catch (Exception e) {
                                        continue;
                                    }
                                }
                            }
                            int position = 4;
                            // Each new word is the previous word XORed with the word four places
                            // back. Every fourth word is first rotated by one byte, passed through
                            // the s-box and XORed with a round constant. Positions 4 to 43
                            // complete eleven four-word round keys.
                            while (position < 44) {
                                int previous = (position - 1 >> 2) * 4 + (position - 1 & 3);
                                try {
                                    int word = roundKeys[previous];
                                    if (position % 4 == 0) {
                                        // Position 4 reads rcon[0] = 1 and position 40 reads
                                        // rcon[9]; rotating right by 8 turns byte order 0,1,2,3
                                        // into 1,2,3,0.
                                        word = getExtras(sbox, getId(word, 8)) ^ rcon[position / 4 - 1];
                                    }
                                    roundKeys[(position >> 2) * 4 + (position & 3)] = word ^ roundKeys[(position - 4 >> 2) * 4 + (position - 4 & 3)];
                                    position++;
                                } catch (Exception e) {
                                    continue expand;
                                }
                            }
                            break loadWords;
                        }
                    }
                    break;
                }
                // Fixed words that decryptString XORs with the caller hash to form the first
                // block.
                int[] seedWords = {1465162475, 1527554233, 549155041, 1138037128};
                Object[] tables = new Object[8];
                tables[0] = sbox;
                tables[1] = table0;
                tables[2] = table1;
                tables[3] = table2;
                tables[4] = table3;
                tables[5] = roundKeys;
                tables[6] = seedWords;
                // The array is assigned before build runs, because build writes the frame index
                // into slot 7 of this same array.
                cipherTables = tables;
                build();
                return;
            }
        }
    }
}
