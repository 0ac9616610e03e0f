// Stand-in for CameraX's ImageAnalysis use case, which no registry here serves. It holds the analyzer
// and its executor; deliver is the camera's side, handing over each frame as a bound camera would.
package androidx.camera.core

import java.util.concurrent.Executor

class ImageAnalysis private constructor() {

    /**
     * Takes no settings here, unlike CameraX's Builder.
     */
    class Builder {
        fun build() = ImageAnalysis()
    }

    fun interface Analyzer {
        fun analyze(image: ImageProxy)
    }

    private var analyzer: Pair<Executor, Analyzer>? = null

    @Synchronized
    fun setAnalyzer(executor: Executor, analyzer: Analyzer) {
        this.analyzer = executor to analyzer
    }

    @Synchronized
    fun clearAnalyzer() {
        analyzer = null
    }

    /** Hands the frame to the analyzer set now, on its executor, or closes it when none is set. */
    fun deliver(image: ImageProxy) {
        val (executor, analyzer) = synchronized(this) { analyzer } ?: return image.close()
        executor.execute { analyzer.analyze(image) }
    }
}
