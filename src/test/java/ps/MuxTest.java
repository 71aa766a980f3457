/*
 * Tests for Mux registration and for the handshake a writer sends and a reader checks. Handshakes
 * are made by entering a Mux on the writing side with no Writer and capturing the bytes, then
 * replayed into fresh Muxes entered on the reading side, whose IOException message tells which
 * check refused them.
 */
package ps;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

import com.google.protobuf.CodedInputStream;
import com.google.protobuf.CodedOutputStream;
import com.google.protobuf.DescriptorProtos;
import com.google.protobuf.compiler.PluginProtos;

import java.io.ByteArrayOutputStream;
import java.io.IOException;

import org.junit.Test;

public class MuxTest
{

    /**
     * Registers the classes in the order given, which is the order their bindings take in the
     * handshake.
     */
    private static Mux Of( Class... protos )
    {
        final Mux mux = new Mux();
        for ( Class proto : protos ) {
            mux.register( proto );
        }
        return mux;
    }

    /**
     * The handshake that a writer with these bindings sends.
     */
    private static byte[] Handshake( Mux mux )
        throws IOException
    {
        final ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        mux.enter( (Writer) null, CodedOutputStream.newInstance( bytes ));
        return bytes.toByteArray();
    }

    @Test
    public void registerIsRefusedWhileEntered()
        throws IOException
    {
        final Mux mux = Of( DescriptorProtos.class );
        // Entering commits the bindings: register throws Mux.Committed until exit, after which it
        // succeeds again.
        Handshake( mux );
        try {
            mux.register( PluginProtos.class );
            fail( "registered while entered" );
        } catch ( Mux.Committed expected ) {
        }
        mux.exit( (Writer) null );
        mux.register( PluginProtos.class );
    }

    @Test
    public void registeringTwiceMakesOneBinding()
        throws IOException
    {
        // A class registered twice yields a single binding, so the byte at index 3 of the
        // handshake reads 1, as for one registration.
        assertEquals( 1, Handshake( Of( DescriptorProtos.class, DescriptorProtos.class ))[3] );
    }

    @Test( expected = IllegalArgumentException.class )
    public void registerRefusesAClassThatIsNoProto()
    {
        // Only a protobuf outer class is accepted; String makes register throw
        // IllegalArgumentException.
        Of( String.class );
    }

    @Test( expected = Mux.Binding.Unknown.class )
    public void writeRefusesAnUnboundMessage()
        throws IOException
    {
        // The message type belongs to PluginProtos, which this Mux never registered, so write
        // throws Mux.Binding.Unknown.
        Of( DescriptorProtos.class ).write( PluginProtos.CodeGeneratorRequest.getDefaultInstance(),
                                            CodedOutputStream.newInstance( new ByteArrayOutputStream() ));
    }

    @Test
    public void readerRefusesAnotherHandshake()
        throws IOException
    {
        final byte[] both = Handshake( Of( DescriptorProtos.class, PluginProtos.class ));
        final byte[] reversed = Handshake( Of( PluginProtos.class, DescriptorProtos.class ));
        final byte[] one = Handshake( Of( DescriptorProtos.class ));
        final byte[] headless = both.clone();
        // Overwriting the first byte breaks the protocol head; the other two carry a valid head
        // but one binding too few or both bindings swapped, and expected[cc] is the message for
        // sent[cc].
        headless[0] = 'n';
        final String[] expected = { "Missing mux protocol head", "Error in mux bindings number",
                                    "Error in mux bindings order" };
        final byte[][] sent = { headless, one, reversed };
        for ( int cc = 0; cc < sent.length; cc++ ) {
            try {
                Of( DescriptorProtos.class, PluginProtos.class )
                    .enter( (Reader) null, CodedInputStream.newInstance( sent[cc] ));
                fail( expected[cc] );
            } catch ( IOException exc ) {
                assertEquals( expected[cc], exc.getMessage() );
            }
        }
        // The matching handshake, with the same classes in the same order, must enter without
        // error.
        Of( DescriptorProtos.class, PluginProtos.class )
            .enter( (Reader) null, CodedInputStream.newInstance( both ));
    }

}
