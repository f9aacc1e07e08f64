/*
 * Stand-in for the application server (it cannot be had here). It starts the real JNP naming
 * server (jboss jnpserver) on localhost and binds the remote homes under the names the tools look
 * up. Each home's create() exports a new remote session, whose remove() unexports it; the
 * sessions share one ServerState, kept in memory for the server's life. Sign-in is not rebuilt:
 * no password is checked.
 *
 * Start: java -cp 'target/virtuo/lib/*' stubs.appserver.ApplicationServer [port]   (1099 by default)
 */
package stubs.appserver;

import com.valvalia.kpi.mapping.ejb.KPICacheAccessorHome;
import com.watchmark.prospect.enterprise.api.client.WmAgentActivitySessionHome;
import com.watchmark.prospect.enterprise.api.client.WmDataSourceSessionHome;
import com.watchmark.prospect.enterprise.api.client.WmHolidaySessionHome;
import com.watchmark.prospect.enterprise.api.client.WmLdapApiSessionHome;

import java.lang.reflect.InvocationHandler;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.rmi.Remote;
import java.rmi.server.UnicastRemoteObject;
import java.util.ArrayList;
import java.util.List;

import javax.naming.InitialContext;

import org.jnp.server.Main;
import org.jnp.server.NamingBeanImpl;

public class ApplicationServer
{
    /** The bound homes, held so that they live as long as the server. */
    private static final List<Object> HOMES = new ArrayList<Object>();

    private final Main jnp;

    private ApplicationServer(Main jnp)
    {
        this.jnp = jnp;
    }

    public static void main(String[] args) throws Exception
    {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : 1099;
        start(port);
        System.out.println("Application server stand-in listening on jnp://localhost:" + port);
    }

    public static ApplicationServer start(int port) throws Exception
    {
        System.setProperty("java.naming.factory.initial", "org.jnp.interfaces.NamingContextFactory");
        System.setProperty("java.naming.factory.url.pkgs", "org.jboss.naming:org.jnp.interfaces");
        System.setProperty("java.rmi.server.hostname", "localhost");
        NamingBeanImpl naming = new NamingBeanImpl();
        naming.start();
        Main jnp = new Main();
        jnp.setNamingInfo(naming);
        jnp.setPort(port);
        jnp.setBindAddress("localhost");
        jnp.setRmiPort(0);
        jnp.setRmiBindAddress("localhost");
        jnp.start();

        ServerState state = ServerState.load();
        InitialContext context = new InitialContext();
        bind(context, "WmDataSourceHome", WmDataSourceSessionHome.class, state);
        bind(context, "WmHolidayHome", WmHolidaySessionHome.class, state);
        bind(context, "WmAgentActivityHome", WmAgentActivitySessionHome.class, state);
        bind(context, "WmLdapApiHome", WmLdapApiSessionHome.class, state);
        bind(context, "KPICacheSession", KPICacheAccessorHome.class, state);
        context.close();
        return new ApplicationServer(jnp);
    }

    public void stop()
    {
        jnp.stop();
    }

    /** Binds a home whose create() gives a session of the type create() returns. */
    private static void bind(InitialContext context, String name, Class<?> homeType, ServerState state)
        throws Exception
    {
        Class<?> sessionType = homeType.getMethod("create").getReturnType();
        Object home = Proxy.newProxyInstance(homeType.getClassLoader(), new Class[] {homeType},
            new InvocationHandler()
            {
                public Object invoke(Object proxy, Method method, Object[] args) throws Throwable
                {
                    if (method.getDeclaringClass() == Object.class)
                        return method.invoke(this, args);
                    Object session = Proxy.newProxyInstance(sessionType.getClassLoader(),
                        new Class[] {sessionType}, new Session(state));
                    return UnicastRemoteObject.exportObject((Remote) session, 0);
                }
            });
        HOMES.add(home);
        context.bind(name, UnicastRemoteObject.exportObject((Remote) home, 0));
    }

    /** One remote session: its calls go to the shared state, one at a time. */
    private static final class Session implements InvocationHandler
    {
        private final ServerState state;

        Session(ServerState state)
        {
            this.state = state;
        }

        public Object invoke(Object proxy, Method method, Object[] args) throws Throwable
        {
            if (method.getDeclaringClass() == Object.class)
                return method.invoke(this, args);
            if (method.getName().equals("remove"))
            {
                UnicastRemoteObject.unexportObject((Remote) proxy, true);
                return null;
            }
            synchronized (state)
            {
                try
                {
                    return method.invoke(state, args);
                }
                catch (InvocationTargetException e)
                {
                    throw e.getCause();
                }
            }
        }
    }
}
