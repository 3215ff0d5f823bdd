/*
 * Recovers text at run time by XOR-ing its chars with an AES-128 keystream whose first block comes
 * from the hash of one stack frame's class and method name. The first decryptString call has
 * initCipherState build the S-box, the T-tables and the expanded round keys. That call then has
 * findCallerIndex choose the stack frame index, and everything is kept in the shared cipherState
 * array. Later calls reuse that array, so a ciphertext only comes out right when the chosen frame
 * shows the same class and method names it was made with.
 */
package com.dorbefen.locationmanager.scheduler;

public class ScheduleJobService$TSScheduleManager {

    /**
     * Shared state, filled once: [0] S-box, [1]-[4] Te0-Te3, [5] the 44 round-key words, [6] four
     * seed words, [7] an Integer stack frame index. It stays null until the first decryptString
     * call.
     */
    private static Object[] cipherState;

    // Decrypts a string, keyed by the class and method name of a stack frame
    // whose index is stored in cipherState[7].
    static final String decryptString(String str) {
        if (cipherState == null) {
            initCipherState();
        }
        // The frame is looked up at the stored depth on every call, so the key follows whichever
        // method sits at that depth now.
        StackTraceElement[] stackTrace = Thread.currentThread().getStackTrace();
        int hash = (stackTrace[((Integer) cipherState[7]).intValue()].getClassName()
                + stackTrace[((Integer) cipherState[7]).intValue()].getMethodName()).hashCode();
        int[] seed = (int[]) cipherState[6];
        // The first 128-bit block is the name hash XORed with each of the four seed words. Each
        // later block is the encryption of the one before it, so the keystream chains as in output
        // feedback mode.
        int key0 = hash ^ seed[0];
        int key1 = hash ^ seed[1];
        int key2 = hash ^ seed[2];
        int key3 = hash ^ seed[3];
        int[] expanded = (int[]) cipherState[5];
        int[] Te0 = (int[]) cipherState[1];
        int[] Te1 = (int[]) cipherState[2];
        int[] Te2 = (int[]) cipherState[3];
        int[] Te3 = (int[]) cipherState[4];
        byte[] sBox = (byte[]) cipherState[0];
        char[] chars = str.toCharArray();
        // Runs the body once. Any exception is swallowed, and the chars handled up to that point
        // are returned as they are.
        for (int i = 0; i == 0; i = 1) {
            try {
                int length = chars.length;
                for (int pos = 0; pos < length; pos++) {
                    // Every 8 chars the key block is run through one more AES encryption.
                    if (pos % 8 == 0) {
                        // Initial round-key addition with words 0-3.
                        int state0 = key0 ^ expanded[0];
                        int state1 = key1 ^ expanded[1];
                        int state2 = key2 ^ expanded[2];
                        int state3 = expanded[3] ^ key3;
                        int index;
                        // Each pass does two full rounds and moves index on by 8 (4 in the body
                        // and 4 in the header). Passes start at 4, 12, 20 and 28, which gives
                        // eight rounds and leaves index at 36.
                        for (index = 4; index < 36; index += 4) {
                            // Lower bytes are taken with >> and & 255. The top byte uses >>> 24
                            // instead, so negative words need no mask.
                            int t0 = Te0[state0 & 255] ^ Te1[(state1 >> 8) & 255] ^ Te2[(state2 >> 16) & 255] ^ Te3[state3 >>> 24] ^ expanded[index];
                            int t1 = Te0[state1 & 255] ^ Te1[(state2 >> 8) & 255] ^ Te2[(state3 >> 16) & 255] ^ Te3[state0 >>> 24] ^ expanded[index + 1];
                            int t2 = Te0[state2 & 255] ^ Te1[(state3 >> 8) & 255] ^ Te2[(state0 >> 16) & 255] ^ Te3[state1 >>> 24] ^ expanded[index + 2];
                            int t3 = Te0[state3 & 255] ^ Te1[(state0 >> 8) & 255] ^ Te2[(state1 >> 16) & 255] ^ Te3[state2 >>> 24] ^ expanded[index + 3];
                            index += 4;
                            state0 = Te0[t0 & 255] ^ Te1[(t1 >> 8) & 255] ^ Te2[(t2 >> 16) & 255] ^ Te3[t3 >>> 24] ^ expanded[index];
                            int mixed = Te0[t1 & 255] ^ Te1[(t2 >> 8) & 255] ^ Te2[(t3 >> 16) & 255] ^ Te3[t0 >>> 24];
                            state1 = expanded[index + 1] ^ mixed;
                            state2 = Te0[t2 & 255] ^ Te1[(t3 >> 8) & 255] ^ Te2[(t0 >> 16) & 255] ^ Te3[t1 >>> 24] ^ expanded[index + 2];
                            state3 = Te0[t3 & 255] ^ Te1[(t0 >> 8) & 255] ^ Te2[(t1 >> 16) & 255] ^ Te3[t2 >>> 24] ^ expanded[index + 3];
                        }
                        // Ninth round, using words 36-39.
                        int t0 = Te0[state0 & 255] ^ Te1[(state1 >> 8) & 255] ^ Te2[(state2 >> 16) & 255] ^ Te3[state3 >>> 24] ^ expanded[index];
                        int t1 = Te0[state1 & 255] ^ Te1[(state2 >> 8) & 255] ^ Te2[(state3 >> 16) & 255] ^ Te3[state0 >>> 24] ^ expanded[index + 1];
                        int t2 = Te0[state2 & 255] ^ Te1[(state3 >> 8) & 255] ^ Te2[(state0 >> 16) & 255] ^ Te3[state1 >>> 24] ^ expanded[index + 2];
                        int t3 = Te0[state3 & 255] ^ Te1[(state0 >> 8) & 255] ^ Te2[(state1 >> 16) & 255] ^ Te3[state2 >>> 24] ^ expanded[index + 3];
                        // The final round has no column mixing, so it uses the bare S-box and
                        // words 40-43. That makes ten rounds in all, as AES-128 needs.
                        int last = index + 4;
                        // The top byte is shifted without & 255 because << 24 pushes the
                        // sign-extended bits out of the int.
                        int word0 = (sBox[t0 & 255] & 255) ^ (sBox[(t1 >> 8) & 255] & 255) << 8
                                ^ (sBox[(t2 >> 16) & 255] & 255) << 16 ^ sBox[t3 >>> 24] << 24;
                        key0 = expanded[last + 0] ^ word0;
                        int word1 = (sBox[t1 & 255] & 255) ^ (sBox[(t2 >> 8) & 255] & 255) << 8
                                ^ (sBox[(t3 >> 16) & 255] & 255) << 16 ^ sBox[t0 >>> 24] << 24;
                        key1 = expanded[last + 1] ^ word1;
                        int word2 = (sBox[t2 & 255] & 255) ^ (sBox[(t3 >> 8) & 255] & 255) << 8
                                ^ (sBox[(t0 >> 16) & 255] & 255) << 16 ^ sBox[t1 >>> 24] << 24;
                        key2 = expanded[last + 2] ^ word2;
                        int word3 = (sBox[t3 & 255] & 255) ^ (sBox[(t0 >> 8) & 255] & 255) << 8
                                ^ (sBox[(t1 >> 16) & 255] & 255) << 16 ^ sBox[t2 >>> 24] << 24;
                        key3 = expanded[last + 3] ^ word3;
                    }
                    i = 0;
                    while (i == 0) {
                        // Each key word covers two chars. An even position takes bits 16-31 and
                        // the odd position after it takes bits 0-15, and the char cast cuts both
                        // to 16 bits. For pos 9, the block made at pos 8 is already in place, so
                        // case 1 XORs in the low half of its key0.
                        switch (pos % 8) {
                            case 0:
                                // XOR undoes itself, so the same pass both encodes and decodes a
                                // string.
                                chars[pos] = (char) (key0 >> 16 ^ chars[pos]);
                                break;
                            case 1:
                                chars[pos] ^= key0;
                                break;
                            case 2:
                                chars[pos] = (char) (key1 >> 16 ^ chars[pos]);
                                break;
                            case 3:
                                chars[pos] ^= key1;
                                break;
                            case 4:
                                chars[pos] = (char) (key2 >> 16 ^ chars[pos]);
                                break;
                            case 5:
                                chars[pos] ^= key2;
                                break;
                            case 6:
                                chars[pos] = (char) (key3 >> 16 ^ chars[pos]);
                                break;
                            case 7:
                                chars[pos] ^= key3;
                                break;
                            default:
                                break;
                        }
                        // Setting i to 3 ends the while, so the switch runs once per char.
                        i = 3;
                    }
                }
                break;
            } catch (Exception e) {
            }
        }
        return new String(chars);
    }

