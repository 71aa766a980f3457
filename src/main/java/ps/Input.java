/*
 * A stream filter that reads text lines byte by byte for header parsing, reusing one buffer across
 * calls.
 */
package ps;

import java.io.FilterInputStream;
import java.io.IOException;
import java.io.InputStream;

public
class Input
    extends FilterInputStream
{


    private final StringBuilder linebuf;


    public
    Input( InputStream in )
        throws IOException
    {
        super( in );
        
        this.linebuf = new StringBuilder();
    }


    /**
     * Reads one line, dropping carriage returns; an empty line or
     * the end of the stream yields null.
     */
    public
    String
    readLine()
        throws IOException
    {
        final StringBuilder linebuf = this.linebuf;
        // Each byte becomes one char, so bytes above 127 are not decoded as UTF-8 and multi-byte
        // characters come out split.
        for ( int ch; true; ) {
            switch ( ch = this.in.read() ) {

            case '\n':
            case -1:
                final String line = linebuf.toString();
                if ( null != line && 0 < line.length() ) {
                    linebuf.setLength( 0 );
                    return line;
                } else return null;

            // Carriage returns are skipped wherever they appear, so both CRLF and a bare LF end a
            // line.
            case '\r':
                continue;

            default:
                linebuf.append( (char) ch );
            }
        }
    }

}
