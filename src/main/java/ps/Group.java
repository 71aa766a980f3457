/*
 * Thread groups: Top, named ps-client, under the loading thread's group, and Client beneath it for
 * every Client thread.
 */
package ps;

public final
class Group
    extends ThreadGroup
{

    public static final Group Top = 
        new Group();


    public static final Group Client = 
        new Group( Top, "Client" );


    protected Group( Group parent,
                     String name )
    {
        super( parent, name );
    }


    private Group() 
    {
        super( "ps-client" );
    }

}
