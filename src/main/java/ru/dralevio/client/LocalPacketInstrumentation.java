/*
 * Instrumentation that, only in debug builds with VPN consent granted and no active customer
 * tunnel, starts LocalPacketProbeService in the foreground. It then polls the service's static
 * fields every 100 ms and writes them as JSON to qa-local-state.json. Polling ends when the
 * clamped duration runs out or a qa-local-stop file appears. The service is stopped and a status
 * bundle is reported through finish.
 */
package ru.dralevio.client;

import android.app.Instrumentation;
import android.content.Context;
import android.content.Intent;
import android.net.VpnService;
import android.os.Bundle;
import android.os.SystemClock;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;

import org.json.JSONObject;

/** QA harness that runs only in debug builds and requires VPN consent to be granted already. */
public final class LocalPacketInstrumentation extends Instrumentation {
  private Bundle arguments;

  @Override
  public void onCreate(Bundle arguments) {
    // Stored before start(), because start() launches the instrumentation thread that runs onStart
    // and reads these arguments.
    this.arguments = arguments;
    super.onCreate(arguments);
    start();
  }

  @Override
  public void onStart() {
    Context context = getTargetContext();
    Bundle status = new Bundle();
    File stop = new File(context.getFilesDir(), "qa-local-stop");
    boolean started = false;
    try {
      // prepare returns a non-null intent while consent is still missing; any of these conditions
      // throws and is reported as local_packets_failed.
      if (!BuildConfig.DEBUG
          || TunnelSession.current().active()
          || VpnService.prepare(context) != null) throw new IllegalStateException();
      // A stop file left over from an earlier run would end the loop at once, so it is removed
      // first; a failed delete aborts the run.
      if (stop.exists() && !stop.delete()) throw new IOException();
      context.startForegroundService(
          new Intent(context, LocalPacketProbeService.class)
              .setAction(
                  "true".equals(arguments.getString("private_profile", ""))
                      ? "PROFILE_PACKET_START"
                      : "LOCAL_PACKET_START"));
      started = true;
      // Clamped to 30–240 seconds, for example "500" gives 240000 ms and "10" gives 30000 ms; a
      // non-numeric value throws after the service has started, so finally still stops it.
      long duration =
          Math.min(
                  240, Math.max(30, Integer.parseInt(arguments.getString("duration_seconds", "180"))))
              * 1_000L;
      long end = SystemClock.elapsedRealtime() + duration;
      long lastDnsAt = 0;
      String dnsProbe = "NOT_RUN";
      while (SystemClock.elapsedRealtime() < end && !stop.exists()) {
        // The DNS probe runs only once the service reports a port and RUNNING, and at most every 5
        // seconds; the last result is repeated in later snapshots.
        if (LocalPacketProbeService.dnsCheckPort > 0
            && "RUNNING".equals(LocalPacketProbeService.state)
            && SystemClock.elapsedRealtime() - lastDnsAt > 5_000) {
          lastDnsAt = SystemClock.elapsedRealtime();
          dnsProbe =
              new DnsTunnelProbe()
                  .run(LocalPacketProbeService.dnsCheckPort)
                  .name();
        }
        JSONObject json =
            new JSONObject()
                .put("state", LocalPacketProbeService.state)
                .put("established_at", LocalPacketProbeService.establishedAt)
                .put("core_ready_at", LocalPacketProbeService.coreReadyAt)
                .put("elapsed_now", SystemClock.elapsedRealtime())
                .put("dns_check_port", LocalPacketProbeService.dnsCheckPort)
                .put("dns_probe", dnsProbe);
        // The whole file is rewritten on each pass, so a reader always sees one complete latest
        // snapshot.
        try (FileOutputStream out = context.openFileOutput("qa-local-state.json", Context.MODE_PRIVATE)) {
          out.write(json.toString().getBytes(StandardCharsets.UTF_8));
        }
        Thread.sleep(100);
      }
      status.putString("status", "local_packets_finished");
    } catch (Throwable t) {
      status.putString("status", "local_packets_failed");
      status.putString("failure_class", t.getClass().getSimpleName());
    } finally {
      if (started) context.stopService(new Intent(context, LocalPacketProbeService.class));
    }
    finish(0, status);
  }
}
