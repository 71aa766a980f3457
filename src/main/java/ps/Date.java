package ps;

import java.text.SimpleDateFormat;
import java.util.Locale;
import java.util.TimeZone;

/**
 * HTTP dates (RFC 1123), as Headers.setDate writes them and Headers.getDate reads them back.
 */
public final
class Date
{

    private static final String Format = "EEE, dd MMM yyyy HH:mm:ss 'GMT'";

    private static final TimeZone GMT = 
        TimeZone.getTimeZone( "GMT" );


    /**
     * Gives for example "Thu, 17 Dec 2026 10:01:59 GMT"; a new format each call, as
     * SimpleDateFormat is not safe across threads.
     */
    public static final
    String
    ToString( long time )
    {
        final SimpleDateFormat format = 
            new SimpleDateFormat( Format, Locale.US );
        format.setTimeZone( GMT );
        return format.format( new java . util . Date( time ));
    }


    private Date() 
    {}

}
