/*
 * Pairs a fixed DataStream with a replaceable byte stream and an index.
 */
package unnamed;

import java.io.ByteArrayInputStream;

class TextSource
{
    final DataStream source;
    ByteArrayInputStream byteStream;
    int index;

    TextSource(DataStream source)
    {
        this.source = source;
    }
}
