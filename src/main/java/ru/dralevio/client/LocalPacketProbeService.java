/*
 * Debug-only VpnService that the local packet harness starts with either LOCAL_PACKET_START or
 * PROFILE_PACKET_START. It reports progress through static volatile fields that the harness polls.
 * On start it refuses if a customer tunnel is active or a start is already pending, then goes
 * foreground. On one worker thread it establishes a TUN that routes all IPv4 traffic except this
 * app's, and runs the core controller on that descriptor. The core config is either a fixed
 * direct-out config or one built from a private profile file that is read once. onDestroy queues
 * teardown on the same worker, so teardown always runs after any setup still in progress.
 */
package ru.dralevio.client;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.Intent;
import android.content.pm.ServiceInfo;
import android.net.VpnService;
import android.os.Build;
import android.os.ParcelFileDescriptor;
import android.os.SystemClock;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.time.Instant;
import java.util.Base64;
import java.util.Collections;
import java.util.Set;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import libv2ray.CoreCallbackHandler;
import libv2ray.CoreController;
import libv2ray.Libv2ray;

import org.json.JSONArray;
import org.json.JSONObject;

/** Debug-only synthetic NAT VPN driven by the local packet QA harness. */
public final class LocalPacketProbeService extends VpnService {
  /**
   * Takes STOPPED, STARTING, RUNNING, FAILED or REFUSED_ACTIVE_CUSTOMER_TUN; it is written from
   * both the main and the worker thread and read by the harness, so it is volatile.
   */
  static volatile String state = "STOPPED";
  static volatile long establishedAt = 0;
  static volatile long coreReadyAt = 0;
  static volatile int dnsCheckPort = 0;
  /**
   * Set on the worker thread; onStartCommand checks it to ignore starts while a session exists.
   */
  private CoreController core;
  private ParcelFileDescriptor tun;
  private final ExecutorService worker = Executors.newSingleThreadExecutor();

