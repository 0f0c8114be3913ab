// Stand-in for CameraX's camera-view PreviewView (androidx.camera.view), which is not served here:
// it draws no frames; its stream state follows what the camera tells its surface provider.
package androidx.camera.view

import android.content.Context
import android.widget.FrameLayout
import androidx.camera.core.Preview
import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData

class PreviewView(context: Context) : FrameLayout(context) {
  enum class ImplementationMode { PERFORMANCE, COMPATIBLE }

  enum class ScaleType { FILL_CENTER, FIT_CENTER }

  enum class StreamState { IDLE, STREAMING }

  var implementationMode = ImplementationMode.PERFORMANCE
  var scaleType = ScaleType.FILL_CENTER

  private val streamState = MutableLiveData(StreamState.IDLE)
  val previewStreamState: LiveData<StreamState> get() = streamState

  val surfaceProvider = Preview.SurfaceProvider { streaming ->
    streamState.value = if (streaming) StreamState.STREAMING else StreamState.IDLE
  }
}
