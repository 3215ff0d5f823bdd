/*
 * Decodes a string by XORing its characters with a key stream from repeated AES-128 encryption,
 * where the first block is the hash of one stack frame's class and method names. The first call to
 * unlock runs getJson4670, which builds the S-box, four round tables and 44 round-key words into
 * the shared tables array and then calls destroy to record in slot 7 which stack depth to hash.
 * unlock encrypts the block once per eight characters and XORs alternate 16-bit halves of the
 * block words into the text. Since the text is only XORed, one call from the same caller both
 * encodes and decodes.
 */
package com.dorbefen.locationmanager.data;

/**
 * Decodes string constants. The key stream is seeded from the class and method name of a stack frame,
 * so the names of this class, its non-private methods and their callers must stay as they are.
 */
public class LocationModel$LocationModel {
    /**
     * Index 0 is the S-box, 1 to 4 the round tables, 5 the round keys, 6 the seed words and 7 the
     * boxed depth; it is null until the first unlock call fills it, and later calls reuse it.
     */
    private static Object[] tables;

    private static final int subWord(byte[] sbox, int word) {
        int fallbackStage = 0;
        int result = sbox[14] << 16;
        int stage = 0;
        while (stage == 0) {
            stage = 3;
            int low = word & 0xff;
            try {
                // Looks up each byte of word in the S-box and keeps its position; byte 1 of the
                // result is the S-box value of byte 1 of word.
                int lower = sbox[low] & 0xff | (sbox[word >> 8 & 0xff] & 0xff) << 8 | (sbox[word >> 16 & 0xff] & 0xff) << 16;
                result = sbox[word >> 24 & 0xff] << 24 | lower;
                return result;
            } catch (Exception e) {}
        }
        while (fallbackStage == 0) {
            fallbackStage = 2;
            int masked = word & 0x7f;
            try {
                return sbox[masked] >> 8;
            } catch (Exception e) {}
        }
        return result;
    }

    // Finds the stack depth of the frame whose class and method name hash to the expected value.
    private static final void destroy() {
        int retry = 0;
        while (true) {
            // retry is set only when the stack walk throws, and then the stored depth becomes 3.
            if (retry != 0) {
                tables[7] = 3;
                return;
            }
            try {
                StackTraceElement[] stackTrace = Thread.currentThread().getStackTrace();
                int length = stackTrace.length;
                // Walks frames from depth 1 and stops at the first whose class name plus method
                // name has the expected hash; with no match, tables[7] stays at the 3 set by
                // getJson4670, or at 4 after a failed append.
                for (int depth = 1; depth < length; depth++) {
                    StringBuilder builder = new StringBuilder();
                    int attempt = 0;
                    appendFailed: {
                        StringBuilder appended;
                        try {
                            while (true) {
                                if (attempt != 0) {
                                    // A failed append sets depth 4, but the partial name in
                                    // builder is still checked below.
                                    tables[7] = 4;
                                    break appendFailed;
                                }
                                try {
                                    appended = builder.append(stackTrace[depth].getClassName())
                                            .append(stackTrace[depth].getMethodName());
                                    break;
                                } catch (Exception e) {
                                    attempt = 2;
                                }
                            }
                        } catch (Throwable e) {
                            // Errors that are not Exceptions propagate unless the partial name
                            // already matches.
                            if (builder.toString().hashCode() != 1772315121) {
                                throw e;
                            }
                            tables[7] = depth;
                            return;
                        }
                        // The matching depth is what unlock later reads from tables[7].
                        if (appended.toString().hashCode() == 1772315121) {
                            tables[7] = depth;
                            return;
                        }
                        continue;
                    }
                    if (builder.toString().hashCode() == 1772315121) {
                        tables[7] = depth;
                        return;
                    }
                }
            } catch (Exception e) {
                retry = 2;
                continue;
            }
            return;
        }
    }

    private static final int rotateRight(int value, int shift) {
        int high = shift + value >> 24;
        // Right rotation: with shift 8, 0x44332211 becomes 0x11443322, moving each little-endian
        // byte down one position for the key schedule.
        return value >>> shift | value << -shift;
    }

