/*
 * Tests the JMX demo end to end by starting the server in a child JVM and reading its merged
 * output from a temp file, then either talking to it with a JMX connector or running the client
 * in-process. startServer, waitFor and stop share that log file and the fixed port 12340. Each
 * test stops its server in a finally block, so the port is free for the next test.
 */
package jmxtest;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.PrintStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Map;

import javax.management.Attribute;
import javax.management.MBeanServerConnection;
import javax.management.ObjectName;
import javax.management.openmbean.CompositeData;
import javax.management.remote.JMXConnector;
import javax.management.remote.JMXConnectorFactory;
import javax.management.remote.JMXServiceURL;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.Timeout;

/**
 * Runs the server as README starts it, in a child JVM with remote JMX on port 12340, and the
 * client through JmxTest.main.
 */
@Timeout( 60 )
public class JmxTestTest
{
    @Test
    public void serverExposesHelloMBean() throws Exception
    {
        Path out = Files.createTempFile( "jmxtest", ".log" );
        Process server = startServer( out );
        try( JMXConnector jmxc = JMXConnectorFactory.connect(
            new JMXServiceURL( "service:jmx:rmi:///jndi/rmi://127.0.0.1:12340/jmxrmi" ) ) )
        {
            MBeanServerConnection mbsc = jmxc.getMBeanServerConnection();
            // The pattern matches a Hello MBean in any domain and with any other keys, and the
            // first match is taken; if none is registered, next() throws.
            ObjectName hello = mbsc.queryNames( new ObjectName( "*:type=Hello,*" ), null ).iterator().next();
            assertEquals( "Hello World3", mbsc.getAttribute( hello, "Message" ) );

            CompositeData c = (CompositeData) mbsc.getAttribute( hello, "C" );
            // These three checks keep apart an empty string, a real null and the four-character
            // string "null" in the composite.
            assertEquals( "", c.get( "badger1" ) );
            assertNull( c.get( "badger2" ) );
            assertEquals( "null", c.get( "badger3" ) );

            Map<?, ?> map = (Map<?, ?>) mbsc.getAttribute( hello, "Map" );
            // The map values are compared as boxed Integer, so a Long 1 would fail this check.
            assertEquals( 1, map.get( "test" ) );
            assertEquals( 2, map.get( "demo" ) );
            assertTrue( map.containsKey( "opss" ) );
            assertNull( map.get( "opss" ) );

            // The new message is set before sayHello is invoked, so the server prints the test's
            // text and waitFor can find it in the log.
            mbsc.setAttribute( hello, new Attribute( "Message", "Hello from the test" ) );
            mbsc.invoke( hello, "sayHello", null, null );
            waitFor( out, "Hello from the test" );
        }
        finally
        {
            stop( server );
        }
    }

    @Test
    public void clientLogsHelloMBeanName() throws Exception
    {
        Process server = startServer( Files.createTempFile( "jmxtest", ".log" ) );
        try
        {
            // The leading comma means some other key comes before type, and the Cyrillic key only
            // matches if runClient decodes stderr as UTF-8.
            assertTrue( runClient().contains( ",type=Hello,ключ=значение" ) );
        }
        finally
        {
            stop( server );
        }
    }

    @Test
    public void clientReportsFailedConnection() throws Exception
    {
        // No server is started here, so the client's connect to the port must fail.
        assertTrue( runClient().contains( "Connection refused" ) );
    }

    private static Process startServer( Path out ) throws Exception
    {
        // The same JDK and classpath as the test run the child JVM, with remote JMX opened without
        // authentication or SSL. RMI stubs use the loopback address.
        Process server = new ProcessBuilder( System.getProperty( "java.home" ) + File.separator + "bin" + File.separator + "java",
            "-Dcom.sun.management.jmxremote.port=12340",
            "-Dcom.sun.management.jmxremote.authenticate=false",
            "-Dcom.sun.management.jmxremote.ssl=false",
            "-Djava.rmi.server.hostname=127.0.0.1",
            "-cp", System.getProperty( "java.class.path" ), "jmxtest.JmxTest" )
            .redirectErrorStream( true ).redirectOutput( out.toFile() ).start();
        try
        {
            // The keep-alive line is logged once the MBean is registered.
            waitFor( out, "bebebe" );
        }
        catch( Exception ex )
        {
            // The child is killed before rethrowing, so a failed start does not leave it holding
            // the port.
            stop( server );
            throw ex;
        }
        return server;
    }

    private static void stop( Process server ) throws Exception
    {
        // Waiting for exit lets the process close its sockets before the next test binds the port
        // again.
        server.destroyForcibly().waitFor();
    }

    private static void waitFor( Path out, String text ) throws Exception
    {
        // This has no limit of its own; the class-level 60-second timeout ends a wait for text
        // that never appears.
        while( !Files.readString( out ).contains( text ) )
            Thread.sleep( 100 );
    }

    /** Runs the client as README does and returns what it logged. */
    private static String runClient()
    {
        ByteArrayOutputStream err = new ByteArrayOutputStream();
        PrintStream old = System.err;
        // Autoflush pushes every write into the buffer, and UTF-8 matches the decoding at the end.
        System.setErr( new PrintStream( err, true, StandardCharsets.UTF_8 ) );
        try
        {
            JmxTest.main( new String[] { "list", "all" } );
        }
        finally
        {
            // The real stderr is restored even if main throws.
            System.setErr( old );
        }
        return err.toString( StandardCharsets.UTF_8 );
    }
}
