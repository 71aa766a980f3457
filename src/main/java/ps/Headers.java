/*
 * Keeps HTTP-style header lines as "Name: value" strings in one array and offers lookups, edits
 * and typed accessors over it. Every lookup scans from the start and matches the name
 * case-insensitively, so with duplicate names the first one wins. read fills the list from an
 * Input up to a blank line, and both write methods emit it followed by an empty line.
 */
package ps;

import java.io.File;
import java.io.IOException;
import java.io.PrintStream;
import java.net.URI;

public final 
class Headers
{

    /**
     * Lookups search for the name plus this separator, so "Host" never matches a "Hostname: x"
     * line.
     */
    private static final String Sep = ": ";

    /**
     * Case-insensitive prefix test. A prefix longer than the text is false, and an equal-length
     * prefix must match the whole text, so "Host: " matches a header with an empty value.
     */
    private static final 
    boolean
    StartsWithIgnoreCase( String      text,
                          String      prefix )
    {
        final int textLen = text.length();
        final int prefixLen = prefix.length();
        if ( prefixLen < textLen ) {
            final String head = text.substring( 0, prefixLen );
            return head.equalsIgnoreCase( prefix );
        } else if ( prefixLen == textLen ) {
            return text.equalsIgnoreCase( prefix );
        } else return false;
    }

    /**
     * Returns a copy one element longer with item at the end; a null array counts as empty. Each
     * add therefore copies the whole list.
     */
    private static final
    String[]
    Add( String[]        items,
         String          item )
    {
        if ( null == items ) {
            return new String[]{ item };
        } else {
            final int count = items.length;
            final String[] grown = new String[count+1];
            System.arraycopy( items, 0, grown, 0, count );
            grown[count] = item;
            return grown;
        }        
    }




    /**
     * Header lines in insertion order; null means no headers, and duplicate names are kept.
     */
    protected String[] list;


    public
    void
    clear()
    {
        this.list = null;
    }
    
    /**
     * Returns the position of the first line whose name matches, ignoring case, or -1. For
     * example, indexOf("content-length") finds "Content-Length: 12".
     */
    public
    int
    indexOf( String     name )
    {
        final String[] list = this.list;
        if ( null != list ) {
            final String search = name + Sep;
            final int count = list.length;
            for ( int cc = 0; cc < count; cc++ ) {
                final String line = list[cc];
                if ( StartsWithIgnoreCase( line, search ) ) {
                    return cc;
                }
            }
        }
        return -1;
    }

    public
    boolean
    contains( String    name )
    {
        return ( -1 < this.indexOf( name ) );
    }

    public
    boolean
    containsNot( String   name )
    {
        return ( 0 > this.indexOf( name ) );
    }

    /**
     * Returns the text after the first matching "Name: " prefix, unchanged, or null when the
     * header is absent. For example, "Host: a:80" gives "a:80".
     */
    public
    String
    valueOf( String     name )
    {
        final String[] list = this.list;
        if ( null != list ) {
            final String search = name + Sep;
            final int count = list.length;
            for ( int cc = 0; cc < count; cc++ ) {
                final String line = list[cc];
                if ( StartsWithIgnoreCase( line, search ) ) {
                    return line.substring( search.length() );
                }
            }
        }
        return null;
    }

    /**
     * An absent header gives def; a present but non-numeric value throws NumberFormatException
     * from parseInt.
     */
    public
    int
    valueOfInt( String  name,
                int     def )
    {
        final String value = this.valueOf( name );
        if ( null != value ) {
            return Integer.parseInt( value );
        } else {
            return def;
        }
    }

    public
    long
    valueOfLong( String   name,
                 long     def )
    {
        final String value = this.valueOf( name );
        if ( null != value ) {
            return Long.parseLong( value );
        } else {
            return def;
        }
    }

    /**
     * Splits the first matching value using seps as a regular expression, as String.split does;
     * returns null when the header is absent.
     */
    public 
    String[]
    valueOf( String   name, 
             String   seps )
    {
        final String value = this.valueOf( name );
        if ( null != value ) {
            return value.split( seps );
        } else {
            return null;
        }
    }

    /**
     * Appends the line as it is, without checking its form or replacing an earlier header of the
     * same name.
     */
    public
    void
    add( String     line )
    {
        this.list = Add( this.list, line );
    }

    /**
     * Appends another header even when one with this name already exists; a null name or value
     * adds nothing.
     */
    public
    void
    add( String     name,
         String     value )
    {
        if ( null != name && null != value ) {
            final String header = name + Sep + value;
            this.list = Add( this.list, header );
        }
    }

    public
    String
    remove( String    name )
    {
        final int idx = this.indexOf( name );
        if ( -1 < idx ) {
            final String[] list = this.list;
            final String re = list[idx];
            final int len = list.length;
            final int trm = len - 1;
            final String[] nlist = new String[trm];
            if ( 0 == idx ) {
                System.arraycopy( list, 1, nlist, 0, trm );
            } else if ( trm == idx ) {
                System.arraycopy( list, 0, nlist, 0, trm );
            } else {
                System.arraycopy( list, 0, nlist, 0, idx );
                System.arraycopy( list, idx+1, nlist, idx, trm-idx );
            }
            this.list = nlist;
            return re;
        }
        return null;
    }

