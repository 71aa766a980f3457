/*
 * Version constants: Number is "2.0" and Full is "ps-client-2.0", and Build is left out of both.
 */
package ps;

public final
class Version
{


    public static final String Name = "ps-client";

    public static final int Major = 2;

    public static final int Minor = 0;

    public static final int Build = 3;

    public static final String Number =
        String.valueOf( Major ) + '.' +
        String.valueOf( Minor );

    public static final String Full = Name + '-' + Number;

    public static final boolean Release = false;


    private Version() 
    {}

}
