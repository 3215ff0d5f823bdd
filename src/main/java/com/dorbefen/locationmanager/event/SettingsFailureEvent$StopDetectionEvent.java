package com.dorbefen.locationmanager.event;

/**
 * Decodes strings with an AES-style keystream seeded from the class and method
 * name of a stack frame. The frame is found by the hash of its class and method
 * name, so the names of toMap, getParams16609 and toJson must stay as they are.
 */
public class SettingsFailureEvent$StopDetectionEvent {
    // {sbox, table0, table1, table2, table3, roundKeys, seed, frameIndex}
    private static Object[] sParams;

    private static final int rotateRight(int i, int i2) {
        int i3 = (i2 + i) >> 24;
        return (i >>> i2) | (i << (-i2));
    }

    // Runs each byte of the word through the S-box.
    private static final int substituteWord(byte[] sbox, int i) {
        int fallback = sbox[14] << 16;
        try {
            int low = (sbox[i & 255] & 255) | ((sbox[(i >> 8) & 255] & 255) << 8)
                    | ((sbox[(i >> 16) & 255] & 255) << 16);
            // The top byte needs no mask because its sign-extended bits are shifted out.
            return (sbox[(i >> 24) & 255] << 24) | low;
        } catch (Exception e) {
        }
        try {
            return sbox[i & 127] >> 8;
        } catch (Exception e) {
        }
        return fallback;
    }

    private static final void getParams16609() {
        int[] powers = new int[256];
        byte[] sbox = new byte[256];
        int[] table0 = new int[256];
        int[] table1 = new int[256];
        int[] table2 = new int[256];
        int[] table3 = new int[256];
        int[] rcon = new int[30];
        int value = 1;
        for (int i = 0; i < 256; i++) {
            powers[i] = value;
            // Each step multiplies value by 3 in GF(2^8): value<<1 doubles it, XOR with value adds
            // it back, and (value>>>7)*283 reduces by 0x11B whenever bit 7 was set, so powers runs
            // 1, 3, 5, 15, ...
            value ^= (value << 1) ^ ((value >>> 7) * 283);
        }
        // Zero has no inverse and never appears in powers, so its entry is set directly.
        sbox[0] = (byte) 99;
        for (int i = 0; i < 255; i++) {
            // Since 3^255 is 1, powers[255 - i] is the inverse of powers[i]; the byte is doubled
            // into 16 bits so the right shifts act as 8-bit rotations, and the cast keeps the low
            // byte.
            int inverse = powers[255 - i];
            int x = inverse | (inverse << 8);
            sbox[powers[i]] = (byte) (((((x ^ (x >> 4)) ^ (x >> 5)) ^ (x >> 6)) ^ (x >> 7)) ^ 99);
        }
        for (int i = 0; i < 256; i++) {
            int s = sbox[i] & 255;
            int doubled = (s << 1) ^ ((s >>> 7) * 283);
            // From low byte to high the word holds 2s, s, s, 3s, since s ^ doubled is 3s.
            int word = (s << 8) ^ (((s ^ doubled) << 24) ^ (s << 16)) ^ doubled;
            table0[i] = word;
            // Java uses only the low 5 bits of a shift count, so >>> -8 is >>> 24; table1..table3
            // are table0 rotated left by 8, 16 and 24 bits.
            table1[i] = (word << 8) | (word >>> -8);
            table2[i] = (word << 16) | (word >>> -16);
            table3[i] = (word << 24) | (word >>> -24);
        }
        int round = 1;
        for (int i = 0; i < 30; i++) {
            rcon[i] = round;
            // The round constant doubles in GF(2^8): 1, 2, 4, ..., 128, then 256 ^ 283 = 27.
            round = ((round >>> 7) * 283) ^ (round << 1);
        }
        // Placeholder key
        byte[] key = new byte[16];
        int[] roundKeys = new int[44];
        for (int i = 0, offset = 0; offset < 16; i++, offset += 4) {
            // Bytes are packed little-endian, and (i >> 2) * 4 + (i & 3) equals i, so words 0..3
            // are read straight from the key.
            roundKeys[(i >> 2) * 4 + (i & 3)] = (key[offset] & 255) | ((key[offset + 1] & 255) << 8)
                    | ((key[offset + 2] & 255) << 16) | (key[offset + 3] << 24);
        }
        for (int i = 4; i < 44; i++) {
            int word = roundKeys[((i - 1) >> 2) * 4 + ((i - 1) & 3)];
            if (i % 4 == 0) {
                // Only every fourth word is rotated, substituted and mixed with rcon; rotating
                // right 8 bits moves byte 1 into byte 0 of the little-endian word.
                word = substituteWord(sbox, rotateRight(word, 8)) ^ rcon[(i / 4) - 1];
            }
            roundKeys[(i >> 2) * 4 + (i & 3)] = word ^ roundKeys[((i - 4) >> 2) * 4 + ((i - 4) & 3)];
        }
        sParams = new Object[]{
                sbox,
                table0,
                table1,
                table2,
                table3,
                roundKeys,
                // Placeholder seed
                new int[]{0, 0, 0, 0},
                null};
        toJson();
    }

