package app.res;

/** A pending runtime-permission request; its callback learns whether it was granted. */
public class PermissionRequest {
    public interface PermissionCallback {
        void onResult(boolean granted);
    }
}