    // Builds the S-box, the round tables and the expanded key.
    private static final void getJson4670() {
        int[] powers = new int[256];
        byte[] sbox = new byte[256];
        int[] table0 = new int[256];
        int[] table1 = new int[256];
        int[] table2 = new int[256];
        int[] table3 = new int[256];
        int[] rcon = new int[30];
        int value = 1;
        // value is multiplied by 3 in the byte field on each step, reduced with 283 when bit 8 is
        // set, so powers[n] is 3 to the n and powers[255 - n] is its inverse.
        for (int n = 0; n < 256; n++) {
            powers[n] = value;
            value ^= value << 1 ^ (value >>> 7) * 283;
        }
        // Zero has no inverse, so the loop below skips it and its entry is set directly.
        sbox[0] = 99;
        int stage = 0;
        while (true) {
            if (stage == 0) {
                stage = 2;
                try {
                    for (int n = 0; n < 255; n++) {
                        int inverse = powers[255 - n];
                        // Repeating the byte in bits 8 to 15 turns the right shifts by 4 to 7 into
                        // left rotations of the low byte for the affine step; the byte cast drops
                        // the upper bits.
                        int spread = inverse | inverse << 8;
                        sbox[powers[n]] = (byte) (spread ^ (spread >> 4 ^ spread >> 5 ^ spread >> 6 ^ spread >> 7) ^ 0x63);
                    }
                    // column holds the S-box byte times 2, 1, 1 and 3 from the low byte up; the
                    // other three tables are this word rotated left by 8, 16 and 24 bits.
                    for (int n = 0; n < 256; n++) {
                        int s = sbox[n] & 0xff;
                        int doubled = s << 1 ^ (s >>> 7) * 283;
                        int column = (s << 8 ^ ((s ^ doubled) << 24 ^ s << 16) ^ doubled) & ~0;
                        table0[n] = column;
                        table1[n] = column << 8 | column >>> -8;
                        table2[n] = column << 16 | column >>> -16;
                        table3[n] = column >>> -24 | column << 24;
                    }
                    int constant = 1;
                    // Successive doublings from 1: 1, 2, 4 up to 128, then 27 after the reduction.
                    for (int n = 0; n < 30; n++) {
                        rcon[n] = constant;
                        constant = (constant >>> 7) * 283 ^ constant << 1;
                    }
                } catch (Exception e) {
                    continue;
                }
            }
            byte[] key = new byte[16];
            int keyStage = 0;
            while (true) {
                if (keyStage == 0) {
                    keyStage++;
                    try {
                        key[0] = 0;
                        key[1] = 0;
                        key[2] = 0;
                        key[3] = 0;
                        key[4] = 0;
                        key[5] = 0;
                        key[6] = 0;
                        key[7] = 0;
                    } catch (Exception e) {
                        continue;
                    } catch (Throwable e) {
                        key[8] = 0;
                        key[9] = 0;
                        key[10] = 0;
                        key[11] = 0;
                        key[12] = 0;
                        key[13] = 0;
                        key[14] = 0;
                        key[15] = 0;
                        throw e;
                    }
                    key[8] = 0;
                    key[9] = 0;
                    key[10] = 0;
                    key[11] = 0;
                    key[12] = 0;
                    key[13] = 0;
                    key[14] = 0;
                    key[15] = 0;
                } else {
                    key[8] = 0;
                    key[9] = 0;
                    key[10] = 0;
                    key[11] = 0;
                    key[12] = 0;
                    key[13] = 0;
                    key[14] = 0;
                    key[15] = 0;
                }
                // Four key words plus four per round for ten rounds.
                int[] roundKeys = new int[44];
                int expandStage = 0;
                expand: while (expandStage == 0) {
                    expandStage += 3;
                    int word = 0;
                    int offset = 0;
                    load: while (true) {
                        int loadStage = 0;
                        while (true) {
                            if (loadStage == 0) {
                                loadStage += 3;
                                // The load loop runs once per key word, packing bytes
                                // little-endian, so bytes 01 02 03 04 become 0x04030201; at offset
                                // 16 it falls through to the expansion.
                                if (offset < 16) {
                                    int slot = (word >> 2) * 4 + word & 3;
                                    try {
                                        roundKeys[slot] = key[offset] & 0xff | (key[offset + 1] & 0xff) << 8
                                                | (key[offset + 2] & 0xff) << 16 | key[offset + 3] << 24;
                                        offset += 4;
                                        word++;
                                        break;
                                    } catch (Exception e) {
                                        continue;
                                    }
                                }
                            }
                            int n = 4;
                            while (n < 44) {
                                // The index formula reduces to n, so the words stay in order.
                                int previous = (n - 1 >> 2) * 4 + (n - 1 & 3);
                                try {
                                    int temp = roundKeys[previous];
                                    // At multiples of four the previous word is rotated one byte,
                                    // substituted through the S-box and XORed with rcon[n / 4 -
                                    // 1]; word 8, for instance, uses rcon[1] and word 4 of the key
                                    // schedule.
                                    if (n % 4 == 0) {
                                        temp = subWord(sbox, rotateRight(temp, 8)) ^ rcon[n / 4 - 1];
                                    }
                                    roundKeys[(n >> 2) * 4 + (n & 3)] = temp ^ roundKeys[(n - 4 >> 2) * 4 + (n - 4 & 3)];
                                    n++;
                                } catch (Exception e) {
                                    continue expand;
                                }
                            }
                            break load;
                        }
                    }
                    break;
                }
                // Stored in tables[6]; unlock XORs these with the caller hash to form the first
                // block.
                int[] seed = {0, 0, 0, 0};
                Object[] state = new Object[8];
                state[0] = sbox;
                state[1] = table0;
                state[2] = table1;
                state[3] = table2;
                state[4] = table3;
                state[5] = roundKeys;
                state[6] = seed;
                // Fallback depth, kept if destroy finds no match.
                state[7] = 3;
                // Must be assigned before destroy runs, since destroy writes into tables[7].
                tables = state;
                destroy();
                return;
            }
        }
    }

