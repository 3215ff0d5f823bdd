/*
 * Turns an encoded string back into plain text by XORing its chars with a keystream from a
 * table-driven AES-128 block cipher whose output is fed back as its next input block. decode
 * builds the shared state array on its first call through initTables, which fills the S-box, four
 * column tables, the 44-word round-key schedule, a four-word start block and a stack-frame index,
 * then lets findCallerIndex adjust that index. The start block is mixed with the hash of one stack
 * frame's class and method name, so the output depends on which code sits at that frame. Because
 * the transform is a plain XOR, applying it twice returns the input.
 */
package com.dorbefen.locationmanager.http;

public class HttpResponse$HttpService
{
    /**
     * Slots: 0 S-box, 1 to 4 column tables, 5 round keys, 6 start block, 7 boxed stack-frame
     * index; null until the first decode call.
     */
    private static Object[] state;

    static final String decode(String encoded) {
        if (state == null) {
            initTables();
        }
        // The keystream is seeded with the calling class and method
        final StackTraceElement[] stackTrace = Thread.currentThread().getStackTrace();
        final int callerIndex = (Integer) state[7];
        // Class name and method name are joined before hashing, so the same text decoded under
        // another class or method yields a different keystream.
        final int hashCode = (stackTrace[callerIndex].getClassName() + stackTrace[callerIndex].getMethodName()).hashCode();
        final int[] iv = (int[]) state[6];
        int s0 = hashCode ^ iv[0];
        int s1 = hashCode ^ iv[1];
        int s2 = hashCode ^ iv[2];
        int s3 = hashCode ^ iv[3];
        final int[] roundKeys = (int[]) state[5];
        final int[] t0 = (int[]) state[1];
        final int[] t1 = (int[]) state[2];
        final int[] t2 = (int[]) state[3];
        final int[] t3 = (int[]) state[4];
        final byte[] sbox = (byte[]) state[0];
        final char[] charArray = encoded.toCharArray();
        // Empty input skips the loop and returns an empty string.
        for (int pos = 0; pos < charArray.length; pos++) {
            // The new block overwrites s0 to s3, so each block is the encryption of the one
            // before, and the seeded block itself is never used as keystream.
            if (pos % 8 == 0) {
                // Encrypt the current block to get the next eight keystream chars
                int a0 = s0 ^ roundKeys[0];
                int a1 = s1 ^ roundKeys[1];
                int a2 = s2 ^ roundKeys[2];
                int a3 = roundKeys[3] ^ s3;
                int round;
                // Each pass does two full rounds, with keys at round and round+4; passes start at
                // 4, 12, 20 and 28, so eight rounds run and round ends at 36.
                for (round = 4; round < 36; round += 4) {
                    final int b0 = t0[a0 & 0xFF] ^ t1[a1 >> 8 & 0xFF] ^ t2[a2 >> 16 & 0xFF] ^ t3[a3 >>> 24] ^ roundKeys[round];
                    final int b1 = t0[a1 & 0xFF] ^ t1[a2 >> 8 & 0xFF] ^ t2[a3 >> 16 & 0xFF] ^ t3[a0 >>> 24] ^ roundKeys[round + 1];
                    final int b2 = t0[a2 & 0xFF] ^ t1[a3 >> 8 & 0xFF] ^ t2[a0 >> 16 & 0xFF] ^ t3[a1 >>> 24] ^ roundKeys[round + 2];
                    final int b3 = t0[a3 & 0xFF] ^ t1[a0 >> 8 & 0xFF] ^ t2[a1 >> 16 & 0xFF] ^ t3[a2 >>> 24] ^ roundKeys[round + 3];
                    round += 4;
                    a0 = t0[b0 & 0xFF] ^ t1[b1 >> 8 & 0xFF] ^ t2[b2 >> 16 & 0xFF] ^ t3[b3 >>> 24] ^ roundKeys[round];
                    a1 = roundKeys[round + 1] ^ (t0[b1 & 0xFF] ^ t1[b2 >> 8 & 0xFF] ^ t2[b3 >> 16 & 0xFF] ^ t3[b0 >>> 24]);
                    a2 = t0[b2 & 0xFF] ^ t1[b3 >> 8 & 0xFF] ^ t2[b0 >> 16 & 0xFF] ^ t3[b1 >>> 24] ^ roundKeys[round + 2];
                    a3 = t0[b3 & 0xFF] ^ t1[b0 >> 8 & 0xFF] ^ t2[b1 >> 16 & 0xFF] ^ t3[b2 >>> 24] ^ roundKeys[round + 3];
                }
                // Ninth round uses keys 36 to 39; the tenth, below, applies only the S-box without
                // column mixing and uses keys 40 to 43.
                final int n33 = t0[a0 & 0xFF] ^ t1[a1 >> 8 & 0xFF] ^ t2[a2 >> 16 & 0xFF] ^ t3[a3 >>> 24] ^ roundKeys[round];
                final int n34 = t0[a1 & 0xFF] ^ t1[a2 >> 8 & 0xFF] ^ t2[a3 >> 16 & 0xFF] ^ t3[a0 >>> 24] ^ roundKeys[round + 1];
                final int n35 = t0[a2 & 0xFF] ^ t1[a3 >> 8 & 0xFF] ^ t2[a0 >> 16 & 0xFF] ^ t3[a1 >>> 24] ^ roundKeys[round + 2];
                final int n36 = t0[a3 & 0xFF] ^ t1[a0 >> 8 & 0xFF] ^ t2[a1 >> 16 & 0xFF] ^ t3[a2 >>> 24] ^ roundKeys[round + 3];
                final int n37 = round + 4;
                // The top byte is left unmasked, but shifting it by 24 drops its sign-extended
                // bits.
                final int n38 = sbox[n33 & 0xFF] & 0xFF ^ (sbox[n34 >> 8 & 0xFF] & 0xFF) << 8 ^ (sbox[n35 >> 16 & 0xFF] & 0xFF) << 16 ^ sbox[n36 >>> 24] << 24;
                s0 = roundKeys[n37 + 0] ^ n38;
                final int n39 = sbox[n34 & 0xFF] & 0xFF ^ (sbox[n35 >> 8 & 0xFF] & 0xFF) << 8 ^ (sbox[n36 >> 16 & 0xFF] & 0xFF) << 16 ^ sbox[n33 >>> 24] << 24;
                s1 = roundKeys[n37 + 1] ^ n39;
                final int n40 = sbox[n35 & 0xFF] & 0xFF ^ (sbox[n36 >> 8 & 0xFF] & 0xFF) << 8 ^ (sbox[n33 >> 16 & 0xFF] & 0xFF) << 16 ^ sbox[n34 >>> 24] << 24;
                s2 = roundKeys[n37 + 2] ^ n40;
                final int n41 = sbox[n36 & 0xFF] & 0xFF ^ (sbox[n33 >> 8 & 0xFF] & 0xFF) << 8 ^ (sbox[n34 >> 16 & 0xFF] & 0xFF) << 16 ^ sbox[n35 >>> 24] << 24;
                s3 = roundKeys[n37 + 3] ^ n41;
            }
            // Even positions take the high 16 bits of a word and odd ones the low 16; for the odd
            // cases the compound ^= narrows the int back to char, keeping bits 0 to 15.
            switch (pos % 8) {
                case 0: {
                    charArray[pos] = (char) (s0 >> 16 ^ charArray[pos]);
                    break;
                }
                case 1: {
                    charArray[pos] ^= s0;
                    break;
                }
                case 2: {
                    charArray[pos] = (char) (s1 >> 16 ^ charArray[pos]);
                    break;
                }
                case 3: {
                    charArray[pos] ^= s1;
                    break;
                }
                case 4: {
                    charArray[pos] = (char) (s2 >> 16 ^ charArray[pos]);
                    break;
                }
                case 5: {
                    charArray[pos] ^= s2;
                    break;
                }
                case 6: {
                    charArray[pos] = (char) (s3 >> 16 ^ charArray[pos]);
                    break;
                }
                case 7: {
                    charArray[pos] ^= s3;
                    break;
                }
                default: {
                    break;
                }
            }
        }
        return new String(charArray);
    }

