/*
 * Runs either as a JMX client or as a host for a demo MBean, chosen by the number of arguments.
 * With more than one argument, it connects over RMI to a local JMX agent, reads the ObjectName of
 * every registered MBean and logs their canonical names at trace level, then closes the connector
 * in finally. Otherwise it registers a Hello instance on the platform MBean server under a fixed
 * multi-key ObjectName. It then loops forever, logging every five seconds, so the process stays
 * up. Hello's attributes span several kinds of values: open CompositeData, a raw HashMap holding a
 * null value, an Exception, the bean itself and a plain object.
 */
package jmxtest;

import java.lang.management.ManagementFactory;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;

import javax.management.MBeanServer;
import javax.management.ObjectName;
import javax.management.openmbean.CompositeData;
import javax.management.openmbean.CompositeDataSupport;
import javax.management.openmbean.CompositeType;
import javax.management.openmbean.OpenDataException;
import javax.management.openmbean.OpenType;
import javax.management.openmbean.SimpleType;
import javax.management.remote.JMXConnector;
import javax.management.remote.JMXConnectorFactory;
import javax.management.remote.JMXServiceURL;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Простой тест JMX. Запускается через метод main -
 * если аргументов 1 или ноль, то создаёт сервер JMX и регистрирует MBean.
 * В остальных случаях подключается к серверу, получает ObjectName-ы
 * MBean-ов и логирует их.
 * Логирует используя slf4j.
 */
public class JmxTest
{

    /**
     * Standard MBean interface: by the JMX naming convention, Hello implementing HelloMBean makes
     * each getX/setX pair a read-write attribute and sayHello an operation, while the constants
     * value and string are plain interface fields, not attributes.
     */
    public interface HelloMBean
    {
        /**
         * Not an open type, so the Stuff attribute carries a serialized Java object rather than
         * open data.
         */
        public static class Stuff
        {
            @Override
            public String toString()
            {
                return "OMG!!! STUFFF!!!!!";
            }
        }
        public void sayHello();

        public String getMessage();

        public void setMessage( String message );
        
        public CompositeData getC();
        public void setC( CompositeData c );
        
        public HashMap getMap();
        public void setMap( HashMap map );

        public Exception getException();
        public void setException( Exception ex );
        
        public HelloMBean getSelf();
        public void setSelf( HelloMBean self );

        public Stuff getStuff();
        public void setStuff( Stuff stuff );

        static final int value = 12;
        static final String string = "bebebe";
        
        
    }

    public static class Hello implements HelloMBean
    {
        public Hello()
        {
            // The third entry maps "opss" to null, which HashMap accepts.
            this.map.put( "test", 1 );
            this.map.put( "demo", 2 );
            this.map.put( "opss", null );
        }
        
        @Override
        public void sayHello()
        {
            System.out.println( this.message );
        }
        @Override
        public CompositeData getC()
        {
            // A new CompositeType and data set are built on every read; the names, descriptions
            // and types arrays must have equal length and line up by index.
            final String[] itemNames = {
                "badger1", "badger2", "badger3"};
            final String[] itemDescriptions = {
                "badger1_description",
                "badger2_description",
                "badger3_description"};

            // build corresponding types array
            final OpenType[] itemTypes = {
                    SimpleType.STRING, SimpleType.STRING,
                    SimpleType.STRING};
            try
            {
            // build final CompositeType
                final CompositeType compositeType = new CompositeType(
                    "badger composite type",
                    "badger composite type description", itemNames,
                    itemDescriptions, itemTypes);
	
            // build and return final composite data
                final Map<String, Object> items = new HashMap<>();
                // Empty string, null and the literal text "null" are three distinct item values,
                // since CompositeDataSupport accepts null values.
                items.put( itemNames[0], "" );
                items.put( itemNames[1], null );
                items.put( itemNames[2], "null" );
                return new CompositeDataSupport( compositeType, items );
            }
            catch( final OpenDataException ode )
            {
                // If the type definition is rejected, the stack trace is printed and the attribute
                // reads as null.
                ode.printStackTrace();
                return null;
            }

        }
        
        @Override
        public void setC( CompositeData c ){}

        @Override
        public String getMessage()
        {
            return this.message;
        }

        @Override
        public void setMessage( String message )
        {
            this.message = message;
        }
        
        @Override
        public HashMap getMap()
        {
            return this.map;
        }

        @Override
        public void setMap( HashMap map )
        {
        }
        
        @Override
        public Stuff getStuff()
        {
            return this.stuff;
        }

        @Override
        public void setStuff( Stuff stuff )
        {
        }

        @Override
        public Exception getException()
        {
            // A fresh exception is created on each read, so no instance is kept between reads.
            return new Exception( "bebebe" );
        }

        @Override
        public void setException( Exception ex )
        {
        }

        @Override
        public HelloMBean getSelf()
        {
            // Returns this same instance, whose toString below supplies its displayed text.
            return this;
        }

        @Override
        public void setSelf( HelloMBean self )
        {
        }

        @Override
        public String toString()
        {
            return "OMG!!! SELF!";
        }

        private final Stuff stuff = new Stuff();
        private String message = "Hello World3";
        private HashMap<String, Object> map = new HashMap<>();
    }

    /**
     * Основной метод. Либо стартует как сервер JMX либо как клиент
     * подключается к серверу и выводит список MBeanов в журнал.
     * Журналирует используя slf4j.
     */
    public static void main( String[] args )
    {
        Logger logger = LoggerFactory.getLogger( JmxTest.class );
        logger.info( "Started new" );
        JMXConnector jmxc = null;
        try
        {
            // More than one argument selects client mode; zero or one argument registers the bean
            // instead.
            if (args.length > 1)
            {
                JMXServiceURL url = new JMXServiceURL( "service:jmx:rmi:///jndi/rmi://127.0.0.1:12340/jmxrmi" );
                logger.trace( "connecting to JMX agent at {}", url );
                // A null environment map means default connector settings and no credentials.
                jmxc = JMXConnectorFactory.connect( url, null );
                
                // Passing null for both name and query matches every MBean on the remote server.
                Set<ObjectName> beans = jmxc.getMBeanServerConnection().queryNames( null, null );
                logger.trace( "object count: {}", beans.size() );
                String beanNames = "";
                for( ObjectName bean : beans )
                    beanNames += bean.getCanonicalName() + "\r\n";
                logger.trace("done");
                logger.trace(beanNames);
                return;
            }

            // ObjectName keys are case-sensitive, so type and Type are two separate properties,
            // and the canonical name lists keys sorted lexicographically.
            String name = "com.zabbix:type=Hello,name=ZabbixHello, custom=value,ключ=значение,Type=NotHello";
            MBeanServer mbs = ManagementFactory.getPlatformMBeanServer();

            ObjectName oName = new ObjectName( name );

            // Registering a second bean under the same name throws, and the catch below prints
            // that exception.
            mbs.registerMBean( new Hello(), oName );

            // Never exits normally; only an exception such as an interrupt during sleep ends the
            // loop.
            while( true )
            {
                logger.trace( "bebebe") ;
                Thread.sleep( 5000 );
            }
        }
        catch( Exception ex )
        {
            ex.printStackTrace();
        } 
        finally
        {
            // jmxc is non-null only in client mode, and errors from close are ignored.
            try { if (null != jmxc) jmxc.close(); }
            catch( Exception ex2 ) {};
        }
    }
}
