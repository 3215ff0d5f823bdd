/*
 * Turns a string into one of the same length by XORing each 16-bit char with a keystream made by
 * encrypting a 128-bit block again and again with ten AES rounds over a 44-word key schedule. The
 * first call builds the S-box, four lookup tables and the round keys in init, and FindAlgu chooses
 * a stack-frame index; all of these stay in the static tables array and are shared by later calls.
 * Each call seeds its block from the hash of the class and method name found at that index in its
 * own call stack, so the output depends on where in the call chain decrypt runs. Because the
 * transform is a plain XOR, running it twice from the same frame gives back the input.
 */
package com.dorbefen.locationmanager.integrity;

/**
 * Decrypts strings with an AES keystream seeded by the class and method name of a stack frame.
 */
public class StringDecryptor {
    // sbox, te0-te3, round keys, seed words and the index of the seeding stack frame.
    private static Object[] tables;

    /**
     * Throws NullPointerException on a null input, from toCharArray.
     */
    final static String decrypt(String s) {
        if (tables == null) { init(); }

        // On the first call, FindAlgu measured the index two calls deeper, inside init, so here
        // the same number points two frames further out than the frame it matched.
        StackTraceElement[] ste = Thread.currentThread().getStackTrace();
        StringBuilder c = new StringBuilder();
        c.append(ste[((Integer)tables[7]).intValue()].getClassName())
                .append(ste[((Integer)tables[7]).intValue()].getMethodName());
        // Class and method name are joined with no separator before hashing, and that one hash is
        // XORed with each seed word in tables[6] to form the starting block.
        int alu = c.toString().hashCode();
        int[] alu1 = (int[])tables[6];
        int alu5 = alu^alu1[0];
        int alu6 = alu^alu1[1];
        int alu7 = alu^alu1[2];
        int aluk = alu^alu1[3];
        int[] roundkeys = (int[])tables[5];
        int[] te0 = (int[])tables[1];
        int[] te1 = (int[])tables[2];
        int[] te2 = (int[])tables[3];
        int[] te3 = (int[])tables[4];
        byte[] sbox = (byte[])tables[0];
        // toCharArray returns a copy, so the input string is left as it was; whole 16-bit chars
        // are XORed, so non-ASCII text goes through unchanged in length.
        char[] b = s.toCharArray();
        int cl = b.length;
        for (int ic = 0; ic < cl; ic++) {
            // Every 8 chars the keystream block is encrypted again.
            if (ic % 8 == 0) {
                // Adds round-key words 0 to 3 to the block before the first round.
                int s12 = alu5^roundkeys[0];
                int s22 = alu6^roundkeys[1];
                int s3 = alu7^roundkeys[2];
                int s42 = roundkeys[3]^aluk;
                int rk = 4;
                // Each pass does two full rounds, so the four passes cover rounds 1 to 8 and leave
                // rk at 36.
                for (int r = 1; r < 5; r++) {
                    int t0 = ((te0[(s12&0xff)]^te1[(s22>>8&0xff)])^te2[(s3>>16&0xff)])^te3[s42>>>24]^roundkeys[rk];
                    int t1 = ((te0[(s22&0xff)]^te1[(s3>>8&0xff)])^te2[(s42>>16&0xff)])^te3[s12>>>24]^roundkeys[(rk+1)];
                    int t2 = ((te0[(s3&0xff)]^te1[(s42>>8&0xff)])^te2[(s12>>16&0xff)])^te3[s22>>>24]^roundkeys[(rk+2)];
                    int t3 = ((te0[(s42&0xff)]^te1[(s12>>8&0xff)])^te2[(s22>>16&0xff)])^te3[s3>>>24]^roundkeys[(rk+3)];
                    rk += 4;
                    s12 = ((te0[(t0&0xff)]^te1[(t1>>8&0xff)])^te2[(t2>>16&0xff)])^te3[t3>>>24]^roundkeys[rk];
                    s22 = ((te0[(t1&0xff)]^te1[(t2>>8&0xff)])^te2[(t3>>16&0xff)])^te3[t0>>>24]^roundkeys[(rk+1)];
                    s3 = ((te0[(t2&0xff)]^te1[(t3>>8&0xff)])^te2[(t0>>16&0xff)])^te3[t1>>>24]^roundkeys[(rk+2)];
                    s42 = ((te0[(t3&0xff)]^te1[(t0>>8&0xff)])^te2[(t1>>16&0xff)])^te3[t2>>>24]^roundkeys[(rk+3)];
                    rk += 4;
                }
                // Round 9 uses words 36 to 39; the final round below uses the bare S-box with no
                // column mixing and words 40 to 43.
                int t0 = ((te0[(s12&0xff)]^te1[(s22>>8&0xff)])^te2[s3>>16&0xff])^te3[s42>>>24]^roundkeys[rk];
                int t1 = ((te0[(s22&0xff)]^te1[(s3>>8&0xff)])^te2[s42>>16&0xff])^te3[s12>>>24]^roundkeys[(rk+1)];
                int t2 = ((te0[(s3&0xff)]^te1[(s42>>8&0xff)])^te2[s12>>16&0xff])^te3[s22>>>24]^roundkeys[(rk+2)];
                int t3 = ((te0[(s42&0xff)]^te1[(s12>>8&0xff)])^te2[(s22>>16&0xff)])^te3[s3>>>24]^roundkeys[(rk+3)];
                rk += 4;
                // The top byte is not masked with 0xff because shifting a sign-extended byte left
                // by 24 drops the extra bits anyway.
                alu5 = (sbox[(t0&0xff)]&0xff)^((sbox[(t1>>8&0xff)]&0xff)<<8)^((sbox[(t2>>16&0xff)]&0xff)<<16)^(sbox[(t3>>>24)]<<24)^roundkeys[rk];
                alu6 = (sbox[(t1&0xff)]&0xff)^((sbox[(t2>>8&0xff)]&0xff)<<8)^((sbox[(t3>>16&0xff)]&0xff)<<16)^(sbox[(t0>>>24)]<<24)^roundkeys[(rk+1)];
                alu7 = (sbox[(t2&0xff)]&0xff)^((sbox[(t3>>8&0xff)]&0xff)<<8)^((sbox[(t0>>16&0xff)]&0xff)<<16)^(sbox[(t1>>>24)]<<24)^roundkeys[(rk+2)];
                aluk = (sbox[(t3&0xff)]&0xff)^((sbox[(t0>>8&0xff)]&0xff)<<8)^((sbox[(t1>>16&0xff)]&0xff)<<16)^(sbox[t2>>>24]<<24)^roundkeys[(rk+3)];
            }
            // One block covers eight chars, taking the high and then the low half of each word in
            // turn; for example, char 9 is in the second block with ic % 8 == 1 and is XORed with
            // the low 16 bits of alu5.
            switch (ic % 8) {
                case 0:
                    b[ic] = (char)(b[ic] ^ (char)(alu5>>16));
                    break;
                case 1:
                    b[ic] = (char)(b[ic] ^ (char)alu5);
                    break;
                case 2:
                    b[ic] = (char)(b[ic] ^ (char)(alu6>>16));
                    break;
                case 3:
                    b[ic] = (char)(b[ic] ^ (char)alu6);
                    break;
                case 4:
                    b[ic] = (char)(b[ic] ^ (char)(alu7>>16));
                    break;
                case 5:
                    b[ic] = (char)(b[ic] ^ (char)alu7);
                    break;
                case 6:
                    b[ic] = (char)(b[ic] ^ (char)(aluk>>16));
                    break;
                case 7:
                    b[ic] = (char)(b[ic] ^ (char)aluk);
                    break;
                // Never reached, since ic is never negative and ic % 8 is then always 0 to 7.
                default:
                    break;
            }
        }
        return new String(b);
    }
    /**
     * Rotates a right by b bits; key expansion calls it with 8 to rotate a word before the S-box
     * step.
     */
    private final static int rr(int a, int b) {
      return a>>>b|a<<(32-b);
    }
    private final static void init(){
        int[] r = new int[30];
        int[] alog = new int[256];
        byte[] sbox = new byte[256];
        int[] te0 = new int[256];
        int[] te1 = new int[256];
        int[] te2 = new int[256];
        int[] te3 = new int[256];
        // alog[i] holds 3 to the power i in GF(2^8): each step XORs x with its doubling, reduced
        // by 0x11b when bit 7 was set.
        for (int i = 0, x = 1; i < 256; i++) {
            alog[i] = x;
            x ^= (x << 1) ^ ((x >>> 7) * 0x11b);
        }
        // Zero has no multiplicative inverse, so its entry is set directly to the affine constant.
        sbox[0] = 0x63;
        for( int z = 0; z < 0xff; z++) {
            // The inverse of alog[z] is alog[255-z] because the powers of 3 repeat every 255
            // steps; copying inv into the upper byte makes the right shifts act as rotations in
            // the affine step.
            int inv = alog[0xff-z];
            int v = inv | (inv << 8);
            sbox[alog[z]] = (byte)(v ^ (v >> 4 ^ v >> 5 ^ v >> 6 ^ v >> 7) ^ 0x63);
        }
        for( int z = 0; z < 0x100; z++) {
            int z1 = sbox[z]&0xff;
            int xt = (z1 << 1)^((z1 >>> 7) * 0x11b);
            // w packs the mixing column 2s, s, s, 3s from low byte to high for the S-box output s;
            // te1 to te3 are w rotated by 8, 16 and 24 bits, because a shift by -8 is taken mod 32
            // and equals 24.
            int w = (((((z1)<<8)^((z1^xt)<<24))^(z1<<16))^xt)&0xffffffff;
            te0[z] = w;
            te1[z] = (w<<8|(w>>>-8));
            te2[z] = (w<<16|(w>>>-16));
            te3[z] = (w>>>-24|(w<<24));
        }
        int z = 1;
        // Round constants 1, 2, 4 and so on, made by repeated doubling in GF(2^8); key expansion
        // reads only r[0] to r[9].
        for (int i = 0; i < 30; i++) {
            r[i] = z;
            z = ((z >>> 7) * 0x11b)^(z << 1);
        }
        // Placeholder key: all zero bytes.
        byte[] bsw = new byte[16];
        int[] roundKeys = new int[44];
        // Packs each four key bytes little-endian into one of the first four schedule words.
        for (int t = 0, k = 0; t < bsw.length; t += 4, k++) {
            roundKeys[k]=((bsw[t]&0xff))|(((bsw[(t+1)]&0xff))<<8)|(((bsw[(t+2)]&0xff))<<16)|(bsw[(t+3)]<<24);
        }
        int ntt = 44;
        for( int i = 4, tmp; i < ntt; i++){
            tmp = roundKeys[i-1];
            // Every fourth word gets the rotate, S-box and round-constant step; the others only
            // XOR with the word four places back.
            if ((i%(bsw.length/4)==0)){
                tmp=subWord(sbox,rr(tmp,8))^r[i/4-1];
            }
            roundKeys[i]=roundKeys[i-(bsw.length/4)]^tmp;
        }
        tables = new Object[8];
        tables[0] = sbox;
        tables[1] = te0;
        tables[2] = te1;
        tables[3] = te2;
        tables[4] = te3;
        tables[5] = roundKeys;
        tables[6] = new int[]{0, 0, 0, 0};
        // Default frame index, kept if FindAlgu matches no frame.
        tables[7] = 3;
        FindAlgu();
    }
    // Finds the stack frame whose class and method name seed the keystream.
    private final static void FindAlgu() {
        try {
            StackTraceElement[] ste = Thread.currentThread().getStackTrace();
            int l = ste.length;
            // Scans from frame 1 and stops at the first frame whose joined class and method name
            // has the expected hash; a failure reading one frame sets the index to 4 but the scan
            // goes on.
            for( int s = 1; s < l; s++) {
                StringBuilder c = new StringBuilder();
                try {
                    c.append(ste[s].getClassName())
                        .append(ste[s].getMethodName());
                } catch (Exception z4) {
                    tables[7] = Integer.valueOf(4);
                }
                if (c.toString().hashCode() == -777446165) {
                    tables[7] = Integer.valueOf(s);
                    return;
                }
            }
        } catch (Exception ex17) {
            tables[7] = Integer.valueOf(3);
        }
    }
    /**
     * Applies the S-box to each of the four bytes of w; the top byte needs no mask because << 24
     * drops its sign bits.
     */
    private final static int subWord(byte[] b, int w) {
        return ((b[w&0xff]&0xff)|
                ((b[w>>8&0xff]&0xff)<<8)|
                ((b[w>>16&0xff]&0xff)<<16)|
                (b[w>>24&0xff]<<24));
    }
}
