/*
 * Keeps DralevioService bound with BIND_AUTO_CREATE | BIND_IMPORTANT for as long as the lease,
 * renewed through KEEP start commands, stays alive. Each accepted command renews the lease from
 * the intent extras, binds once, and restarts a check that runs once a second on the main looper.
 * That check and the connection callbacks share one teardown, finish, which closes the lease,
 * clears the timer, unbinds and stops the service. onDestroy repeats the same cleanup, so it is
 * still done if the system stops the service first.
 */
package ru.dralevio.client;

import android.app.Service;
import android.content.ComponentName;
import android.content.Intent;
import android.content.ServiceConnection;
import android.net.VpnService;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.SystemClock;

/**
 * Keeps DralevioService bound with BIND_AUTO_CREATE | BIND_IMPORTANT while the lease stays alive. It
 * stops itself as soon as the lease lapses or the binding cannot be kept.
 */
public final class GuardianService extends Service {
  /**
   * Required action of every start command; a null intent, any other action, or a device below
   * Android 12 stops the service at once.
   */
  static final String KEEP = "ru.dralevio.client.GUARD_KEEP";
  private final GuardianLease lease = new GuardianLease();
  private final Handler timer = new Handler(Looper.getMainLooper());
  /**
   * True only between a successful bindService and releaseBinding, so the service binds at most
   * once and unbinds at most once.
   */
  private boolean bound;
  private final ServiceConnection connection =
      new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
          // Reconnects and disconnects of the bound service are tolerated while the lease holds;
          // they only end the guard once it has lapsed.
          if (!alive()) finish();
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
          if (!alive()) finish();
        }

        @Override
        public void onBindingDied(ComponentName name) {
          // A died or null binding will not come back on its own, so the guard gives up whatever
          // the lease says.
          finish();
        }

        @Override
        public void onNullBinding(ComponentName name) {
          finish();
        }
      };
  private final Runnable check =
      new Runnable() {
        @Override
        public void run() {
          if (!alive()) {
            finish();
            return;
          }
          // Reschedules itself; onStartCommand removes any pending copy before posting, so only
          // one check loop runs.
          timer.postDelayed(this, 1000L);
        }
      };

  private boolean alive() {
    return lease.alive(SystemClock.elapsedRealtime(), System.currentTimeMillis());
  }

  @Override
  public int onStartCommand(Intent intent, int flags, int startId) {
    if (Build.VERSION.SDK_INT < Build.VERSION_CODES.S
        || intent == null
        || !KEEP.equals(intent.getAction())) {
      finish();
      return START_NOT_STICKY;
    }
    if (!lease.keep(
            intent.getLongExtra("ticket", 0L),
            intent.getLongExtra("sequence", 0L),
            intent.getLongExtra("sent_elapsed", -1L),
            intent.getLongExtra("expires_at", 0L),
            SystemClock.elapsedRealtime(),
            System.currentTimeMillis())) {
      // A refused renewal does not end a lease that is still running; the service stops only if
      // the current lease has also lapsed.
      if (!alive()) finish();
      return START_NOT_STICKY;
    }
    if (!bound) {
      try {
        bound =
            bindService(
                new Intent(this, DralevioService.class).setAction(VpnService.SERVICE_INTERFACE),
                connection,
                BIND_AUTO_CREATE | BIND_IMPORTANT);
      } catch (RuntimeException ignored) {
        // A bind that throws is treated like one that returned false and leads to finish below.
        bound = false;
      }
    }
    if (!bound) {
      finish();
      return START_NOT_STICKY;
    }
    timer.removeCallbacks(check);
    timer.post(check);
    return START_NOT_STICKY;
  }

  @Override
  public IBinder onBind(Intent intent) {
    return null;
  }

  private void releaseBinding() {
    if (!bound) return;
    // Cleared before unbinding so the later call from onDestroy after finish returns early instead
    // of unbinding twice.
    bound = false;
    try {
      unbindService(connection);
    } catch (RuntimeException ignored) {
    }
  }

  private void finish() {
    lease.close();
    timer.removeCallbacksAndMessages(null);
    releaseBinding();
    stopSelf();
  }

  @Override
  public void onDestroy() {
    lease.close();
    timer.removeCallbacksAndMessages(null);
    releaseBinding();
    super.onDestroy();
  }
}
