/*
 * Turns a routing policy into the uids, as decimal strings, of installed apps belonging to the
 * policy's selected catalog services. Full routing yields an empty set. Order follows the catalog,
 * and packages that share a uid collapse into one entry.
 */
package ru.dralevio.client;

import android.content.Context;
import android.content.pm.PackageManager;

import java.util.LinkedHashSet;
import java.util.Set;

final class AppRouting {
    private AppRouting() {
    }

    static Set<String> selectedUids(Context context, RoutingPolicy policy) {
        Set<String> uids = new LinkedHashSet<>();
        if (policy.full) return uids;
        for (RoutingCatalog.Service service : RoutingCatalog.SERVICES) {
            if (!policy.services.contains(service.id)) continue;
            for (String packageName : service.androidPackages) {
                try {
                    int candidate = context.getPackageManager().getApplicationInfo(packageName, 0).uid;
                    // The client's own uid is left out even if a selected service lists its
                    // package.
                    if (candidate != android.os.Process.myUid()) uids.add(Integer.toString(candidate));
                } catch (PackageManager.NameNotFoundException absent) {
                    // Apps that are not installed are skipped.
                }
            }
        }
        return uids;
    }
}
