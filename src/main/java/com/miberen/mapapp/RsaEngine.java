/*
 * Performs raw RSA on one block: convertInput turns a byte range into a BigInteger below the
 * modulus, processBlock applies the key, and convertOutput turns the result back into unsigned
 * bytes. init must run first, since all the other methods read the key.
 */
package com.miberen.mapapp;

import java.math.BigInteger;

/**
 * This does your basic RSA algorithm.
 */
class RsaEngine {
    private CipherKey key;

    BigInteger convertInput(byte[] in, int inOff, int inLen) {
        // One byte over the block size is let through so that input with a leading zero byte
        // passes; the modulus check below still rejects any value that is too large.
        if (inLen > (getBlockSize() + 1)) {
            throw new IllegalArgumentException("input too large for RSA cipher.");
        }

        if (inOff != 0 || inLen != in.length) {
            byte[] block = new byte[inLen];
            System.arraycopy(in, inOff, block, 0, inLen);
            in = block;
        }

        BigInteger res = new BigInteger(1, in);

        if (res.compareTo(key.getModulus()) >= 0) {
            throw new IllegalArgumentException("input too large for RSA cipher.");
        }

        return res;
    }

    byte[] convertOutput(BigInteger result) {
        // toByteArray adds a zero sign byte when the top bit is set: 128 gives {0x00, 0x80}, which
        // is trimmed to {0x80}.
        byte[] output = result.toByteArray();

        if (output[0] == 0) { // leading sign byte
            byte[] tmp = new byte[output.length - 1];
            System.arraycopy(output, 1, tmp, 0, tmp.length);
            return tmp;
        }

        return output;
    }

    int getBlockSize() {
        final BigInteger mod = this.key.getModulus();
        // Rounds up to whole bytes: a 2047-bit or a 2048-bit modulus both give 256.
        return (mod.bitLength() + 7) / 8;
    }

    void init(boolean encrypting, RsaPrivateCrtKey key) {
        this.key = key;
    }

    BigInteger processBlock(BigInteger input) {

        if (key instanceof RsaPrivateCrtKey) {
            RsaPrivateCrtKey k = (RsaPrivateCrtKey) key;

            BigInteger p = k.getP();
            BigInteger q = k.getQ();
            BigInteger dP = k.getDP();
            BigInteger dQ = k.getDQ();
            BigInteger qInv = k.getQInv();

            BigInteger mP, mQ, h, m;

            // mP = ((input mod p) ^ dP)) mod p
            mP = (input.remainder(p)).modPow(dP, p);

            // mQ = ((input mod q) ^ dQ)) mod q
            mQ = (input.remainder(q)).modPow(dQ, q);

            // h = qInv * (mP - mQ) mod p
            h = mP.subtract(mQ);
            // mP - mQ can be negative; after the mod below, h lies in 0 to p-1, so m = h*q + mQ
            // lies in 0 to p*q-1.
            h = h.multiply(qInv);
            h = h.mod(p);               // mod (in Java) returns the positive residual

            // m = h * q + mQ
            m = h.multiply(q);
            m = m.add(mQ);

            return m;
        } else {
            return input.modPow(key.getExponent(), key.getModulus());
        }
    }
}