    // Stores in cipherState[7] the index of the stack frame whose class and method name hash matches.
    private static final void findCallerIndex() {
        // Set to 2 when reading the stack throws. The next pass then stores index 3 and returns.
        int failed = 0;
        while (true) {
            if (failed != 0) {
                cipherState[7] = 3;
                return;
            }
            try {
                StackTraceElement[] stackTrace = Thread.currentThread().getStackTrace();
                int length = stackTrace.length;
                // Starts at 1 and returns at the first frame whose class name plus method name has
                // the fixed hash. If no frame matches, cipherState[7] keeps the 3 that
                // initCipherState stored.
                for (int index = 1; index < length; index++) {
                    StringBuilder sb = new StringBuilder();
                    int appendFailed = 0;
                    appending: {
                        StringBuilder appended;
                        try {
                            while (true) {
                                // If an append threw, index 4 is stored, and the hash test after
                                // the block still runs on whatever the builder holds.
                                if (appendFailed != 0) {
                                    cipherState[7] = 4;
                                    break appending;
                                }
                                try {
                                    appended = sb.append(stackTrace[index].getClassName())
                                            .append(stackTrace[index].getMethodName());
                                    break;
                                } catch (Exception e) {
                                    appendFailed = 2;
                                }
                            }
                        } catch (Throwable t) {
                            // A Throwable that is not an Exception still counts as a match when
                            // the builder's contents have the fixed hash. Otherwise it is
                            // rethrown.
                            if (sb.toString().hashCode() != 966948766) {
                                throw t;
                            }
                            cipherState[7] = index;
                            return;
                        }
                        if (appended.toString().hashCode() == 966948766) {
                            cipherState[7] = index;
                            return;
                        }
                        continue;
                    }
                    if (sb.toString().hashCode() == 966948766) {
                        cipherState[7] = index;
                        return;
                    }
                }
            } catch (Exception e) {
                failed = 2;
                continue;
            }
            return;
        }
    }