    /**
     * Replaces the first line with this name in place, keeping its position, or appends when none
     * exists; a null name or value is ignored.
     */
    public
    void
    set( String    name,
         String    value )
    {
        if ( null != name && null != value ) {
            final String header = name + Sep + value;
            final int idx = this.indexOf( name );
            if ( -1 < idx ) {
                this.list[idx] = header;
            } else {
                this.list = Add( this.list, header );
            }
        }
    }

    /**
     * The value text comes from Date.ToString and is stored through set, so an earlier header of
     * that name is replaced.
     */
    public
    void
    setDate( String    name,
             long      time )
    {
        String value = Date.ToString( time );
        this.set( name, value );
    }

    public
    void
    setDate()
    {
        this.setDate( "Date", 
                      System.currentTimeMillis() );
    }

    /**
     * Parses the value with the java.util.Date string constructor. Returns 0 when the header is
     * absent; text it cannot parse throws IllegalArgumentException.
     */
    public
    long
    getDate( String    name )
    {
        String value = this.valueOf( name );
        if ( null != value ) {
            return new  java . util . Date( value ).getTime();
        } else return 0L;
    }

    public 
    String
    getHost()
    {
        return this.valueOf( "Host" );
    }

    public
    boolean
    hasHost()
    {
        return ( -1 < this.indexOf( "Host" ) );
    }

    /**
     * Lowercases the Host value and cuts it at its first colon, so "Example.org:8080" gives
     * "example.org". A Host header must be present, which hasHost tests.
     */
    public
    String
    getHostName()
    {
        String host = this.valueOf( "Host" ).toLowerCase();
        int idx = host.indexOf( ':' );
        if ( 0 < idx ) {
            return host.substring( 0, idx );
        } else {
            return host;
        }
    }

    public
    String
    getConnection()
    {
        return this.valueOf( "Connection" );
    }

    public
    void
    setConnectionKeepAlive()
    {
        this.set( "Connection", "keep-alive" );
    }

    /**
     * Both keep-alive tests ignore case, and a missing header counts as not keep-alive.
     */
    public
    boolean
    isConnectionKeepAlive()
    {
        final String value = getConnection();
        return ( (null != value) && "keep-alive".equalsIgnoreCase( value ));
    }

    public
    boolean
    isNotConnectionKeepAlive()
    {
        final String value = getConnection();
        return ( (null == value) || !("keep-alive".equalsIgnoreCase( value )));
    }

    public
    void
    setConnectionClose()
    {
        this.set( "Connection", "close" );
    }

    public
    boolean
    isConnectionClose()
    {
        final String value = getConnection();
        return ( (null != value) && "close".equalsIgnoreCase( value ));
    }

    public
    boolean
    isNotConnectionClose()
    {
        final String value = getConnection();
        return ( (null == value) || !("close".equalsIgnoreCase( value )));
    }

    /**
     * -1 marks an absent header; a non-numeric value throws NumberFormatException.
     */
    public
    long
    getContentLength()
    {
        return this.valueOfLong( "Content-Length", -1L );
    }

    /**
     * A null type, which Mimetype.For returns for an unknown extension, becomes text/plain.
     */
    public
    void
    setContentType( String      value )
    {
        if ( null != value ) {
            this.set( "Content-Type", value );
        } else this.set( "Content-Type", "text/plain" );
    }

    public 
    void
    setContentTypeFor( File file )
    {
        this.setContentType( Mimetype.For( file ));
    }

    public 
    void
    setContentTypeFor( URI uri )
    {
        this.setContentType( Mimetype.For( uri ));
    }

    /**
     * File.lastModified returns 0 for a missing file or on error, and then no Last-Modified header
     * is set.
     */
    public 
    void
    setLastModifiedFor( File file )
    {
        final long last = file.lastModified();
        if ( 0L < last ) {
            this.setDate( "Last-Modified", last );
        }
    }

    /**
     * File.length is 0 for a missing file, which still sets Content-Length: 0.
     */
    public 
    void
    setContentLengthFor( File file )
    {
        final long len = file.length();
        this.set( "Content-Length", String.valueOf( len ));
    }

    /**
     * Adds lines until Input.readLine returns null, which happens at the blank line ending a
     * header block or at end of stream. Anything after the blank line is left unread.
     */
    public
    void
    read( Input in )
        throws IOException
    {
        for ( String line; null != ( line = in.readLine() ); ) {
            if ( null != line && 0 < line.length() ) {
                this.add( line );
            }
        }
    }

    /**
     * Writes each non-empty line ended by CRLF, then one bare CRLF to end the header block; a null
     * list writes only that CRLF.
     */
    public
    void
    write( Output out )
        throws IOException
    {
        final String[] list = this.list;
        if ( null != list ) {
            final int count = list.length;
            for ( int cc = 0; cc < count; cc++ ) {
                final String header = list[cc];
                if ( null != header && 0 < header.length() ) {
                    out.println( header );
                }
            }
        }
        out.println();
    }

    /**
     * Uses the same layout for a PrintStream, whose println ends lines with the platform line
     * separator instead of CRLF.
     */
    public
    void
    write( PrintStream out )
    {
        final String[] list = this.list;
        if ( null != list ) {
            final int count = list.length;
            for ( int cc = 0; cc < count; cc++ ) {
                final String header = list[cc];
                if ( null != header && 0 < header.length() ) {
                    out.println( header );
                }
            }
        }
        out.println();
    }

}
