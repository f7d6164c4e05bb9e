package config

object EditorConfig {
    /** The option panels of the editor's tool bar. */
    enum class EditorTool { FACE, EMOJI, STICKER, FILTER }

    /** This editor draws GIF layers but cannot save them as an animation. */
    @JvmStatic
    fun isAnimationSupported(): Boolean = false
}