    // Stores the index of the stack frame whose class and method name hash to the expected value.
    private static final void toJson() {
        try {
            StackTraceElement[] stackTrace = Thread.currentThread().getStackTrace();
            int length = stackTrace.length;
            for (int i = 1; i < length; i++) {
                StringBuilder stringBuilder = new StringBuilder();
                try {
                    stringBuilder.append(stackTrace[i].getClassName()).append(stackTrace[i].getMethodName());
                } catch (Exception e) {
                    sParams[7] = 4;
                }
                if (stringBuilder.toString().hashCode() == 482732714) {
                    sParams[7] = i;
                    return;
                }
            }
        } catch (Exception e) {
            sParams[7] = 3;
        }
    }

    static final String toMap(String str) {
        if (sParams == null) {
            getParams16609();
        }
        StackTraceElement[] stackTrace = Thread.currentThread().getStackTrace();
        // The state is seeded from a frame's class and method name, so renaming or moving that
        // method changes every output.
        int hashCode = (stackTrace[((Integer) sParams[7]).intValue()].getClassName()
                + stackTrace[((Integer) sParams[7]).intValue()].getMethodName()).hashCode();
        int[] seed = (int[]) sParams[6];
        int s0 = hashCode ^ seed[0];
        int s1 = hashCode ^ seed[1];
        int s2 = hashCode ^ seed[2];
        int s3 = hashCode ^ seed[3];
        int[] roundKeys = (int[]) sParams[5];
        int[] t0 = (int[]) sParams[1];
        int[] t1 = (int[]) sParams[2];
        int[] t2 = (int[]) sParams[3];
        int[] t3 = (int[]) sParams[4];
        byte[] sbox = (byte[]) sParams[0];
        // An empty string computes no block and returns empty.
        char[] toCharArray = str.toCharArray();
        for (int n = 0; n < toCharArray.length; n++) {
            // Every 8 chars the state is encrypted again to give the next keystream block.
            if (n % 8 == 0) {
                int a = s0 ^ roundKeys[0];
                int b = s1 ^ roundKeys[1];
                int c = s2 ^ roundKeys[2];
                int d = roundKeys[3] ^ s3;
                int r;
                // r takes 4, 12, 20, 28 and each pass does two rounds, giving 8; the next four
                // lines make the 9th with keys 36..39, and the S-box round uses 40..43.
                for (r = 4; r < 36; r += 4) {
                    int e = t0[a & 255] ^ t1[(b >> 8) & 255] ^ t2[(c >> 16) & 255] ^ t3[d >>> 24] ^ roundKeys[r];
                    int f = t0[b & 255] ^ t1[(c >> 8) & 255] ^ t2[(d >> 16) & 255] ^ t3[a >>> 24] ^ roundKeys[r + 1];
                    int g = t0[c & 255] ^ t1[(d >> 8) & 255] ^ t2[(a >> 16) & 255] ^ t3[b >>> 24] ^ roundKeys[r + 2];
                    int h = t0[d & 255] ^ t1[(a >> 8) & 255] ^ t2[(b >> 16) & 255] ^ t3[c >>> 24] ^ roundKeys[r + 3];
                    r += 4;
                    a = t0[e & 255] ^ t1[(f >> 8) & 255] ^ t2[(g >> 16) & 255] ^ t3[h >>> 24] ^ roundKeys[r];
                    b = t0[f & 255] ^ t1[(g >> 8) & 255] ^ t2[(h >> 16) & 255] ^ t3[e >>> 24] ^ roundKeys[r + 1];
                    c = t0[g & 255] ^ t1[(h >> 8) & 255] ^ t2[(e >> 16) & 255] ^ t3[f >>> 24] ^ roundKeys[r + 2];
                    d = t0[h & 255] ^ t1[(e >> 8) & 255] ^ t2[(f >> 16) & 255] ^ t3[g >>> 24] ^ roundKeys[r + 3];
                }
                int e = t0[a & 255] ^ t1[(b >> 8) & 255] ^ t2[(c >> 16) & 255] ^ t3[d >>> 24] ^ roundKeys[r];
                int f = t0[b & 255] ^ t1[(c >> 8) & 255] ^ t2[(d >> 16) & 255] ^ t3[a >>> 24] ^ roundKeys[r + 1];
                int g = t0[c & 255] ^ t1[(d >> 8) & 255] ^ t2[(a >> 16) & 255] ^ t3[b >>> 24] ^ roundKeys[r + 2];
                int h = t0[d & 255] ^ t1[(a >> 8) & 255] ^ t2[(b >> 16) & 255] ^ t3[c >>> 24] ^ roundKeys[r + 3];
                int last = r + 4;
                s0 = roundKeys[last] ^ ((sbox[e & 255] & 255) ^ ((sbox[(f >> 8) & 255] & 255) << 8)
                        ^ ((sbox[(g >> 16) & 255] & 255) << 16) ^ (sbox[h >>> 24] << 24));
                s1 = roundKeys[last + 1] ^ ((sbox[f & 255] & 255) ^ ((sbox[(g >> 8) & 255] & 255) << 8)
                        ^ ((sbox[(h >> 16) & 255] & 255) << 16) ^ (sbox[e >>> 24] << 24));
                s2 = roundKeys[last + 2] ^ ((sbox[g & 255] & 255) ^ ((sbox[(h >> 8) & 255] & 255) << 8)
                        ^ ((sbox[(e >> 16) & 255] & 255) << 16) ^ (sbox[f >>> 24] << 24));
                s3 = roundKeys[last + 3] ^ ((sbox[h & 255] & 255) ^ ((sbox[(e >> 8) & 255] & 255) << 8)
                        ^ ((sbox[(f >> 16) & 255] & 255) << 16) ^ (sbox[g >>> 24] << 24));
            }
            // Each state word gives two chars: its high 16 bits, then its low 16 bits, since the
            // char cast keeps only 16 bits. XOR undoes itself, so the same call encodes and
            // decodes.
            switch (n % 8) {
                case 0:
                    toCharArray[n] = (char) ((s0 >> 16) ^ toCharArray[n]);
                    break;
                case 1:
                    toCharArray[n] ^= s0;
                    break;
                case 2:
                    toCharArray[n] = (char) ((s1 >> 16) ^ toCharArray[n]);
                    break;
                case 3:
                    toCharArray[n] ^= s1;
                    break;
                case 4:
                    toCharArray[n] = (char) ((s2 >> 16) ^ toCharArray[n]);
                    break;
                case 5:
                    toCharArray[n] ^= s2;
                    break;
                case 6:
                    toCharArray[n] = (char) ((s3 >> 16) ^ toCharArray[n]);
                    break;
                case 7:
                    toCharArray[n] ^= s3;
                    break;
                default:
                    break;
            }
        }
        return new String(toCharArray);
    }
}
