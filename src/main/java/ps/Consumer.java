/*
 * A Listener that also receives each message the Reader decodes, through update.
 */
package ps;

import com.google.protobuf.Message;

public
interface Consumer
    extends Listener 
{

    public
    void
    update( Message     message );

}
