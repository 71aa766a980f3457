/*
 * Gives client threads their Mux and is told when each one starts and stops.
 */
package ps;

public
interface Listener 
{

    public
    Mux
    clientMux();

    public
    void
    clientEnter( Client     client );

    public
    void
    clientExit( Client      client );

}
