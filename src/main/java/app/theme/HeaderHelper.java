package app.theme;

import android.content.Context;
import android.content.SharedPreferences;

import java.net.InetSocketAddress;
import java.net.Proxy;

public class HeaderHelper {


    /**
     * Returns null when the proxy is switched off, when no host was saved, or when the port is
     * still the -1 default. The host string is hex-decoded before building the address.
     */
    public static Proxy getProxy(Context context) {
        String Type,ProxyName;
        int Port;
        if (!HeaderHelper.isProxyEnabled(context)) return null;
        SharedPreferences prefs= context.getSharedPreferences("PSettings", Context.MODE_PRIVATE);

        ProxyName =prefs.getString("128475738457657485748573859439875",null);
        Type =PermissionUtils.hexToString(prefs.getString("14858834835738593443987345",PermissionUtils.bytesToHex("HTTP".getBytes())));
        Port =prefs.getInt("883475638375573611020101220101202",-1);

        if (ProxyName != null && Port != -1) {
            // A missing type, or any stored type other than "SOCKS" or "DIRECT", falls back to
            // HTTP.
            Proxy.Type mType=Proxy.Type.HTTP;
            if (Type.equals("SOCKS")) mType=Proxy.Type.SOCKS;
            if (Type.equals("DIRECT")) return Proxy.NO_PROXY;

            return  new Proxy(mType, new InetSocketAddress(PermissionUtils.hexToString(ProxyName),Port));
        }
        return null;
    }

    public static boolean isProxyEnabled(Context context) {
        SharedPreferences prefs= context.getSharedPreferences("PSettings", Context.MODE_PRIVATE);
        return prefs.getBoolean("isEnabled",false);
    }

    /**
     * Only toggles the flag. The saved host, type and port stay in place, so re-enabling reuses
     * them.
     */
    public static void setProxyEnabled(Context context,boolean Enabled) {
        SharedPreferences prefs= context.getSharedPreferences("PSettings", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor=prefs.edit();
        editor.putBoolean("isEnabled",Enabled);
        editor.apply();
    }

    /**
     * A type outside the three known values is stored as "HTTP". The port is stored as given.
     */
    public static void saveProxy(Context context,Proxy.Type type,String Proxyname,int Port) {
        SharedPreferences prefs= context.getSharedPreferences("PSettings", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor=prefs.edit();
        String mType="HTTP";
        if (type== Proxy.Type.HTTP) mType="HTTP";
        if (type== Proxy.Type.SOCKS ) mType="SOCKS";
        if (type== Proxy.Type.DIRECT ) mType="DIRECT";

        // Type and host name are stored hex-encoded
        editor.putString("14858834835738593443987345",PermissionUtils.bytesToHex(mType.getBytes()));
        editor.putString("128475738457657485748573859439875",PermissionUtils.bytesToHex(Proxyname.getBytes()));
        editor.putInt("883475638375573611020101220101202",Port);
        editor.apply();
    }

}
