/*
 * Gives subclasses a shared progress dialog and error dialog, fixes most screens to portrait, and
 * can end the whole process when destroyed. showProgress builds the progress dialog on demand and
 * hideProgress closes it. Their timers share progressJob, and progressDeadline links the two so
 * that a disconnecting message stays up for at least two seconds. isCreated is true only between
 * onCreate and onDestroy, and the show and hide methods return early outside that window or while
 * the activity is finishing.
 */
package app.ads

import android.app.Dialog
import android.content.pm.ActivityInfo
import android.os.Bundle
import android.os.Process
import android.os.SystemClock
import android.view.WindowManager
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity
import androidx.core.content.ContextCompat
import com.android.freevpn.activities.WidgetVpnConnectActivity
import garuda.android.vpn.R
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

/**
 * Base activity that shows progress and error dialogs and can kill the process when destroyed.
 */
abstract class BaseActivity : AppCompatActivity() {
    @JvmField
    var progressDialog: Dialog? = null
    /**
     * Holds the one pending timer: either the 20-second auto-hide from showProgress or the
     * deferred retry from hideProgress. Each new timer cancels the old one first, and onDestroy
     * cancels it so no hide runs after the activity is gone.
     */
    var progressJob: Job? = null
    @JvmField
    var killOnDestroy = false
    var isCreated = false

    /**
     * Uptime in milliseconds before which hideProgress will not close the dialog. A value of -1,
     * or any time already past, means there is no minimum. It is set only when the disconnecting
     * message is shown.
     */
    var progressDeadline: Long = -1

    public override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        // The widget activity keeps whatever orientation it is given, and every other subclass is
        // fixed to portrait.
        if (this !is WidgetVpnConnectActivity) {
            requestedOrientation = ActivityInfo.SCREEN_ORIENTATION_PORTRAIT
        }

        killOnDestroy = false

        window?.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS)

        isCreated = true

        window?.statusBarColor = ContextCompat.getColor(this, R.color.colorPrimary)
    }

    public override fun onDestroy() {
        super.onDestroy()

        progressJob?.cancel()

        isCreated = false
        // Kills this app's own process after the normal destroy work, which ends every other
        // component running in it.
        if (killOnDestroy) {
            Process.killProcess(Process.myPid())
        }
    }

    fun showErrorDialog(msg: String, quit: Boolean = false) {
        if (isFinishing || !isCreated) return
        val builder = AlertDialog.Builder(this)
        builder.setTitle(getString(R.string.app_name))
            .setMessage(msg)
            .setCancelable(true)
            .setPositiveButton(getString(R.string.Common_OK), DismissListener.INSTANCE)

        if (quit) {
            builder.setNegativeButton(
                getString(R.string.Action_Quit),
                QuitClickListener(this)
            )
        }

        builder.show()
    }

    protected fun showProgress(progressMessage: String = getString(R.string.MainPage_Loading),
                               showBlocking: Boolean = true
    ) {

        // lazy set up
        if (progressDialog == null) {
            val builder = AlertDialog.Builder(this)
            builder.setView(R.layout.progress)

            progressDialog = builder.create()

            // adjust the dialog on layout changes
            progressDialog?.window?.decorView?.addOnLayoutChangeListener(
                DialogWidthListener(this))
        }

        // The dialog is built even when this returns. A dialog that is already showing keeps its
        // old message, because the text below is set only after show.
        if (isFinishing || progressDialog?.isShowing == true || !isCreated) return

        // The message text is compared with the disconnecting string, so only that exact message
        // gets the two-second minimum. For example, if it is shown at uptime 10000, the dialog
        // holds until 12000.
        if (getString(R.string.MainForm_ConnectionState_Disconnecting) == progressMessage) {
            // keep the progress shown for at least two seconds while disconnecting
            progressDeadline = SystemClock.uptimeMillis() + 2000
        }

        progressDialog?.show()

        (progressDialog?.findViewById(R.id.loading_msg) as TextView?)?.text = progressMessage

        if (showBlocking) {
            // hide the progress after 20 seconds
            progressJob?.cancel()
            progressJob = GlobalScope.launch(Dispatchers.Main) {


                // This timeout is kept in progressJob, so a later show or onDestroy cancels it.
                delay(20000)
                hideProgress()
            }
        }
    }

    fun hideProgress() {
        if (progressDialog == null || !isCreated || isFinishing) return

        // Worked example: with a deadline of 12000 and uptime 11200, the retry comes after 800 +
        // 100 = 900 ms. The retry then lands just after the deadline and takes the else branch.
        if (progressDeadline > 0 && progressDeadline > SystemClock.uptimeMillis()) {
            // stay here until the time has elapsed
            val delay = progressDeadline - SystemClock.uptimeMillis() + 100
            progressJob?.cancel()
            progressJob = GlobalScope.launch(Dispatchers.Main) {
                delay(delay)
                hideProgress()
            }
        } else {
            // Clearing the deadline and the reference means the next showProgress starts with a
            // new dialog and no minimum time. Cancelling progressJob drops the pending 20-second
            // timeout.
            progressDeadline = -1
            progressDialog?.dismiss()
            progressDialog = null
            progressJob?.cancel()
        }
    }

    public override fun onPause() {
        // The dialog is dismissed here but not cleared. progressDialog keeps its reference, so a
        // later showProgress reuses it and shows it again.
        progressDialog?.dismiss()
        super.onPause()
    }
}
