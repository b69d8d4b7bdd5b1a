/*
 * Builds the list of apps for the per-app VPN screen and hands it to the activity. It scans
 * installed packages on whatever dispatcher invokes it, keeps each launchable app, other than this
 * one, whose launcher icon differs from the system default, and turns it into a NavItem. It then
 * switches to the main thread to refill the activity's allApps and filteredApps, sort them, and
 * pass a copy to the adapter. The caller must be a coroutine.
 */
package app.ads

import android.content.pm.PackageManager
import android.view.View
import android.widget.RelativeLayout
import androidx.recyclerview.widget.RecyclerView
import app.model.NavItem
import app.settings.AppSettings
import com.android.freevpn.activities.ConnectionPerAppActivity
import garuda.android.vpn.R
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

internal class LoadAppsCoroutine(private val activity: ConnectionPerAppActivity) {
    suspend operator fun invoke() {
        // Reference icon: an app whose launcher icon shares this drawable's constant state is
        // treated as having no icon of its own and is skipped.
        val defaultIcon = activity.packageManager.defaultActivityIcon
        val apps = activity.packageManager.getInstalledPackages(PackageManager.GET_META_DATA)
        val connectionApps = apps.mapNotNull {
            // Only launchable apps other than this one are listed
            val launchIntent = activity.packageManager.getLaunchIntentForPackage(it.packageName)
            // Packages with no launcher activity, such as most system services, have no launch
            // intent and are dropped.
            launchIntent ?: return@mapNotNull null
            if (it.packageName == activity.packageName) return@mapNotNull null

            try {
                val icon = activity.packageManager.getActivityIcon(launchIntent)
                // Drawables loaded from the same resource share a constantState, so an equal state
                // means the app only shows the default icon.
                if (icon != null && defaultIcon.constantState != icon.constantState) {
                    val res = activity.packageManager.getResourcesForApplication(it.packageName)
                    val appInfo = it.applicationInfo
                    // A labelRes of 0 means the label is not a string resource, so loadLabel is
                    // used instead.
                    val resId = appInfo.labelRes

                    val displayName =
                        if (resId != 0) {
                            res.getString(resId)
                        } else {
                            appInfo.loadLabel(activity.packageManager).toString()
                        }

                    // The enabled flag and the subtitle both come from blacklist membership. A
                    // blacklisted package gets false and the bypass title, and any other package
                    // gets true and the use-VPN title.
                    NavItem(
                        displayName,
                        it.packageName,
                        it.applicationInfo.loadIcon(activity.packageManager),
                        !AppSettings.getBlackList().contains(it.packageName),
                        activity.getString(
                            if (!AppSettings.getBlackList().contains(it.packageName))
                                R.string.ConnectionPerApp_UseVPN_Title
                            else R.string.ConnectionPerApp_BypassVPN_Title
                        )
                    )
                } else null
            } catch (e: Exception) {
                // A failure while reading one package, such as a package uninstalled during the
                // scan, drops only that app; the rest of the scan continues.
                e.printStackTrace()
                null
            }
        }.toCollection(arrayListOf())

        withContext(Dispatchers.Main) {
            // If the activity no longer has its list view, nothing is updated.
            if (activity.findViewById<RecyclerView>(R.id.list) == null) return@withContext
            activity.findViewById<RelativeLayout>(R.id.loading_progress)?.visibility = View.GONE
            activity.findViewById<RecyclerView>(R.id.list)?.visibility = View.VISIBLE

            // Both lists are rebuilt from the same items, so any earlier search filter in
            // filteredApps is discarded.
            activity.filteredApps.clear()
            activity.allApps.clear()
            activity.allApps.addAll(connectionApps)
            activity.filteredApps.addAll(connectionApps)

            activity.sortApps()
            // The adapter gets a new ArrayList, so later changes to filteredApps reach it only
            // through another setApps call.
            activity.adapter?.setApps(ArrayList(activity.filteredApps))
        }
    }
}