    static final String unlock(String encoded) {
        if (tables == null) {
            getJson4670();
        }
        StackTraceElement[] stackTrace = Thread.currentThread().getStackTrace();
        // The frame at the stored depth supplies the hash, so only calls from the expected method
        // at the expected depth yield the intended text.
        int hashCode = (stackTrace[((Integer) tables[7]).intValue()].getClassName()
                + stackTrace[((Integer) tables[7]).intValue()].getMethodName()).hashCode();
        int[] seed = (int[]) tables[6];
        // Each block word is the caller hash XORed with its own seed word.
        int block0 = hashCode ^ seed[0];
        int block1 = hashCode ^ seed[1];
        int block2 = hashCode ^ seed[2];
        int block3 = hashCode ^ seed[3];
        int[] roundKeys = (int[]) tables[5];
        int[] table0 = (int[]) tables[1];
        int[] table1 = (int[]) tables[2];
        int[] table2 = (int[]) tables[3];
        int[] table3 = (int[]) tables[4];
        byte[] sbox = (byte[]) tables[0];
        // Works on a new array from toCharArray and leaves encoded as it is.
        char[] chars = encoded.toCharArray();
        outer: for (int pass = 0; pass == 0; pass = 1) {
            int length;
            int index;
            try {
                length = chars.length;
                index = 0;
            } catch (Exception e) {
                continue;
            }
            while (true) {
                int step;
                try {
                    if (index >= length) {
                        break outer;
                    }
                    // Every eight characters the block is encrypted again to give the next key stream.
                    if (index % 8 == 0) {
                        // The first key addition uses round-key words 0 to 3.
                        int state0 = block0 ^ roundKeys[0];
                        int state1 = block1 ^ roundKeys[1];
                        int state2 = block2 ^ roundKeys[2];
                        int state3 = roundKeys[3] ^ block3;
                        int keyIndex;
                        // keyIndex grows by 4 in the body and by 4 in the update, so the passes at
                        // 4, 12, 20 and 28 do two rounds each, eight in all, with key words 4 to
                        // 35.
                        for (keyIndex = 4; keyIndex < 36; keyIndex += 4) {
                            // Taking byte k of state word (i + k) mod 4 carries out the byte
                            // shift, and the tables add the column mix, so one round costs sixteen
                            // lookups and four key XORs.
                            int next0 = table0[state0 & 0xff] ^ table1[state1 >> 8 & 0xff] ^ table2[state2 >> 16 & 0xff]
                                    ^ table3[state3 >>> 24] ^ roundKeys[keyIndex];
                            int next1 = table0[state1 & 0xff] ^ table1[state2 >> 8 & 0xff] ^ table2[state3 >> 16 & 0xff]
                                    ^ table3[state0 >>> 24] ^ roundKeys[keyIndex + 1];
                            int next2 = table0[state2 & 0xff] ^ table1[state3 >> 8 & 0xff] ^ table2[state0 >> 16 & 0xff]
                                    ^ table3[state1 >>> 24] ^ roundKeys[keyIndex + 2];
                            int next3 = table0[state3 & 0xff] ^ table1[state0 >> 8 & 0xff] ^ table2[state1 >> 16 & 0xff]
                                    ^ table3[state2 >>> 24] ^ roundKeys[keyIndex + 3];
                            keyIndex += 4;
                            state0 = table0[next0 & 0xff] ^ table1[next1 >> 8 & 0xff] ^ table2[next2 >> 16 & 0xff]
                                    ^ table3[next3 >>> 24] ^ roundKeys[keyIndex];
                            int mixed = table0[next1 & 0xff] ^ table1[next2 >> 8 & 0xff] ^ table2[next3 >> 16 & 0xff]
                                    ^ table3[next0 >>> 24];
                            state1 = roundKeys[keyIndex + 1] ^ mixed;
                            state2 = table0[next2 & 0xff] ^ table1[next3 >> 8 & 0xff] ^ table2[next0 >> 16 & 0xff]
                                    ^ table3[next1 >>> 24] ^ roundKeys[keyIndex + 2];
                            state3 = table0[next3 & 0xff] ^ table1[next0 >> 8 & 0xff] ^ table2[next1 >> 16 & 0xff]
                                    ^ table3[next2 >>> 24] ^ roundKeys[keyIndex + 3];
                        }
                        // Ninth round, with key words 36 to 39.
                        int next0 = table0[state0 & 0xff] ^ table1[state1 >> 8 & 0xff] ^ table2[state2 >> 16 & 0xff]
                                ^ table3[state3 >>> 24] ^ roundKeys[keyIndex];
                        int next1 = table0[state1 & 0xff] ^ table1[state2 >> 8 & 0xff] ^ table2[state3 >> 16 & 0xff]
                                ^ table3[state0 >>> 24] ^ roundKeys[keyIndex + 1];
                        int next2 = table0[state2 & 0xff] ^ table1[state3 >> 8 & 0xff] ^ table2[state0 >> 16 & 0xff]
                                ^ table3[state1 >>> 24] ^ roundKeys[keyIndex + 2];
                        int next3 = table0[state3 & 0xff] ^ table1[state0 >> 8 & 0xff] ^ table2[state1 >> 16 & 0xff]
                                ^ table3[state2 >>> 24] ^ roundKeys[keyIndex + 3];
                        // The final round at 40 uses only the S-box and key words 40 to 43.
                        int lastKey = keyIndex + 4;
                        int word0 = sbox[next0 & 0xff] & 0xff ^ (sbox[next1 >> 8 & 0xff] & 0xff) << 8
                                ^ (sbox[next2 >> 16 & 0xff] & 0xff) << 16 ^ sbox[next3 >>> 24] << 24;
                        // The new block both supplies the stream for these eight characters and
                        // feeds the next encryption.
                        block0 = roundKeys[lastKey + 0] ^ word0;
                        int word1 = sbox[next1 & 0xff] & 0xff ^ (sbox[next2 >> 8 & 0xff] & 0xff) << 8
                                ^ (sbox[next3 >> 16 & 0xff] & 0xff) << 16 ^ sbox[next0 >>> 24] << 24;
                        block1 = roundKeys[lastKey + 1] ^ word1;
                        int word2 = sbox[next2 & 0xff] & 0xff ^ (sbox[next3 >> 8 & 0xff] & 0xff) << 8
                                ^ (sbox[next0 >> 16 & 0xff] & 0xff) << 16 ^ sbox[next1 >>> 24] << 24;
                        block2 = roundKeys[lastKey + 2] ^ word2;
                        int word3 = sbox[next3 & 0xff] & 0xff ^ (sbox[next0 >> 8 & 0xff] & 0xff) << 8
                                ^ (sbox[next1 >> 16 & 0xff] & 0xff) << 16 ^ sbox[next2 >>> 24] << 24;
                        block3 = roundKeys[lastKey + 3] ^ word3;
                    }
                    step = 0;
                } catch (Exception e) {
                    break;
                }
                while (true) {
                    if (step == 0) {
                        step = 3;
                        try {
                            // Even indices use the high 16 bits of a block word and odd indices
                            // the low 16 bits; index 6 uses the high half of block3, and index 7
                            // the low half.
                            switch (index % 8) {
                                case 0:
                                    chars[index] = (char) (block0 >> 16 ^ chars[index]);
                                    break;
                                case 1:
                                    // Compound XOR on a char keeps only the low 16 bits of block0.
                                    chars[index] ^= block0;
                                    break;
                                case 2:
                                    chars[index] = (char) (block1 >> 16 ^ chars[index]);
                                    break;
                                case 3:
                                    chars[index] ^= block1;
                                    break;
                                case 4:
                                    chars[index] = (char) (block2 >> 16 ^ chars[index]);
                                    break;
                                case 5:
                                    chars[index] ^= block2;
                                    break;
                                case 6:
                                    chars[index] = (char) (block3 >> 16 ^ chars[index]);
                                    break;
                                case 7:
                                    chars[index] ^= block3;
                                    break;
                                default:
                                    break;
                            }
                        } catch (Exception e) {
                            continue;
                        }
                    }
                    try {
                        // Advances one character; the test against length stops the loop.
                        step = index + 1;
                        index = step;
                        break;
                    } catch (Exception e) {
                    }
                }
            }
        }
        return new String(chars);
    }
}