    /**
     * Walks the current stack from index 1 and stores in state[7] the first frame whose class name
     * plus method name has the fixed hash; with no match the value already in state[7] stays. It
     * writes into state, so state must be assigned first.
     */
    private static final void findCallerIndex() {
        try {
            final StackTraceElement[] stackTrace = Thread.currentThread().getStackTrace();
            final int length = stackTrace.length;
            for (int i = 1; i < length; i++) {
                final StringBuilder sb = new StringBuilder();
                try {
                    sb.append(stackTrace[i].getClassName()).append(stackTrace[i].getMethodName());
                }
                catch (final Exception ex) {
                    // A failure reading one frame sets 4, but the loop continues, so a later match
                    // still overrides it.
                    state[7] = 4;
                }
                if (sb.toString().hashCode() == 1316226500) {
                    state[7] = i;
                    return;
                }
            }
        }
        catch (final Exception ex2) {
            // A failure outside the per-frame handling, such as getStackTrace throwing, falls back
            // to 3.
            state[7] = 3;
        }
    }

    private static final void initTables() {
        final int[] powers = new int[256];
        final byte[] sbox = new byte[256];
        final int[] t0 = new int[256];
        final int[] t1 = new int[256];
        final int[] t2 = new int[256];
        final int[] t3 = new int[256];
        final int[] rcon = new int[30];
        int n = 1;
        // powers[i] is 3 to the power i in GF(2^8) with reduction polynomial 283 (0x11B): n ^= 2n
        // yields 3n, giving 1, 3, 5, 15.
        for (int i = 0; i < 256; ++i) {
            powers[i] = n;
            n ^= n << 1 ^ (n >>> 7) * 283;
        }
        sbox[0] = 99;
        // The powers repeat every 255 steps, so the inverse of powers[i] is powers[255 - i]; for i
        // = 0 that is powers[255] = 1. Zero has no inverse, so its entry is set before the loop.
        for (int i = 0; i < 255; ++i) {
            final int inverse = powers[255 - i];
            // Copying the byte into bits 8 to 15 makes the right shifts by 4 to 7 act as left
            // rotations of the low byte by 4 to 1, which the byte cast then keeps.
            final int spread = inverse | inverse << 8;
            sbox[powers[i]] = (byte) (spread ^ (spread >> 4 ^ spread >> 5 ^ spread >> 6 ^ spread >> 7) ^ 0x63);
        }
        for (int i = 0; i < 256; ++i) {
            final int s = sbox[i] & 0xFF;
            final int doubled = s << 1 ^ (s >>> 7) * 283;
            // The low byte holds 2s, the next two bytes hold s, the top byte holds 3s: the
            // column-mixing coefficients for one input byte.
            final int column = (s << 8 ^ ((s ^ doubled) << 24 ^ s << 16) ^ doubled) & ~0;
            t0[i] = column;
            // Java takes shift counts mod 32, so >>> -8 is >>> 24 and t1 is t0 rotated left by 8;
            // t2 and t3 are rotated by 16 and 24.
            t1[i] = column << 8 | column >>> -8;
            t2[i] = column << 16 | column >>> -16;
            t3[i] = column >>> -24 | column << 24;
        }
        int r = 1;
        // Doubling with reduction gives 1, 2, 4, up to 128, then 27; only entries 0 to 9 are read
        // below.
        for (int j = 0; j < 30; ++j) {
            rcon[j] = r;
            r = (r >>> 7) * 283 ^ r << 1;
        }
        // AES-128 key (placeholder)
        final byte[] key = {
                0, 0, 0, 0, 0, 0, 0, 0,
                0, 0, 0, 0, 0, 0, 0, 0
        };
        final int[] roundKeys = new int[44];
        int word = 0;
        // Bytes are packed little-endian, key[l] into the low byte; the index expression gives 0
        // to 3 for word 0 to 3.
        for (int l = 0; l < 16; l += 4) {
            final int index = (word >> 2) * 4 + word & 0x3;
            roundKeys[index] = key[l] & 0xFF | (key[l + 1] & 0xFF) << 8 | (key[l + 2] & 0xFF) << 16 | key[l + 3] << 24;
            ++word;
        }
        // Each fourth word takes the rotated, substituted previous word XORed with a round
        // constant, and every word then XORs the word four places back. The form (k >> 2) * 4 + (k
        // & 3) equals k, e.g. k = 5 gives 4 + 1.
        for (int k = 4; k < 44; ++k) {
            final int previous = (k - 1 >> 2) * 4 + (k - 1 & 0x3);
            int temp = roundKeys[previous];
            if (k % 4 == 0) {
                // With little-endian packing, rotating right by 8 moves the low byte to the top,
                // which is the key schedule's byte rotation.
                temp = substituteWord(sbox, rotateRight(temp, 8)) ^ rcon[k / 4 - 1];
            }
            roundKeys[(k >> 2) * 4 + (k & 0x3)] = temp ^ roundKeys[(k - 4 >> 2) * 4 + (k - 4 & 0x3)];
        }
        final int[] iv = {0, 0, 0, 0};
        final Object[] tables = new Object[8];
        tables[0] = sbox;
        tables[1] = t0;
        tables[2] = t1;
        tables[3] = t2;
        tables[4] = t3;
        tables[5] = roundKeys;
        tables[6] = iv;
        // Default frame index, kept when findCallerIndex finds no matching frame.
        tables[7] = 3;
        // state is assigned before findCallerIndex runs, since that method writes state[7].
        state = tables;
        findCallerIndex();
    }

    /**
     * Shift counts are taken mod 32, so value << -shift is value << (32 - shift); shift 8 moves
     * the low byte into bits 24 to 31.
     */
    private static final int rotateRight(final int value, final int shift) {
        int mixed = shift + value >> 24;
        return value >>> shift | value << -shift;
    }

    /**
     * Returns the word with each of its four bytes passed through the S-box; every index is masked
     * to 0 to 255, inside the 256-entry table.
     */
    private static final int substituteWord(final byte[] sbox, final int word) {
        int fallback = sbox[14] << 16;
        try {
            final int low = sbox[word & 0xFF] & 0xFF | (sbox[word >> 8 & 0xFF] & 0xFF) << 8 | (sbox[word >> 16 & 0xFF] & 0xFF) << 16;
            fallback = sbox[word >> 24 & 0xFF] << 24 | low;
            return fallback;
        }
        catch (final Exception ex) {}
        try {
            return sbox[word & 0x7F] >> 8;
        }
        catch (final Exception ex) {}
        return fallback;
    }
}
