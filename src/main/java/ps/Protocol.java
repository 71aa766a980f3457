/*
 * Parses protocol strings such as "HTTP/1.1" into a scheme and version numbers, handing out shared
 * constants for HTTP/1.0 and HTTP/1.1.
 */
package ps;

public final
class Protocol
{
    
    public static final Protocol HTTP10 = new Protocol( "HTTP/1.0" );

    public static final Protocol HTTP11 = new Protocol( "HTTP/1.1" );


    /**
     * Character 7 is the minor digit in "HTTP/1.x", so "HTTP/1.1" yields the HTTP11 constant. Any
     * other string, such as "HTTP/2.0", is parsed into a new instance.
     */
    public static final  
    Protocol
    Instance( String string )
    {
        if ( string.startsWith( "HTTP/1" )) {
            switch ( string.charAt( 7 )) {
            case '0':
                return HTTP10;
            case '1':
                return HTTP11;
            }
        }
        return new Protocol( string );
    }



    public final String string;

    public final String scheme;

    public final String version;

    public final int versionMajor;

    public final int versionMinor;


    /**
     * Splits at the first slash and at the version's first dot, so "HTTP/2.0" gives scheme "http",
     * major 2 and minor 0. A missing slash or dot, or non-numeric parts, throw.
     */
    private 
    Protocol( String string )
    {
        int idx = string.indexOf( '/' );
        if ( 0 < idx ) {
            this.string = string;
            this.scheme = string.substring( 0, idx ).toLowerCase();
            this.version = string.substring( idx+1 );
            idx = this.version.indexOf( '.' );
            if ( 0 < idx ) {
                this.versionMajor = 
                    Integer.parseInt( this.version.substring( 0, idx ));
                this.versionMinor = 
                    Integer.parseInt( this.version.substring( idx+1 ));
            } else throw new IllegalArgumentException( string );
        } else throw new IllegalArgumentException( string );
    }


    public
    String
    getScheme()
    {
        return this.scheme;
    }


    public
    String
    getVersion()
    {
        return this.version;
    }


    public
    int
    getVersionMajor()
    {
        return this.versionMajor;
    }


    public
    int
    getVersionMinor()
    {
        return this.versionMinor;
    }


    /**
     * An identity test against the shared constant, which Instance returns for every string that
     * starts with "HTTP/1" and has 0 at index 7.
     */
    public
    boolean
    isHTTP10()
    {
        return ( HTTP10 == this );
    }


    public
    boolean
    isHTTP11()
    {
        return ( HTTP11 == this );
    }


    @Override
    public String
    toString()
    {
        return this.string;
    }

}
