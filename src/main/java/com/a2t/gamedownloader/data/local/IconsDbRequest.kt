package com.a2t.gamedownloader.data.local

import coil.ImageLoader
import coil.decode.DataSource
import coil.decode.ImageSource
import coil.fetch.FetchResult
import coil.fetch.Fetcher
import coil.fetch.SourceResult
import coil.request.Options
import java.io.IOException
import okio.Buffer

/** GameCard's image model: the icon of [baseTitleId] in the icons file; [version] is IconsDbHelper.readyVersion. */
data class IconsDbRequest(val baseTitleId: String, val version: Int)

/** Reads an [IconsDbRequest]'s icon bytes from IconsDbHelper for Coil. */
class IconsDbFetcher(private val request: IconsDbRequest, private val options: Options) : Fetcher {

    /**
     * A missing icon is thrown as IOException, so Coil ends the request as an error.
     */
    override suspend fun fetch(): FetchResult {
        val bytes = IconsDbHelper.loadIcon(request.baseTitleId)
            ?: throw IOException("Không có icon cho ${request.baseTitleId}")
        // A null mimeType leaves the decoder to tell the image format from the bytes themselves.
        return SourceResult(
            source = ImageSource(Buffer().write(bytes), options.context),
            mimeType = null,
            dataSource = DataSource.DISK,
        )
    }

    /**
     * This factory serves only IconsDbRequest models.
     */
    class Factory : Fetcher.Factory<IconsDbRequest> {
        override fun create(data: IconsDbRequest, options: Options, imageLoader: ImageLoader): Fetcher =
            IconsDbFetcher(data, options)
    }
}
