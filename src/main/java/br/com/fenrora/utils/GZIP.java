/*
 * Compresses a string into GZIP bytes and inflates a GZIP stream back into a string, wrapping any
 * IOException in the unchecked GZIPException so callers need no throws clause. Both directions use
 * the platform default charset, so a round trip gives back the same text only when that charset
 * matches at both ends.
 */
package br.com.fenrora.utils;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.zip.GZIPInputStream;
import java.util.zip.GZIPOutputStream;

/**
 * Classe utilitaria para comprimir strings em GZIP.
 *
 */
public class GZIP
{

    private static final int BUFFER_SIZE = 32;


    public byte[] compress( String value )
    {
        try
        {
            final ByteArrayOutputStream buffer = new ByteArrayOutputStream( value.length() );
            final GZIPOutputStream gzip = new GZIPOutputStream( buffer );
            gzip.write( value.getBytes() );
            // Closing the GZIP stream before toByteArray flushes the remaining deflated data and
            // the trailer; reading the buffer earlier would give incomplete output.
            gzip.close();
            final byte[] compressed = buffer.toByteArray();
            buffer.close();
            return compressed;
        }
        catch ( final IOException e )
        {
            throw new GZIPException( "Error during the value compression: " + value, e );
        }
    }


    public String decompress( InputStream input )
    {
        try ( InputStream in = input; final GZIPInputStream gzip = new GZIPInputStream( in, BUFFER_SIZE) )
        {
            // Bytes are collected first so multi-byte characters are not split between reads
            final ByteArrayOutputStream decompressed = new ByteArrayOutputStream();
            final byte[] buffer = new byte[BUFFER_SIZE];

            int nRead = -1;

            while ( ( nRead = gzip.read( buffer ) ) != -1 )
            {
                decompressed.write( buffer, 0, nRead );
            }

            gzip.close();

            input.close();
            return decompressed.toString();
        }
        catch ( final IOException e )
        {
            throw new GZIPException( "Error during the value decompression", e );
        }
    }


    /**
     * An inner, non-static class, so each instance is tied to a GZIP object; compress and
     * decompress create it from their own instance.
     */
    public class GZIPException
        extends RuntimeException
    {
        private static final long serialVersionUID = 1L;


        public GZIPException( final String message, final Throwable e )
        {
            super( message, e );
        }
    }
}
