/*
 * Small string helpers: word-initial capitalization, keyed HMAC-SHA256 and MD5 digests rendered as
 * lowercase hexadecimal, and the byte-to-hex conversion hmacSHA256 uses. Both digest helpers
 * encode their input with the platform default charset and signal failure by returning null or ""
 * instead of throwing.
 */
package br.com.fenrora.utils;

import android.util.Log;

import java.nio.charset.Charset;
import java.security.InvalidKeyException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

public class StringUtils
{
    private static final String TAG = StringUtils.class.getName();

    /**
     * Upper-cases the first character and each character that follows a space, leaving the rest
     * unchanged: "ana  maria silva" becomes "Ana  Maria Silva". A null source throws
     * NullPointerException, since only StringIndexOutOfBoundsException is caught.
     */
    public static String capitalizeInitials(String source){
        String result = "";
        try{
            for (int i=0;i<source.length();i++){

                char stringChar;

                if(i == 0){//first position always capitalize
                    stringChar = Character.toUpperCase(source.charAt(i));
                }else{//otherwise save source char
                    stringChar = source.charAt(i);
                }

                if(stringChar == ' ' && i + 1 < source.length() && source.charAt(i + 1) != ' '){//if find a space before a word, capitalize next char
                    i++;
                    result += " " + Character.toUpperCase(source.charAt(i));
                }else{
                    result += stringChar;
                }
            }
        }catch(StringIndexOutOfBoundsException ex){//not reached: a space is only followed up when a char follows it
            result = source;
        }
        return result;
    }


    /**
     * Returns 64 lowercase hex characters for the 32-byte MAC, or null after logging if the Mac
     * cannot be created or initialised.
     */
    public static String hmacSHA256(String data, String key)
    {
        try {
            byte[] byteArray = hmac("HmacSHA256", (key).getBytes(), (data).getBytes());
            return bytesToHex(byteArray);
        } catch (Exception e) {
            Log.e(TAG, e.getMessage(), e);
            return null;
        }
    }


    public static byte[] hmac(String algorithm, byte[] key, byte[] message)
            throws NoSuchAlgorithmException, InvalidKeyException {
        Mac mac = Mac.getInstance(algorithm);
        mac.init(new SecretKeySpec(key, algorithm));
        return mac.doFinal(message);
    }


    static public String bytesToHex(byte[] bytes) {
        char[] hexArray = "0123456789abcdef".toCharArray();
        char[] hexChars = new char[bytes.length * 2];
        for ( int j = 0; j < bytes.length; j++ ) {
            // Masking with 0xFF maps a negative byte into 0..255, e.g. byte -85 gives 171 (0xAB),
            // whose nibbles 10 and 11 print as "ab".
            int v = bytes[j] & 0xFF;
            hexChars[j * 2] = hexArray[v >>> 4];
            hexChars[j * 2 + 1] = hexArray[v & 0x0F];
        }
        return new String(hexChars);
    }


    /**
     * Returns the 32-character lowercase hex MD5 of the text, or "" for null or empty input or
     * when MD5 is unavailable.
     */
    public static String getHashSum(String text){
        if(text!=null && !text.equals("")){
            try {
                byte[] bytes;
                byte[] hash;

                bytes = text.getBytes(Charset.defaultCharset());
                hash = MessageDigest.getInstance("MD5").digest(bytes);

                StringBuilder sb = new StringBuilder();
                for (byte b : hash) {
                    sb.append(String.format("%02x", b & 0xff));
                }

                return sb.toString();
            } catch (NoSuchAlgorithmException e) {
                e.printStackTrace();
            }
        }

        return "";
    }
}
