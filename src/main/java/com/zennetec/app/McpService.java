/*
 * Runs the local MCP HTTP server as a foreground service with an ongoing notification that can
 * open the app or stop the service. The static server and manager fields must be set before the
 * service starts. The stop action disables the service through McpManager, and destroying the
 * service closes the server it took at creation.
 */
package com.zennetec.app;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Intent;
import android.os.Build;
import android.os.IBinder;

import org.json.JSONObject;

/** Foreground service that keeps the local MCP HTTP server alive and closes it on destroy. */
public final class McpService extends Service {
    public static McpHttpServer server;
    public static McpManager manager;
    private McpHttpServer owned;
    @Override public void onCreate() {
        // Taking the server at creation ties this instance to that server, so onDestroy closes it
        // even if the static field changes later.
        super.onCreate(); owned = server;
        // Notification channels exist only from Android O; older versions build without one.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O)
            getSystemService(NotificationManager.class).createNotificationChannel(new NotificationChannel("mcp_service", "MCP 服务", NotificationManager.IMPORTANCE_LOW));
        PendingIntent open = PendingIntent.getActivity(this, 41, new Intent(this, MainActivity.class), PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT);
        // The stop action sends an Intent back to this service, which onStartCommand handles.
        PendingIntent stop = PendingIntent.getService(this, 42, new Intent(this, McpService.class).setAction("stop"), PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT);
        Notification n = (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O ? new Notification.Builder(this, "mcp_service") : new Notification.Builder(this)).setSmallIcon(android.R.drawable.ic_menu_share).setContentTitle("AutoGG MCP 服务").setContentText("本机 127.0.0.1:8771 · 使用访问令牌连接").setContentIntent(open).setOngoing(true).addAction(android.R.drawable.ic_media_pause, "关闭服务", stop).build();
        // Request code 41 is reused here as the notification id.
        startForeground(41, n);
    }
    /**
     * Stopping persists enabled=false and runs the manager's lifecycle; any failure is ignored so
     * the service still stops. START_NOT_STICKY keeps the system from restarting it after a kill.
     */
    @Override public int onStartCommand(Intent i, int f, int s) { if (i != null && "stop".equals(i.getAction())) { try { if (manager != null) manager.service(new JSONObject().put("enabled", false)); } catch (Exception ignored) {} stopSelf(); } return START_NOT_STICKY; }
    @Override public IBinder onBind(Intent i) { return null; }
    /**
     * The null check covers a service created before the static server was set.
     */
    @Override public void onDestroy() { if (owned != null) owned.close(); super.onDestroy(); }
}
