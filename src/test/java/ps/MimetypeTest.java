/*
 * Mimetype.For maps the text after the last dot to a type; dots in directory names are ignored,
 * and a leading-dot name or an unknown extension gives null.
 */
package ps;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import org.junit.Test;

public class MimetypeTest
{

    @Test
    public void typeComesFromTheLastExtensionOfTheName()
    {
        assertEquals( "text/html", Mimetype.For( "docs/v1.2/index.html" ));
        assertEquals( "application/gzip", Mimetype.For( "a.tar.gz" ));
        assertNull( Mimetype.For( ".profile" ));
        assertNull( Mimetype.For( "notes.unknown" ));
    }

}
