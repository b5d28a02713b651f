/*
 * Checks that HeaderHelper keeps a proxy's type, host and port for a context and that getProxy
 * hands them back only after the proxy has been switched on.
 */
package app.theme;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import android.content.Context;

import java.net.InetSocketAddress;
import java.net.Proxy;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
@Config(application = android.app.Application.class)
public class HeaderHelperTest {

    @Test
    public void savedProxyComesBackWithItsTypeOnlyWhenEnabled() {
        Context context = RuntimeEnvironment.getApplication();
        HeaderHelper.saveProxy(context, Proxy.Type.SOCKS, "proxy.example", 1080);
        // Saving a proxy does not switch it on, so getProxy still returns null.
        assertNull(HeaderHelper.getProxy(context));

        HeaderHelper.setProxyEnabled(context, true);
        Proxy proxy = HeaderHelper.getProxy(context);
        assertEquals(Proxy.Type.SOCKS, proxy.type());
        InetSocketAddress address = (InetSocketAddress) proxy.address();
        assertEquals("proxy.example", address.getHostString());
        assertEquals(1080, address.getPort());

        // Saving again replaces the stored type, and the enabled flag stays on, so the new HTTP
        // type comes back.
        HeaderHelper.saveProxy(context, Proxy.Type.HTTP, "proxy.example", 8080);
        assertEquals(Proxy.Type.HTTP, HeaderHelper.getProxy(context).type());
    }
}
