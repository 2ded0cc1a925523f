package app.dispatch

import android.os.Build
import android.os.Handler
import android.os.Looper

internal object MainDispatchers {

  /**
   * Null if building the handler throws; runCatching swallows any failure, so callers must handle
   * null.
   */
  val dispatcher: HandlerDispatcher? = runCatching {
    HandlerDispatcherImpl(Looper.getMainLooper().handler(async = true))
  }.getOrNull()

  /**
   * Falls back to a plain synchronous Handler when async is not requested or unavailable.
   */
  fun Looper.handler(async: Boolean): Handler {
    when {
    // Async support was added in API 16.
      !async || Build.VERSION.SDK_INT < 16 -> {
        return Handler(this)
      }

    // Async support was added in API 28 with a new method.
      Build.VERSION.SDK_INT >= 28 -> return { Handler::class.java.getDeclaredMethod(
        "createAsync",
        Looper::class.java
      ).invoke(/* static method, no instance */
        null, this) as Handler }()

    // Async support was added in API 16 with a private constructor.
      else ->
        try {
          // Other reflection failures propagate, so the dispatcher above becomes null.
          return Handler::class.java.getDeclaredConstructor(
            Looper::class.java,
            Handler.Callback::class.java,
            Boolean::class.javaPrimitiveType
          ).newInstance(this, null, true)
        } catch (ignore: NoSuchMethodException) {
          // Hidden constructor absent. Fall back to non-async constructor.
          return Handler(this)
        }
    }
  }
}
