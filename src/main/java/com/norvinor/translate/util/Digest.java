/*
 * Computes hash digests of byte arrays, UTF-8 strings and files, and renders them as uppercase
 * hexadecimal text. The abstract class supplies string encoding and hex formatting. The nested
 * Md5Digest, created by md5(), wraps one JDK MessageDigest and does the hashing. hashString
 * encodes the text to UTF-8, digests it and hex-encodes the result, while hashFile streams the
 * file through the digest first.
 */
package com.norvinor.translate.util;

import java.io.BufferedInputStream;
import java.io.Closeable;
import java.io.File;
import java.io.FileInputStream;
import java.io.Flushable;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.security.DigestInputStream;
import java.security.MessageDigest;

public abstract class Digest {
    private static final char[] HEX_DIGITS = "0123456789ABCDEF".toCharArray();

    public abstract byte[] digestBytes(byte[] data);

    public abstract byte[] digestFile(File file);

    private static void closeQuietly(Closeable closeable) {
        if(closeable != null) {
            if(closeable instanceof Flushable) {
                try {
                    ((Flushable)closeable).flush();
                } catch (IOException e) {
                }
            }

            try {
                closeable.close();
            } catch (IOException e) {
            }
        }

    }

    private byte[] digestUtf8(String data) {
        return this.digestBytes(toUtf8Bytes(data));
    }

    private static byte[] toUtf8Bytes(String data) {
        return data.getBytes(StandardCharsets.UTF_8);
    }

    private static char toHexChar(int value) {
        return HEX_DIGITS[value];
    }

    public static Digest md5() {
        return new Digest.Md5Digest("MD5");
    }

    /**
     * Each byte becomes two characters, high nibble first: byte 0xAF (-81) masks to 160 and shifts
     * to 10, giving 'A', and its low nibble 15 gives 'F'.
     */
    private static String toHex(byte[] bytes) {
        char[] chars = new char[bytes.length * 2];
        int i = 0;

        for (byte value : bytes) {
            // Masking with 240 before shifting keeps a negative byte's sign bits out of the index,
            // so it stays within 0 to 15.
            chars[i++] = toHexChar((value & 240) >> 4);
            chars[i++] = toHexChar(value & 15);
        }

        return new String(chars);
    }

    String hashFile(File file) {
        return toHex(this.digestFile(file));
    }

    String hashString(String data) {
        return toHex(this.digestUtf8(data));
    }

    static class Md5Digest extends Digest {
        /**
         * Every call on this instance reuses this one MessageDigest, so calls must not overlap;
         * digest() resets it after each result.
         */
        private MessageDigest digest;

        Md5Digest(String name) {
            try {
                this.digest = MessageDigest.getInstance(name);
            } catch (Exception e) {
                throw new RuntimeException(e);
            }
        }

        @Override
        public byte[] digestFile(File file) {
            FileInputStream fileInputStream = null;
            BufferedInputStream bufferedInputStream = null;
            DigestInputStream digestInputStream = null;

            try {
                fileInputStream = new FileInputStream(file);
                bufferedInputStream = new BufferedInputStream(fileInputStream);
                digestInputStream = new DigestInputStream(bufferedInputStream, this.digest);

                // Reading to the end pushes every byte through the DigestInputStream into the
                // digest, and the buffered stream keeps single-byte reads from hitting the file
                // each time.
                while(digestInputStream.read() != -1) {
                }

                return this.digest.digest();
            } catch (IOException e) {
                // An IOException, including one for a missing file, reaches the caller unchecked.
                throw sneakyThrow(e);
            } finally {
                // Streams are closed outermost first, and closeQuietly swallows flush and close
                // failures so the result or the original exception stands.
                closeQuietly(digestInputStream);
                closeQuietly(bufferedInputStream);
                closeQuietly(fileInputStream);
            }
        }

        @Override
        public byte[] digestBytes(byte[] data) {
            this.digest.update(data);
            return this.digest.digest();
        }

        // Rethrows a checked exception without declaring it.
        @SuppressWarnings("unchecked")
        private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
            throw (T) thrown;
        }
    }
}