    private static final int rotateRight(int n, int i) {
        int shifted = i + n >> 24;
        // Rotates n right by i bits. Java keeps only five bits of a shift count, so n << -i shifts
        // left by 32 - i. For example, rotateRight(0x11223344, 8) gives 0x44112233.
        return n >>> i | n << -i;
    }

    private static final int subWord(byte[] sBox, int n) {
        int fallbackTried = 0;
        int result = sBox[14] << 16;
        int attempted = 0;
        while (attempted == 0) {
            attempted = 3;
            int low = n & 0xff;
            try {
                // Passes each of the four bytes of n through the S-box and packs them back in the
                // same places, as AES SubWord does. The top byte needs no mask because << 24 drops
                // its sign bits.
                int lowBytes = sBox[low] & 0xff | (sBox[n >> 8 & 0xff] & 0xff) << 8 | (sBox[n >> 16 & 0xff] & 0xff) << 16;
                result = sBox[n >> 24 & 0xff] << 24 | lowBytes;
                return result;
            } catch (Exception e) {
            }
        }
        while (fallbackTried == 0) {
            fallbackTried = 2;
            int masked = n & 0x7f;
            try {
                return sBox[masked] >> 8;
            } catch (Exception e) {
            }
        }
        return result;
    }

    // Builds the AES S-box and T-tables, expands the key and stores everything in cipherState.
    private static final void initCipherState() {
        // powers[n] holds 3 to the power n in GF(2^8), reduced by the AES polynomial 283 (0x11B).
        int[] powers = new int[256];
        byte[] sBox = new byte[256];
        int[] te0 = new int[256];
        int[] te1 = new int[256];
        int[] te2 = new int[256];
        int[] te3 = new int[256];
        int[] rcon = new int[30];
        int value = 1;
        for (int n = 0; n < 256; n++) {
            powers[n] = value;
            // value ^ xtime(value) multiplies by 3. Here value << 1 doubles, and (value >>> 7) *
            // 283 reduces the result when bit 7 was set. Starting from 1, this gives 1, 3, 5, 15,
            // 17 and so on.
            value ^= value << 1 ^ (value >>> 7) * 283;
        }
        // Zero has no inverse, so its entry is set directly to the affine constant 0x63.
        sBox[0] = 99;
        int tablesBuilt = 0;
        while (true) {
            if (tablesBuilt == 0) {
                tablesBuilt = 2;
                try {
                    for (int n = 0; n < 255; n++) {
                        // 3 has order 255, so the inverse of 3^n is 3^(255-n).
                        int inverse = powers[255 - n];
                        // Copying the byte into bits 8-15 means each right shift by 8-k leaves a
                        // left rotation by k in the low byte. The byte cast keeps those 8 bits,
                        // which gives the AES affine map.
                        int spread = inverse | inverse << 8;
                        sBox[powers[n]] = (byte) (spread ^ (spread >> 4 ^ spread >> 5 ^ spread >> 6 ^ spread >> 7) ^ 0x63);
                    }
                    for (int n = 0; n < 256; n++) {
                        int s = sBox[n] & 0xff;
                        // Doubles s in GF(2^8). XOR with 283 clears bit 8 when the doubling
                        // overflows.
                        int doubled = s << 1 ^ (s >>> 7) * 283;
                        // Packs the column (2s, s, s, 3s) with the low byte first. te1-te3 are its
                        // left rotations by 8, 16 and 24 bits, and the >>> -k parts rely on the
                        // five-bit shift mask.
                        int column = (s << 8 ^ ((s ^ doubled) << 24 ^ s << 16) ^ doubled) & ~0;
                        te0[n] = column;
                        te1[n] = column << 8 | column >>> -8;
                        te2[n] = column << 16 | column >>> -16;
                        te3[n] = column >>> -24 | column << 24;
                    }
                    int round = 1;
                    // Round constants 1, 2, 4 and so on, doubling in GF(2^8). The key schedule
                    // reads entries 0-9.
                    for (int n = 0; n < 30; n++) {
                        rcon[n] = round;
                        round = (round >>> 7) * 283 ^ round << 1;
                    }
                } catch (Exception e) {
                    continue;
                }
            }
            // 128-bit key
            byte[] key = new byte[16];
            int keyFilled = 0;
            while (true) {
                if (keyFilled == 0) {
                    keyFilled++;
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
                    } catch (Throwable t) {
                        key[8] = 0;
                        key[9] = 0;
                        key[10] = 0;
                        key[11] = 0;
                        key[12] = 0;
                        key[13] = 0;
                        key[14] = 0;
                        key[15] = 0;
                        throw t;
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
                int[] roundKeys = new int[44];
                int expandDone = 0;
                expansion: while (expandDone == 0) {
                    expandDone += 3;
                    int word = 0;
                    int offset = 0;
                    loading: while (true) {
                        int step = 0;
                        while (true) {
                            if (step == 0) {
                                step += 3;
                                if (offset < 16) {
                                    // By precedence this is ((word >> 2) * 4 + word) & 3, which
                                    // equals word for the four words loaded here.
                                    int slot = (word >> 2) * 4 + word & 3;
                                    try {
                                        // Packs four key bytes with the low byte first, the same
                                        // byte order the T-tables use.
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
                            // AES-128 key schedule: word n is word n-4 XOR word n-1. Every fourth
                            // word is first rotated, passed through the S-box and XORed with
                            // rcon[n/4 - 1], so for n = 4 the constant is rcon[0] = 1. The index
                            // form (n >> 2) * 4 + (n & 3) is just n.
                            int n = 4;
                            while (n < 44) {
                                int previous = (n - 1 >> 2) * 4 + (n - 1 & 3);
                                try {
                                    int temp = roundKeys[previous];
                                    if (n % 4 == 0) {
                                        // With low-byte-first packing, a right rotation by 8 moves
                                        // each byte one place toward the front, as RotWord does.
                                        temp = subWord(sBox, rotateRight(temp, 8)) ^ rcon[n / 4 - 1];
                                    }
                                    roundKeys[(n >> 2) * 4 + (n & 3)] = temp ^ roundKeys[(n - 4 >> 2) * 4 + (n - 4 & 3)];
                                    n++;
                                } catch (Exception e) {
                                    continue expansion;
                                }
                            }
                            break loading;
                        }
                    }
                    break;
                }
                int[] seed = {0, 0, 0, 0};
                Object[] state = new Object[8];
                state[0] = sBox;
                state[1] = te0;
                state[2] = te1;
                state[3] = te2;
                state[4] = te3;
                state[5] = roundKeys;
                state[6] = seed;
                state[7] = 3;
                // Assigned before findCallerIndex runs, because that method writes into
                // cipherState[7].
                cipherState = state;
                findCallerIndex();
                return;
            }
        }
    }
}
