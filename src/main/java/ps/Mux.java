/*
 * Maps registered protobuf file classes to one-byte tags so that mixed message types can share a
 * single stream. register builds a Binding per file class and indexes its message descriptors.
 * enter with a Writer sends the binding list, and enter with a Reader checks it; read and write
 * then frame each message. committed is set by either enter and cleared by either exit, and
 * register refuses to run while it is set.
 */
package ps;

import com.google.protobuf.CodedInputStream;
import com.google.protobuf.CodedOutputStream;
import com.google.protobuf.Descriptors;
import com.google.protobuf.Message;

import java.io.IOException;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Carries protobuf messages over one stream. The writer sends "mux", a count byte, then each
 * binding's length-prefixed class name. Each message then goes out as a binding tag byte, a
 * message type index byte and the encoded message behind its varint length. Both peers must
 * register the same proto classes in the same order.
 */
public final
class Mux
{

    /**
     * Thrown by register while a stream is active between enter and exit.
     */
    public static final
    class Committed
        extends IllegalStateException 
    {}


    /**
     * One registered proto file class. Its tag is its position in the bindings list, and it reads
     * and writes that file's top-level message types.
     */
    public static final
    class Binding
    {


        /**
         * Raised for tags or message types that no binding covers. It is unchecked, so the
         * IOException handlers in Reader and Writer do not catch it.
         */
        public static final
        class Unknown
            extends IllegalStateException
        {

            public
            Unknown( int tag )
            {
                super( "Unknown binding tag '" + tag + "'." );
            }

            public
            Unknown( Message message )
            {
                super( "Unbound message type '" + message.getClass().getName() + "'" );
            }

            public 
            Unknown( Binding binding,
                     int     tag )
            {
                super( "Unknown binding tag '" + tag +
                       "' in '" + binding.name + "'." );
            }

            public 
            Unknown( Binding binding,
                     String  type )
            {
                super( "Unknown binding for '" + type +
                       "' in '" + binding.name + "'." );
            }

        }


        /**
         * Ties one message Descriptor to its generated class and to that class's static
         * parseFrom(CodedInputStream), which is looked up reflectively once.
         */
        public static final
        class BoundDescriptor
        {

            public final Descriptors.Descriptor messageDescriptor;

            public final Class messageClass;

            public final String name;

            public final int index;

            private final Method parseFrom;

            BoundDescriptor( Class                  proto,
                             Descriptors.Descriptor type )
            {
                this.messageDescriptor = type;
                try {
                    // Generated message classes are nested in the outer proto class, so the binary
                    // name is the outer name, '$' and the message name.
                    this.messageClass = 
                        Class.forName( proto.getName() + '$' + type.getName() );
                } catch ( ClassNotFoundException exc ) { 
                    throw new IllegalStateException( exc ); 
                }
                this.name = this.messageClass.getName();
                // This is the position among the file's top-level messages. write sends it, and
                // read uses it as a list index, which works because messageTypes is built in the
                // same order.
                this.index = type.getIndex();
                try {
                    this.parseFrom =
                        this.messageClass.getMethod( "parseFrom",
                                                     CodedInputStream.class );
                } catch ( NoSuchMethodException exc ) {
                    throw new IllegalStateException( this.messageClass.getName(), exc );
                }
            }


            /**
             * Invokes the static parser and rethrows the IOException it raised, unwrapped from the
             * reflection wrapper.
             */
            public
            Message
            parseFrom( CodedInputStream in )
                throws IOException
            {
                try {
                    return (Message) this.parseFrom.invoke( null, in );
                } catch ( InvocationTargetException iox ) {
                    throw (IOException) iox.getCause();
                } catch ( IllegalAccessException exc ) {
                    throw new IllegalStateException( exc );
                }
            }

        }



        public final String name;

        public final Class protoClass;

        public final Descriptors.FileDescriptor protoDescriptor;

        public final int tag;

        /**
         * The class name bytes with a leading length byte, sent unchanged in the stream head.
         */
        final byte[] lenDesc;

        public final List<BoundDescriptor> messageTypes;


