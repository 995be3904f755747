package com.example.ws_test4;

public class Hex {

        /**
         * Converts a byte array to a hex string.
         *
         * @param bytes The byte array to convert to a hex string.
         * @return A hex string sequence representing the value of the given
         *         byte array. An empty string is returned if bytes is null.
         */
        public static String toHexString(byte[] bytes) {
                if (bytes == null) {
                        return "";
                }

                // Each byte yields exactly two characters, so this capacity never needs to grow.
                StringBuilder hexString = new StringBuilder(bytes.length * 2);

                // Java bytes are signed so a negative number has the most significant
                // bit set. When converting such a byte to a hex value...
                //   0xFF & bytes[i]
                // the bytes are first converted to 32-bit integer equivalent values.
                // Performing the bitwise AND operation with 0xFF converts the byte to
                // an unsigned integer value (0 to 255).
                //
                for (int i = 0; i < bytes.length; i++) {
                    // High nibble: for 0xA7 the mask gives 167, and shifting right by 4 gives 10,
                    // which is 'A'. Without the mask a negative byte would keep its sign bits and
                    // index past the table.
                    char c1 = HEX_DIGITS[(bytes[i] & 0xFF) >>> 4];
                    // Low nibble: 0xA7 & 0x0F is 7, which is '7'. This mask alone already clears
                    // the sign bits.
                    char c2 = HEX_DIGITS[ bytes[i] & 0x0F];
                    hexString.append(c1).append(c2);
                }

                return hexString.toString();

        }

    /**
     * Indexes 0 to 15 map to uppercase digits, so the output is always uppercase.
     */
    private final static char[] HEX_DIGITS = "0123456789ABCDEF".toCharArray();
}
