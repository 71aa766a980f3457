/*
 * Maps file extensions to MIME types using a properties resource that is loaded once from the
 * classpath when the class initializes. If the resource is missing or cannot be read, class
 * initialization fails.
 */
package ps;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.URI;
import java.util.Properties;

public final
class Mimetype 
    extends Properties
{

    private static final Mimetype Instance;

    static {
        try {
            Instance = new Mimetype();
        } catch ( IOException exc ) {
            throw new Error( exc );
        }
    }

    public static final
    String
    For( File file )
    {
        return For( file.getName() );
    }

    public static final
    String
    For( URI uri )
    {
        return For( uri.getPath() );
    }

    /**
     * Keeps the part after the last slash, then the part after its last dot, and looks that up
     * case-sensitively. For example, "docs/a.tar.gz" gives the entry for "gz". A name with no dot,
     * or with only a leading dot such as ".profile", gives null.
     */
    public static final
    String
    For( String string )
    {
        int idx = string.lastIndexOf( '/' );
        if ( 0 < idx ) {
            string = string.substring( idx+1 );
        }
        idx = string.lastIndexOf( '.' );
        if ( 0 < idx ) {
            string = string.substring( idx+1 );
            return Instance.getProperty( string );
        } else return null;
    }

    private static final String Resource = "Mimetypes.properties";

    private
    Mimetype()
        throws IOException
    {
        final InputStream in =
            getClass().getClassLoader().getResourceAsStream( Resource );
        if ( null != in ) {
            try {
                this.load( in );
            } finally {
                in.close();
            }
            return;
        } else throw new IllegalStateException( "Resource not found, '" + Resource + "'." );
    }

}
