/*
 * Glide decoder that parses an input stream with AndroidSVG and wraps the resulting SVG in a
 * SimpleResource. handles accepts every stream, so this decoder is tried for any source it is
 * registered for.
 */
package app.ui;

import com.bumptech.glide.load.Options;
import com.bumptech.glide.load.ResourceDecoder;
import com.bumptech.glide.load.engine.Resource;
import com.bumptech.glide.load.resource.SimpleResource;
import com.caverock.androidsvg.SVGParseException;
import com.caverock.androidsvg.SVG;

import java.io.IOException;
import java.io.InputStream;

public final class SvgStreamDecoder implements ResourceDecoder {
    @Override
    public final boolean handles(Object obj, Options options) {
        InputStream inputStream = (InputStream) obj;
        return true;
    }

    @Override
    public final Resource decode(Object obj, int width, int height, Options options) throws IOException {
        InputStream inputStream = (InputStream) obj;
        try {
            return new SimpleResource(SVG.getFromInputStream(inputStream));
        } catch (SVGParseException e) {
            throw new IOException("Cannot load SVG from stream", e);
        }
    }
}
