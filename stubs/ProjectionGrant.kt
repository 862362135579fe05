// Stand-in for the system's screen-capture grant: the IMediaProjection binder that the consent
// result carries under MediaProjectionManager.EXTRA_MEDIA_PROJECTION. stop() tells the projection's
// callback, as the system does when capture is revoked.
package stubs

import android.app.ActivityOptions
import android.content.Intent
import android.media.projection.IMediaProjection
import android.media.projection.IMediaProjectionCallback
import android.media.projection.MediaProjectionManager
import android.os.Bundle

class ProjectionGrant : IMediaProjection.Stub() {

    @Volatile
    private var callback: IMediaProjectionCallback? = null

    /** The data intent that the consent screen returns with RESULT_OK. */
    fun resultData(): Intent =
        Intent().putExtras(Bundle().apply { putBinder(MediaProjectionManager.EXTRA_MEDIA_PROJECTION, this@ProjectionGrant) })

    override fun start(callback: IMediaProjectionCallback) {
        this.callback = callback
    }

    override fun stop() {
        callback?.onStop()
        callback = null
    }

    override fun isValid(): Boolean = callback != null
    override fun canProjectAudio(): Boolean = false
    override fun canProjectVideo(): Boolean = true
    override fun canProjectSecureVideo(): Boolean = false
    override fun applyVirtualDisplayFlags(flags: Int): Int = flags
    override fun registerCallback(callback: IMediaProjectionCallback) {}
    override fun unregisterCallback(callback: IMediaProjectionCallback) {}
    override fun getLaunchCookie(): ActivityOptions.LaunchCookie? = null
    override fun setLaunchCookie(cookie: ActivityOptions.LaunchCookie?) {}
    override fun getTaskId(): Int = -1
    override fun setTaskId(taskId: Int) {}
    override fun notifyVirtualDisplayCreated(displayId: Int) {}
}
