/*
 * Stores one proxy setting in the private SharedPreferences file "PSettings". saveProxy writes the
 * type name and host as hex of their bytes plus a plain int port. getProxy decodes them with
 * PermissionUtils.hexToString, but only while the separate isEnabled flag is true. So a saved
 * proxy stays unused until setProxyEnabled(context, true) is called.
 */
package app.theme;

import android.content.Context;
import android.content.SharedPreferences;

import java.net.InetSocketAddress;
import java.net.Proxy;

public class HeaderHelper {


    public static Proxy getProxy(Context context) {
        String typeName,hexHost;
        int port;
        // When the flag is off, null is returned without reading the stored fields.
        if (!HeaderHelper.isProxyEnabled(context)) return null;
        SharedPreferences prefs= context.getSharedPreferences("PSettings", Context.MODE_PRIVATE);

        hexHost =prefs.getString("128475738457657485748573859439875",null);
        // With no stored type, the default is the hex of "HTTP", which decodes back to "HTTP".
        typeName =PermissionUtils.hexToString(prefs.getString("14858834835738593443987345",PermissionUtils.bytesToHex("HTTP".getBytes())));
        port =prefs.getInt("883475638375573611020101220101202",-1);

        // Both a host and a port must be stored. The port uses -1 to mean none saved.
        if (hexHost != null && port != -1) {
            Proxy.Type proxyType=Proxy.Type.HTTP;
            // "SOCKS" selects a SOCKS proxy, and "DIRECT" returns Proxy.NO_PROXY, ignoring host
            // and port. Any other name stays HTTP.
            if (typeName.equals("SOCKS")) proxyType=Proxy.Type.SOCKS;
            if (typeName.equals("DIRECT")) return Proxy.NO_PROXY;

            return  new Proxy(proxyType, new InetSocketAddress(PermissionUtils.hexToString(hexHost),port));
        }
        return null;
    }

    public static boolean isProxyEnabled(Context context) {
        SharedPreferences prefs= context.getSharedPreferences("PSettings", Context.MODE_PRIVATE);
        return prefs.getBoolean("isEnabled",false);
    }

    public static void setProxyEnabled(Context context,boolean enabled) {
        SharedPreferences prefs= context.getSharedPreferences("PSettings", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor=prefs.edit();
        editor.putBoolean("isEnabled",enabled);
        editor.apply();
    }

    public static void saveProxy(Context context,Proxy.Type type,String host,int port) {
        SharedPreferences prefs= context.getSharedPreferences("PSettings", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor=prefs.edit();
        // A null type matches none of the checks below and is stored as "HTTP".
        String typeName="HTTP";
        if (type== Proxy.Type.HTTP) typeName="HTTP";
        if (type== Proxy.Type.SOCKS ) typeName="SOCKS";
        if (type== Proxy.Type.DIRECT ) typeName="DIRECT";

        // Type and host name are stored hex-encoded
        editor.putString("14858834835738593443987345",PermissionUtils.bytesToHex(typeName.getBytes()));
        editor.putString("128475738457657485748573859439875",PermissionUtils.bytesToHex(host.getBytes()));
        // Writes only type, host and port. The enabled flag is left as it was.
        editor.putInt("883475638375573611020101220101202",port);
        editor.apply();
    }

}
