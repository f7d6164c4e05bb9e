package manager

import com.misaza.lib.gifpicker.data.repository.remote.GifRepository

/**
 * The service's base address comes from the system property "gifpicker.base_url" (the GIF
 * stand-in server on this machine unless set).
 */
object GiphyManager {
    const val BASE_URL_PROPERTY = "gifpicker.base_url"

    fun provideRepository(): GifRepository =
        GifRepository(System.getProperty(BASE_URL_PROPERTY, "http://127.0.0.1:8089/v1/"))
}