  @Override
  public int onStartCommand(Intent intent, int flags, int startId) {
    if (!BuildConfig.DEBUG
        || intent == null
        || (!"LOCAL_PACKET_START".equals(intent.getAction())
            && !"PROFILE_PACKET_START".equals(intent.getAction()))) {
      stopSelf();
      return START_NOT_STICKY;
    }
    if (TunnelSession.current().active()) {
      state = "REFUSED_ACTIVE_CUSTOMER_TUN";
      stopSelf();
      return START_NOT_STICKY;
    }
    // Ignores duplicate start commands while a core exists or setup is still pending, so only one
    // TUN is established.
    if (core != null || "STARTING".equals(state)) return START_NOT_STICKY;
    state = "STARTING";
    // Cleared so the harness never reads timestamps or a port left from a previous run.
    establishedAt = 0;
    coreReadyAt = 0;
    dnsCheckPort = 0;
    boolean privateProfile = "PROFILE_PACKET_START".equals(intent.getAction());
    String channel = "dralevio_qa_local_packets";
    getSystemService(NotificationManager.class)
        .createNotificationChannel(
            new NotificationChannel(channel, "Dralevio QA ONLY", NotificationManager.IMPORTANCE_LOW));
    Notification notification =
        new Notification.Builder(this, channel)
            .setSmallIcon(R.drawable.ic_launcher)
            .setContentTitle("Dralevio QA ONLY")
            .setContentText("Synthetic local packet control")
            .setOngoing(true)
            .build();
    // Android 14 and later require a foreground service type, so special use is passed there.
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.UPSIDE_DOWN_CAKE) {
      startForeground(63001, notification, ServiceInfo.FOREGROUND_SERVICE_TYPE_SPECIAL_USE);
    } else {
      startForeground(63001, notification);
    }
    worker.execute(
        () -> {
          try {
            VpnService.Builder builder =
                new VpnService.Builder()
                    .setSession("Dralevio QA synthetic NAT")
                    .setMtu(1280)
                    .addAddress("10.88.0.2", 32)
                    .addRoute("0.0.0.0", 0)
                    .setBlocking(false);
            for (String dns : TunnelConfig.DNS_SERVERS) builder.addDnsServer(dns);
            // This app's own sockets, including the core's outbound ones, bypass the tunnel
            // instead of looping back into it.
            builder.addDisallowedApplication(getPackageName());
            tun = builder.establish();
            // establish returns null when the VPN cannot be set up, for example after consent is
            // revoked; this is treated as a failure.
            if (tun == null) throw new IllegalStateException();
            establishedAt = SystemClock.elapsedRealtime();
            Libv2ray.initCoreEnv(getFilesDir().getAbsolutePath(), "");
            core =
                Libv2ray.newCoreController(
                    new CoreCallbackHandler() {
                      @Override
                      public long onEmitStatus(long status, String message) {
                        return 0;
                      }

                      @Override
                      public long shutdown() {
                        return 0;
                      }

                      @Override
                      public long startup() {
                        return 0;
                      }
                    });
            String config;
            if (privateProfile) {
              File fixture = new File(getFilesDir(), "qa-private-profile.json");
              try {
                // The fixture must be a regular file of 1 to 16384 bytes; anything else throws,
                // and the finally block still deletes it.
                if (!fixture.isFile() || fixture.length() < 1 || fixture.length() > 16_384) {
                  throw new IllegalStateException();
                }
                JSONObject json =
                    new JSONObject(
                        new String(Files.readAllBytes(fixture.toPath()), StandardCharsets.UTF_8));
                Instant expiresAt = Instant.ofEpochSecond(json.getLong("expires_at"));
                // The single URI is wrapped as a Base64 subscription body with an expire header
                // built from the fixture's expires_at, so the normal parser is reused; only its
                // first node is used below.
                Subscription subscription =
                    SubscriptionParser.parse(
                        Base64.getEncoder()
                            .encode(json.getString("vless_uri").getBytes(StandardCharsets.UTF_8)),
                        Collections.singletonList("expire=" + expiresAt.getEpochSecond()),
                        Instant.now());
                String service = json.optString("service", "");
                // An empty service means full routing; otherwise only apps selected for that one
                // service are routed, and the process finder lets the core match connections to
                // their UIDs.
                RoutingPolicy policy =
                    service.isEmpty()
                        ? RoutingPolicy.full()
                        : RoutingPolicy.selected(Collections.singleton(service));
                Set<String> selectedUids = AppRouting.selectedUids(this, policy);
                if (!policy.full) {
                  core.registerProcessFinder(
                      new AndroidProcessFinder(this, selectedUids));
                }
                // A free local port is chosen here and written into the config, and the harness's
                // DNS probe connects to the same port.
                dnsCheckPort = DnsTunnelProbe.availablePort();
                config =
                    TunnelConfig.create(
                        subscription.nodes.get(0), policy, selectedUids, false, dnsCheckPort);
                String dnsProvider = json.optString("provider", "");
                if (!dnsProvider.isEmpty()) {
                  // Only these two names are accepted; the generated dns.servers list is replaced
                  // by its entry 0 for cloudflare or entry 1 for google.
                  if (!dnsProvider.equals("cloudflare") && !dnsProvider.equals("google")) {
                    throw new IllegalArgumentException();
                  }
                  JSONObject runtime = new JSONObject(config);
                  JSONArray servers = runtime.getJSONObject("dns").getJSONArray("servers");
                  runtime
                      .getJSONObject("dns")
                      .put(
                          "servers",
                          new JSONArray()
                              .put(
                                  servers.getJSONObject(
                                      dnsProvider.equals("cloudflare") ? 0 : 1)));
                  config = runtime.toString();
                }
              } finally {
                // The profile is deleted whether or not parsing succeeded, so it is used once; a
                // failed delete counts as a failure.
                if (fixture.exists() && !fixture.delete()) throw new IOException();
              }
            } else {
              // Synthetic config with logging off, a TUN inbound, and all traffic sent out
              // directly with IPv4 resolution.
              config =
                  "{\"log\":{\"loglevel\":\"none\"},\"inbounds\":[{\"tag\":\"device\","
                      + "\"protocol\":\"tun\",\"settings\":{\"name\":\"qa-local\",\"mtu\":1280}}],"
                      + "\"outbounds\":[{\"tag\":\"qa-local\",\"protocol\":\"freedom\","
                      + "\"settings\":{\"domainStrategy\":\"UseIPv4\"}}]}";
            }
            core.startLoop(config, tun.getFd());
            // startLoop returning without a running core is treated as a failure.
            if (!core.getIsRunning()) throw new IllegalStateException();
            coreReadyAt = SystemClock.elapsedRealtime();
            state = "RUNNING";
          } catch (Throwable t) {
            // Any failure, including one from deleting the fixture, stops the service; onDestroy
            // then releases whatever was opened.
            state = "FAILED";
            stopSelf();
          }
        });
    return START_NOT_STICKY;
  }

  @Override
  public void onDestroy() {
    // Queued behind any setup still running on the single worker, so the core and TUN are never
    // closed while they are being created.
    worker.execute(
        () -> {
          try {
            if (core != null) core.stopLoop();
          } catch (Exception ignored) {
            // shutdown failures still release the descriptor below
          } finally {
            core = null;
            if (tun != null) try {
              tun.close();
            } catch (Exception ignored) {
            }
            tun = null;
            state = "STOPPED";
            // The worker is shut down last, after the descriptor is closed, so it accepts no
            // further work.
            worker.shutdown();
          }
        });
    // Runs immediately on the main thread, before the queued teardown completes.
    stopForeground(STOP_FOREGROUND_REMOVE);
    super.onDestroy();
  }
}
