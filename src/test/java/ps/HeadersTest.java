/*
 * Unit tests for Headers: case-insensitive names, replacing and removing lines, host name parsing,
 * HTTP dates, headers taken from a file, and writing a head then reading it back. Each test builds
 * its own Headers and checks the public list field, so the order and exact spelling of the stored
 * lines are part of what is asserted.
 */
package ps;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.nio.charset.StandardCharsets;

import org.junit.Test;

public class HeadersTest
{

    @Test
    public void namesIgnoreCaseAndOrderIsKept()
        throws Exception
    {
        final Headers headers = new Headers();
        // A name that only starts with "Host" must not count as the Host header, so hasHost is
        // false and valueOf("Host") is null.
        headers.add( "Hostname: x" );
        headers.add( "Content-Type", "text/plain" );
        headers.add( "X-One", "1" );
        assertFalse( headers.hasHost() );
        assertNull( headers.valueOf( "Host" ));
        // set replaces the existing Content-Type line in place, taking the spelling given here,
        // while set("Host") finds no Host line and appends one, as the final list shows.
        headers.set( "content-type", "text/html" );
        headers.set( "Host", "example.com:8080" );
        assertEquals( "text/html", headers.valueOf( "CONTENT-TYPE" ));
        // The port after the colon is dropped: "example.com:8080" gives "example.com".
        assertEquals( "example.com", headers.getHostName() );
        // remove gives back the whole stored line, and null once no line with that name is left.
        assertEquals( "X-One: 1", headers.remove( "x-one" ));
        assertNull( headers.remove( "x-one" ));
        assertArrayEquals( new String[]{ "Hostname: x", "content-type: text/html",
                                         "Host: example.com:8080" }, headers.list );
    }

    @Test
    public void dateRoundTrips()
    {
        final Headers headers = new Headers();
        // The instant is a whole number of seconds, which the HTTP date text keeps exactly, so
        // getDate returns the same milliseconds; a header that is not present gives 0.
        headers.setDate( "Date", 1797501719000L );
        assertEquals( "Thu, 17 Dec 2026 10:01:59 GMT", headers.valueOf( "Date" ));
        assertEquals( 1797501719000L, headers.getDate( "Date" ));
        assertEquals( 0L, headers.getDate( "Expires" ));
    }

    @Test
    public void fileHeaders()
        throws Exception
    {
        final File file = File.createTempFile( "headers", ".json" );
        try {
            try ( FileOutputStream out = new FileOutputStream( file )) {
                out.write( "{}\n".getBytes( StandardCharsets.US_ASCII ));
            }
            // Whole seconds again, so Last-Modified survives the trip through its text form; the
            // length is the three bytes of "{}\n" and the type comes from the .json suffix.
            file.setLastModified( 1797501719000L );
            final Headers headers = new Headers();
            headers.setContentTypeFor( file );
            headers.setLastModifiedFor( file );
            headers.setContentLengthFor( file );
            assertEquals( "application/json", headers.valueOf( "Content-Type" ));
            assertEquals( 1797501719000L, headers.getDate( "Last-Modified" ));
            assertEquals( 3L, headers.getContentLength() );
        } finally {
            file.delete();
        }
    }

    @Test
    public void writeThenReadGivesTheSameList()
        throws Exception
    {
        final Headers headers = new Headers();
        headers.add( "Host", "example.com" );
        headers.add( "Content-Length", "42" );
        final ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        headers.write( new Output( bytes ));
        // Each line ends in CRLF and an empty line closes the head, which is where read stops,
        // giving back the same two lines.
        assertEquals( "Host: example.com\r\nContent-Length: 42\r\n\r\n",
                      bytes.toString( "UTF-8" ));
        final Headers read = new Headers();
        read.read( new Input( new ByteArrayInputStream( bytes.toByteArray() )));
        assertArrayEquals( headers.list, read.list );
    }

}
