package mapper

import com.misaza.lib.gifpicker.data.model.GIF
import com.misaza.lib.gifpicker.data.repository.remote.response.GIFDto

/**
 * Takes the first media entry: tinygif for the thumbnail, gif for the original.
 */
class GifMapper {
    fun toGifList(dtos: List<GIFDto>): List<GIF> = dtos.map {
        val media = it.media[0]
        GIF(
            it.id, it.title, it.url,
            media.tinygif.url, media.tinygif.size, media.tinygif.dims,
            media.gif.url, media.gif.size, media.gif.dims,
        )
    }
}