        Binding( Class                         proto,
                 Descriptors.FileDescriptor    desc,
                 int                           tag )
        {
            this.name = proto.getName();
            // The name length must fit in the one length byte.
            if ( 255 < this.name.length() ) {
                throw new IllegalArgumentException( "Proto class name '" + name + "' string " +
                                                    "length exceeded bindable limits" );
            }
            this.protoClass = proto;
            this.protoDescriptor = desc;
            this.tag = tag;
            {
                /*
                 * Class name prefixed by its length in one byte
                 */
                final int len = this.name.length();
                final byte[] buf = new byte[len+1];
                // This deprecated getBytes keeps only the low eight bits of each char.
                this.name.getBytes( 0, len, buf, 1 );
                buf[0] = (byte) len;
                this.lenDesc = buf;
            }
            {
                final List<Descriptors.Descriptor> messageTypes = desc.getMessageTypes();
                // The type index travels as one byte, which limits each file to 255 types.
                if ( 255 < messageTypes.size() ) {
                    throw new IllegalArgumentException( "Proto '" + name + "' number of " +
                                                        "message types exceeded bindable " +
                                                        "limits" );
                }
                this.messageTypes = new  ArrayList<BoundDescriptor>();
                for ( Descriptors.Descriptor type : messageTypes ) {
                    this.messageTypes.add( new BoundDescriptor( proto, type ));
                }
            }
        }
        

        public
        boolean
        in( Class        proto )
        {
            return proto.equals( this.protoClass );
        }

        @Override
        public
        String
        toString()
        {
            return this.name;
        }


        /**
         * True when desc equals the stored name bytes with the length byte skipped, so the two
         * lengths must differ by exactly one.
         */
        boolean
        validate( byte[] desc )
        {
            final byte[] lenDesc = this.lenDesc;
            if ( lenDesc.length == desc.length + 1 ) {
                for ( int count = desc.length, cc = 0; cc < count; cc++ ) {
                    if ( lenDesc[cc+1] != desc[cc] ) {
                        return false;
                    }
                }
                return true;
            } else return false;
        }


        /**
         * Reads a type index byte and a varint length, then parses that many bytes as the indexed
         * message type; an index beyond the list throws Unknown.
         */
        Message
        read( CodedInputStream in )
            throws IOException,
                   Unknown
        {
            final int tag = in.readRawByte() & 0xFF;
            final BoundDescriptor md = ( tag < this.messageTypes.size() ) ? this.messageTypes.get( tag ) : null;
            if ( null != md ) {
                // The length in front of the message keeps parseFrom from reading into the next one.
                final int limit = in.pushLimit( in.readRawVarint32() );
                final Message m = md.parseFrom( in );
                in.popLimit( limit );
                return m;
            } else throw new Unknown( this, tag );
        }


        /**
         * Writes the type index byte, then the message behind its varint length, and flushes so
         * each message leaves at once. For example, a 5-byte message of the second type gives
         * bytes 1 and 5, then the five message bytes.
         */
        void
        write( Message                                 m,
               Descriptors.Descriptor                  md,
               CodedOutputStream                       out )
            throws IOException
        {
            final int tag = md.getIndex();
            out.writeRawByte( tag );
            out.writeMessageNoTag( m );
            out.flush();
        }

    }


    /**
     * Magic bytes that open every stream; the head's fourth byte is the binding count.
     */
    private static final byte[] Head = { 'm', 'u', 'x' };


    /**
     * Registered bindings; a binding's list position is the tag written before each of its
     * messages.
     */
    private final List<Binding> bindings;

    /**
     * Maps each bound message descriptor to its binding, so write can find the tag for a message.
     */
    private final Map<Descriptors.Descriptor,Binding> bindingsMap;

    /**
     * Set by enter and cleared by exit; while it is true, register throws Committed.
     */
    private volatile boolean committed;
    

    public
    Mux()
    {
        this.bindings = new ArrayList<Binding>();
        this.bindingsMap = new HashMap<Descriptors.Descriptor,Binding>();
    }


    /**
     * Calls the class's static getDescriptor reflectively. Any failure inside, including a null
     * descriptor, is rethrown as IllegalArgumentException carrying the class name.
     */
    public
    void
    register( Class                         proto )
        throws IllegalArgumentException,
               IllegalStateException
    {
        if ( this.committed ) {
            throw new Committed();
        }
        try {
            final Method m = proto.getMethod( "getDescriptor" );
            final Descriptors.FileDescriptor protoDesc =
                (Descriptors.FileDescriptor) m.invoke( null );
            if ( null != protoDesc ) {
                register( proto, protoDesc );
            } else throw new IllegalArgumentException( "Missing file descriptor in '" +
                                                       proto.getName() + "'" );
        } catch ( Exception exc ) {
            throw new IllegalArgumentException( proto.getName(), exc );
        }
    }

