/*
 * Protocol.Instance returns the shared HTTP10 constant for "HTTP/1.0" and parses other names into
 * a lowercased scheme and major and minor numbers, so "SPDY/3.1" gives spdy, 3 and 1; a name with
 * no slash throws IllegalArgumentException.
 */
package ps;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class ProtocolTest
{

    @Test
    public void instanceSharesHttpAndParsesOthers()
    {
        assertSame( Protocol.HTTP10, Protocol.Instance( "HTTP/1.0" ));
        assertTrue( Protocol.Instance( "HTTP/1.1" ).isHTTP11() );
        final Protocol spdy = Protocol.Instance( "SPDY/3.1" );
        assertEquals( "spdy", spdy.scheme );
        assertEquals( 3, spdy.versionMajor );
        assertEquals( 1, spdy.versionMinor );
    }

    @Test( expected = IllegalArgumentException.class )
    public void instanceWithoutSlashThrows()
    {
        Protocol.Instance( "HTTP" );
    }

}