    /**
     * Registering the same class twice does nothing. Tags run from 0 to 126, so a 128th
     * registration throws.
     */
    private void
    register( Class                       clas,
              Descriptors.FileDescriptor  proto )
    {
        final List<Binding> bindings = this.bindings;
        final int index = bindings.size();
        if ( index < 127 ) {
            for ( Binding current : bindings ) {
                if ( current.in( clas )) {
                    return;
                }
            }
            final Binding binding = 
                new Binding( clas, proto, index );
            bindings.add( binding );
            {
                final Map<Descriptors.Descriptor,Binding> bindingsMap = 
                    this.bindingsMap;
                for ( Binding.BoundDescriptor type : binding.messageTypes ) {
                    bindingsMap.put( type.messageDescriptor, binding );
                }
            }
        } else throw new IllegalArgumentException( "Maximum number of bindings exceeded" );
    }


    /**
     * Reads the protocol head and checks that the peer's bindings
     * match ours in number and order.
     */
    public
    void
    enter( Reader                   reader,
           CodedInputStream         in )
        throws IOException
    {
        // Set before reading, so no binding can be added while the peer's list is being compared.
        this.committed = true;
        
        final byte[] head = in.readRawBytes( 4 );
        if ( Head[0] == head[0] && Head[1] == head[1] && Head[2] == head[2] ) {
            final List<Binding> bindings = this.bindings;
            if ( ( head[3] & 0xFF ) == bindings.size() ) {
                for ( Binding binding : bindings ) {
                    // Each peer name arrives as a length byte followed by that many bytes, and is
                    // compared with the binding at the same position.
                    final int len = in.readRawByte() & 0xFF;
                    final byte[] buf = in.readRawBytes( len );
                    if ( !binding.validate( buf )) {
                        throw new IOException( "Error in mux bindings order" );
                    }
                }
            } else throw new IOException( "Error in mux bindings number" );
        } else throw new IOException( "Missing mux protocol head" );
    }


    /**
     * Sends the head: "mux", the binding count, then each binding's length-prefixed name in tag
     * order. It flushes so the peer can check the head before any message arrives.
     */
    public
    void
    enter( Writer                   writer,
           CodedOutputStream        out )
        throws IOException
    { 
        this.committed = true;

        out.writeRawBytes( Head );
        {
            final List<Binding> bindings = this.bindings;
            out.writeRawByte( bindings.size() );
            for ( Binding current : bindings ) {
                out.writeRawBytes( current.lenDesc );
            }
        }
        out.flush();
    }


    /**
     * Both exits clear the one shared flag, so when a Reader and a Writer share this Mux, the
     * first to exit reopens registration.
     */
    public
    void
    exit( Writer                    writer )
    {
        this.committed = false;
    }


    public
    void
    exit( Reader                    reader )
    {
        this.committed = false;
    }


    /**
     * Reads the binding tag byte and lets that binding read the rest. For example, tag 0, index 1,
     * length 5 and five bytes decode one message.
     */
    public
    Message
    read( CodedInputStream in )
        throws IOException,
               Binding.Unknown
    {
        final int tag = in.readRawByte() & 0xFF;
        final Binding binding = ( tag < this.bindings.size() ) ? this.bindings.get( tag ) : null;
        if ( null != binding ) {
            return binding.read( in );
        } else throw new Binding.Unknown( tag );
    }


    /**
     * Finds the binding from the message's descriptor, then writes its tag, the type index and the
     * length-prefixed body. A message from an unregistered file throws Unknown before anything is
     * written.
     */
    public
    void
    write( Message                                  m,
           CodedOutputStream                        out )
        throws IOException,
               Binding.Unknown
    {
        final Descriptors.Descriptor md = m.getDescriptorForType();
        final Binding binding = this.bindingsMap.get( md );
        if ( null != binding ) {
            out.writeRawByte( binding.tag );
            binding.write( m, md, out );
        } else throw new Binding.Unknown( m );
    }

}
